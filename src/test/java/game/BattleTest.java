package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Battles played with the keys, from the world's start to the way back to the map. */
public class BattleTest {
    static Battle world() {
        return MainCanvas.instance.battle;
    }

    static BattleScene fight(byte[] enemies) {
        Phone.newGame();
        world().loadData(enemies);
        waitForTurn();
        return world().scene;
    }

    static void waitForTurn() {
        Phone.waitFor("the party's turn", new Phone.Condition() {
            public boolean holds() {
                BattleScene s = world().scene;
                return s != null && s.applySkill == 1 && !s.fading && s.phase == 1 && s.turnPhase == 0;
            }
        });
    }

    /** Waits until the round's actions are over: the next turn, the victory messages or the way out. */
    static void waitForRound() {
        Phone.waitFor("the round", new Phone.Condition() {
            public boolean holds() {
                BattleScene s = world().scene;
                return s == null || s.phase == 4 || s.phase == 1 && s.turnPhase == 0 && !s.fading;
            }
        });
    }

    /** Attacks every round, and pages the victory messages, until the party stands on the map again. */
    static void winAndLeave() {
        for (int i = 0; world().scene != null && world().scene.monsterStats != null && i < world().scene.monsterStats.length; i++) {
            if (world().scene.monsterStats[i][0] > 1) {
                world().scene.monsterStats[i][0] = 1;
            }
        }
        Phone.waitFor("the map", new Phone.Condition() {
            public boolean holds() {
                BattleScene s = world().scene;
                if (s != null && s.applySkill == 1 && !s.fading && (s.phase == 4 || s.phase == 1 && s.turnPhase <= 1)) {
                    Phone.press(Phone.FIRE);
                }
                Phone.frames(1);
                return world().stage == 2 && world().mode == 1;
            }
        });
    }

    static void command(int key) {
        if (key != 0) {
            Phone.press(key);
        }
        Phone.press(Phone.FIRE);
    }

    static String[] lines(BattleScene s) {
        return s.messages;
    }

    static boolean has(String[] lines, String text) {
        for (int i = 0; lines != null && i < lines.length; i++) {
            if (lines[i].indexOf(text) >= 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theEncounterCountdownStartsABattleThatAttacksWinAndGoHome() {
        Phone.newGame();
        Actor leader = GameData.party[0];
        leader.cooldownDummy = 0;
        Phone.hold(Phone.RIGHT, 3);
        assertEquals(4, world().mode);
        waitForTurn();
        BattleScene s = world().scene;
        assertEquals(GameData.party.length, s.team.length);
        byte first = ((byte[]) Phone.field(s, "enemyIds"))[0];
        assertTrue(first == 1 || first == 2);
        assertEquals(GameData.startTag, GameData.music);
        int money = GameData._money;
        int hp = s.monsterStats[0][0];
        command(0);
        assertEquals(1, s.turnPhase);
        Phone.press(Phone.FIRE);
        waitForRound();
        assertTrue(s.monsterStats[0][0] < hp);
        winAndLeave();
        assertNull(world().scene);
        assertNotNull(world().map);
        assertTrue(GameData._money > money);
        assertEquals(GameData.battleMusic, GameData.music);
        assertTrue(leader.posX > 0);
    }

    @Test
    public void victoryGivesExpGoldDropsAndLevelsUpWithLearnedSkills() {
        BattleScene s = fight(new byte[]{3});
        Actor hero = s.team[0];
        hero.stats[1] = hero.stats[2] - 1;
        int level = hero.stats[0];
        int maxHp = hero.stats[4];
        int attack = hero.stats[7];
        s.monsterStats[0][0] = 1;
        command(0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the victory", new Phone.Condition() {
            public boolean holds() {
                return world().scene.phase == 4;
            }
        });
        String[] m = lines(s);
        assertEquals("战斗胜利", m[0]);
        assertTrue(has(m, "获得经验值200"));
        assertTrue(has(m, "获得金币100"));
        int gained = hero.stats[0] - level;
        assertTrue(gained > 0);
        assertTrue(has(m, "升级到" + hero.stats[0] + "级"));
        assertEquals(maxHp + 20 * gained, hero.stats[4]);
        assertEquals(hero.stats[4], hero.stats[3]);
        assertEquals(attack + 3 * gained, hero.stats[7]);
        // enemySkill 3=9 in levelup.txt, and levelSkill 2+=7 at level 2
        assertTrue(has(m, "习得剑雨"));
        assertTrue(has(m, "习得灵兽诀"));
        winAndLeave();
    }

    @Test
    public void monsterDropsComeWithTheirChance() {
        BattleScene s = fight(new byte[]{1});
        int herbs = GameData.getTempObjTotal(1);
        s.monsterStats[0][0] = 1;
        command(0);
        Phone.press(Phone.FIRE);
        waitForRound();
        // itemrnd 25 is a sure drop (25 x 4 %)
        assertTrue(has(lines(s), "获得止血草"));
        assertEquals(herbs + 1, GameData.getTempObjTotal(1));
        winAndLeave();
    }
}
