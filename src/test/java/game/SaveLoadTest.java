/*
 * Walks the new-game party left, sets money to 345 and saves to the first save slot. It then goes
 * back to the title and wipes game state, loads through the title menu, and checks that money,
 * scene, position and leader role come back.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveLoadTest {
    @Test
    public void loadFromTheTitleRestoresSceneMoneyAndPosition() {
        Phone.newGame();
        Phone.hold(Phone.LEFT, 8);
        Actor leader = GameData.party[0];
        short x = leader.posX;
        short y = leader.posY;
        GameData._money = 345;
        GameData.save(GameData.saveFileName[0]);
        // back to the title, as 返回主菜单 does
        MainCanvas.instance.battle.stopMusic();
        GameMIDlet.instance.startScene();
        // Resetting and zeroing money means the assertions can pass only if the load restores the
        // saved values.
        GameData.reset();
        GameData._money = 0;
        Phone.toTitle();
        // One step right from the first title item, then two FIRE presses, lead to the loaded map.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the loaded map", new Phone.Condition() {
            public boolean holds() {
                return MainCanvas.state == 4 && MainCanvas.instance.battle != null && MainCanvas.instance.battle.stage == 2;
            }
        });
        assertEquals(345, GameData._money);
        assertEquals(1, GameData.sceneId);
        assertEquals(x, GameData.party[0].posX);
        assertEquals(y, GameData.party[0].posY);
        assertEquals(1, GameData.party[0].roleId);
    }
}
