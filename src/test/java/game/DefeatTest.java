package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DefeatTest {
    @Test
    public void aLostBattleShowsTheGameOverStoryThenTheTitle() {
        BattleScene s = BattleTest.fight(new byte[]{2});
        final Battle world = MainCanvas.instance.battle;
        Actor hero = s.team[0];
        int money = GameData._money;
        hero.stats[3] = 1;
        s.monsterStats[0][4] = 500;
        s.monsterStats[0][5] = 500;
        BattleTest.command(0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the ending", new Phone.Condition() {
            public boolean holds() {
                return world.stage == 3;
            }
        });
        assertEquals("队伍倒下了，", world.endingText[0]);
        assertNotNull(world.endingFlower);
        assertEquals(money / 2, GameData._money);
        assertEquals(hero.stats[4], hero.stats[3]);
        Phone.frames(12);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the title", new Phone.Condition() {
            public boolean holds() {
                return MainCanvas.state != 4 && MainCanvas.instance.menu != null;
            }
        });
        assertTrue(world.stage == 0);
    }
}
