package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
    static BattleScene startBattle(byte[] enemies) {
        Phone.newGame();
        final Battle world = MainCanvas.instance.battle;
        world.loadData(enemies);
        Phone.waitFor("the battle", new Phone.Condition() {
            public boolean holds() {
                return world.scene != null && world.scene.applySkill == 1 && !world.scene.fading && world.scene.phase == 1;
            }
        });
        return world.scene;
    }

    @Test
    public void explore() {
        BattleScene s = startBattle(null);
        System.out.println("enemies " + s.enemyCount + " team " + s.team.length);
        for (int round = 0; round < 40 && MainCanvas.instance.battle.scene != null; round++) {
            s = MainCanvas.instance.battle.scene;
            System.out.println("phase " + s.phase + " turnPhase " + s.turnPhase + " turnIndex " + s.turnIndex + " hp " + s.monsterStats[0][0] + " team0 " + s.team[0].stats[3]);
            if (s.phase == 1) {
                Phone.press(Phone.FIRE);
            } else if (s.phase == 4) {
                Phone.press(Phone.FIRE);
            }
            Phone.frames(20);
        }
        System.out.println("mode " + MainCanvas.instance.battle.mode + " stage " + MainCanvas.instance.battle.stage);
    }
}
