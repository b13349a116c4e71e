/*
 * Drives the title menu through Phone, reading the menu's private fields by reflection to check
 * its items, the sound and help submenus, and pausing on hide.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {
    /**
     * Presses RIGHT until menuIndex names the wanted item, re-reading the index after each press,
     * then presses FIRE. At most items.length presses are made, so an absent item ends on whatever
     * item comes after a full lap. For example, reaching index 2 from index 0 takes two presses.
     */
    private static MenuScreen pick(String item) {
        Phone.toTitle();
        MenuScreen menu = MainCanvas.instance.menu;
        String[] items = (String[]) Phone.field(menu, "currentItems");
        for (int i = 0; i < items.length && !items[((Byte) Phone.field(menu, "menuIndex")).byteValue()].equals(item); i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        return menu;
    }

    @Test
    public void startsToTheTitleMenu() {
        Phone.toTitle();
        MenuScreen menu = MainCanvas.instance.menu;
        assertEquals("新的游戏", ((String[]) Phone.field(menu, "currentItems"))[0]);
        assertEquals(7, ((String[]) Phone.field(menu, "currentItems")).length);
    }

    @Test
    public void soundSettingSwitchesTheMusic() {
        MenuScreen menu = pick("声音设置");
        assertEquals(MenuScreen.STATE_SOUND, menu.state);
        boolean on = GameMIDlet.instance.musicEnabled;
        // Each FIRE toggles musicEnabled. Two presses restore the starting value, so later tests
        // in the same JVM see it unchanged.
        Phone.press(Phone.FIRE);
        assertEquals(!on, GameMIDlet.instance.musicEnabled);
        Phone.press(Phone.FIRE);
        assertEquals(on, GameMIDlet.instance.musicEnabled);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(MenuScreen.STATE_MENU, menu.state);
    }

    @Test
    public void helpShowsAboutTxtAndTheRightSoftKeyReturns() {
        MenuScreen menu = pick("游戏帮助");
        assertEquals(MenuScreen.STATE_HELP, menu.state);
        assertEquals("方向键：移动与选择", ((String[]) Phone.field(menu, "helpLines"))[0]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(MenuScreen.STATE_MENU, menu.state);
    }

    @Test
    public void hidingPausesAndAKeyResumes() {
        Phone.toTitle();
        MainCanvas.instance.hideNotify();
        // Hiding then showing leaves state 5. Two frames pass before FIRE, which must bring state
        // back to 3 and clear paused.
        MainCanvas.instance.showNotify();
        assertEquals(5, MainCanvas.state);
        Phone.frames(2);
        Phone.press(Phone.FIRE);
        assertEquals(3, MainCanvas.state);
        assertTrue(!MainCanvas.instance.paused);
    }
}
