/*
 * Drives battles to a loss and checks what follows. fallUntil cuts each party member's stats[3] to
 * 1, puts 500 into entries 4 and 5 of each monster's stats, and lets BattleTest.fightUntil run the
 * fight until the given condition holds. The first test loses a random battle and checks money,
 * the hero's restored stats and the path through the ending to the title. The second starts the
 * fixed battle of the NPC whose action is 4 and checks that its lose lines scroll before the
 * ending.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DefeatTest {
    /** Monsters that cannot fail to fell the party, which attacks until it falls. */
    static void fallUntil(String what, BattleScene s, Phone.Condition done) {
        for (int i = 0; i < s.team.length; i++) {
            s.team[i].stats[3] = 1;
        }
        for (int i = 0; i < s.monsterStats.length; i++) {
            s.monsterStats[i][4] = 500;
            s.monsterStats[i][5] = 500;
        }
        // what only names the state being awaited; the party keeps attacking until done holds.
        BattleTest.fightUntil(what, done);
    }

    @Test
    public void aLostBattleShowsTheGameOverStoryThenTheTitle() {
        BattleScene s = BattleTest.fight(new byte[]{2});
        Actor hero = s.team[0];
        int money = GameData._money;
        fallUntil("the ending", s, new Phone.Condition() {
            public boolean holds() {
                return MainCanvas.instance.battle.stage == 3;
            }
        });
        // Integer division: money of 101 before the fight would expect 50 after it.
        assertEquals(money / 2, GameData._money);
        // hero was taken before the fight, so this checks that the same actor's stats[3] was set
        // back to its stats[4] after the loss.
        assertEquals(hero.stats[4], hero.stats[3]);
        BattleTest.toTheEndingAndTitle();
    }

    @Test
    public void aLostFixedBattleScrollsItsLoseLinesFirst() {
        Phone.newGame();
        BattleTest.onTheMap();
        NpcTest.talkTo(4);
        NpcTest.readAll();
        BattleTest.waitForTurn();
        final BattleScene s = MainCanvas.instance.battle.scene;
        fallUntil("the lose lines", s, new Phone.Condition() {
            public boolean holds() {
                return s.phase == 5;
            }
        });
        // This is the same text NpcTest finds in the battle NPC's second scene line, so the lose
        // lines come from that NPC's row.
        assertEquals("你被山贼打倒了……", s.endingLines[0]);
        BattleTest.toTheEndingAndTitle();
    }
}
