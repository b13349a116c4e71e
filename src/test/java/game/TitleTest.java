package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {
    @Test
    public void startsToTheTitleMenu() {
        Phone.toTitle();
        MenuScreen menu = MainCanvas.instance.menu;
        assertEquals("新的游戏", ((String[]) Phone.field(menu, "currentItems"))[0]);
        assertTrue(GameMIDlet.instance.musicEnabled);
    }
}
