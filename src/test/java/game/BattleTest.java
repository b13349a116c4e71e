/*
 * Drives the running game through Phone, with key presses, frame steps and waits on conditions,
 * and reads Battle and BattleScene fields directly. The helpers build on each other. fight starts
 * a new game, waits for the map, starts a battle and waits for the party's turn. fightUntil
 * presses fire whenever the scene takes a command. winAndLeave lowers monsters to 1 HP and fights
 * until the scene is gone and the party stands on the map. Tests set stats by hand or through
 * tame, so the numbers they assert come from the command alone.
 */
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

    /**
     * newGame each time gives a fresh party and bag; null enemies gives a random battle.
     */
    static BattleScene fight(byte[] enemies) {
        Phone.newGame();
        onTheMap();
        world().startBattle(enemies);
        waitForTurn();
        return world().scene;
    }

    static void onTheMap() {
        Phone.waitFor("the map", new Phone.Condition() {
            public boolean holds() {
                // Standing on the map means no battle scene, stage 2 and mode 1.
                return world().scene == null && world().stage == 2 && world().mode == 1;
            }
        });
    }

    static void waitForTurn() {
        Phone.waitFor("the party's turn", new Phone.Condition() {
            public boolean holds() {
                BattleScene s = world().scene;
                // The party's turn means the scene is loaded and not fading, in phase 1, with
                // turnPhase 0, the command choice.
                return s != null && s.loadState == 1 && !s.fading && s.phase == 1 && s.turnPhase == 0;
            }
        });
    }

    /** Waits until the round's actions are over: the next turn, the victory messages or the way out. */
    static void waitForRound() {
        // The first wait lets the actions begin. Without it, the second condition would already
        // hold in the state before the round and return at once.
        Phone.waitFor("the actions", new Phone.Condition() {
            public boolean holds() {
                return world().scene == null || world().scene.phase != 1;
            }
        });
        Phone.waitFor("the round", new Phone.Condition() {
            public boolean holds() {
                BattleScene s = world().scene;
                return s == null || s.phase == 4 || s.phase == 1 && s.turnPhase == 0 && !s.fading;
            }
        });
    }

    /** Attacks every round, and pages the messages, until the condition holds. */
    static void fightUntil(String what, final Phone.Condition done) {
        Phone.waitFor(what, new Phone.Condition() {
            public boolean holds() {
                BattleScene s = world().scene;
                // Fire is pressed only when the scene takes input: victory messages (phase 4), or
                // phase 1 with turnPhase 0 or 1, where the first press picks the attack and the
                // second its target.
                if (s != null && s.loadState == 1 && !s.fading && (s.phase == 4 || s.phase == 1 && s.turnPhase <= 1)) {
                    Phone.press(Phone.FIRE);
                }
                Phone.frames(1);
                return done.holds();
            }
        });
    }

    /** Wins with monsters at 1 HP, and pages the victory messages, until the party stands on the map again. */
    static void winAndLeave() {
        for (int i = 0; world().scene != null && world().scene.monsterStats != null && i < world().scene.monsterStats.length; i++) {
            // Monsters at 1 HP or below are left as they are; any higher value is cut to 1 so a
            // single hit wins.
            if (world().scene.monsterStats[i][0] > 1) {
                world().scene.monsterStats[i][0] = 1;
            }
        }
        fightUntil("the map", new Phone.Condition() {
            public boolean holds() {
                return world().scene == null;
            }
        });
        onTheMap();
    }

    /** Fire speeds the scrolling lines; the ending screen then takes a key back to the title. */
    static void toTheEndingAndTitle() {
        final Battle world = world();
        Phone.waitFor("the ending", new Phone.Condition() {
            public boolean holds() {
                // Each press speeds the scrolling lines until the ending (stage 3) shows.
                Phone.press(Phone.FIRE);
                Phone.frames(1);
                return world.stage == 3;
            }
        });
        assertEquals("队伍倒下了，", world.endingText[0]);
        assertNotNull(world.endingFlower);
        // Twelve frames pass before fire leaves the ending. The title is reached when
        // MainCanvas.state is 3 with a menu, and the world's stage is back to 0.
        Phone.frames(12);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the title", new Phone.Condition() {
            public boolean holds() {
                return MainCanvas.state == 3 && MainCanvas.instance.menu != null;
            }
        });
        assertEquals(0, world.stage);
    }

    static void command(int key) {
        // Key 0 means fire alone, the first command; any other key moves to a command first.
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
        // With the countdown at 0, three frames of walking right start a battle.
        leader.encounterSteps = 0;
        Phone.hold(Phone.RIGHT, 3);
        assertEquals(4, world().mode);
        waitForTurn();
        BattleScene s = world().scene;
        assertEquals(GameData.party.length, s.team.length);
        byte first = ((byte[]) Phone.field(s, "enemyIds"))[0];
        // A random battle here starts with enemy 1 or 2.
        assertTrue(first == 1 || first == 2);
        assertEquals(GameData.battleMusic, GameData.music);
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
        assertEquals(GameData.sceneMusic, GameData.music);
        assertTrue(leader.posX > 0);
    }

    @Test
    public void victoryGivesExpGoldDropsAndLevelsUpWithLearnedSkills() {
        BattleScene s = fight(new byte[]{3});
        Actor hero = s.team[0];
        // stats[1] one below stats[2] makes the battle's experience raise at least one level,
        // which the test checks with gained > 0.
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
        // Each level adds 20 to stats[4] and 3 to stats[7]; two levels add 40 and 6. stats[3] is
        // then refilled to stats[4].
        assertEquals(maxHp + 20 * gained, hero.stats[4]);
        assertEquals(hero.stats[4], hero.stats[3]);
        assertEquals(attack + 3 * gained, hero.stats[7]);
        // enemySkill 3=9 in levelup.txt, and levelSkill 2+=7 at level 2
        assertTrue(has(m, "习得剑雨"));
        assertTrue(app.ui.GameUtils.containsByte(hero.skillIds, 7));
        winAndLeave();
    }

    @Test
    public void monsterDropsComeWithTheirChanceAndAKeptMapStaysLoaded() {
        Phone.newGame();
        // With unloadBeforeBattle off, the same TileMap object must survive the battle. The flag
        // is set back afterwards for the later tests.
        GameMIDlet.instance.unloadBeforeBattle = false;
        BattleScene s = fight(new byte[]{1});
        TileMap map = world().map;
        int herbs = GameData.getItemCount(1);
        s.monsterStats[0][0] = 1;
        command(0);
        Phone.press(Phone.FIRE);
        waitForRound();
        // itemrnd 25 is a sure drop (25 x 4 %)
        assertTrue(has(lines(s), "获得止血草"));
        assertEquals(herbs + 1, GameData.getItemCount(1));
        winAndLeave();
        GameMIDlet.instance.unloadBeforeBattle = true;
        assertTrue(map == world().map);
        assertEquals(GameData.sceneMusic, GameData.music);
    }

    /** Monsters that hit for next to nothing, so that a round's numbers are the command's own. */
    static void tame(BattleScene s) {
        for (int i = 0; i < s.monsterStats.length; i++) {
            // Stats 0 and 11 at 500 and stats 4 and 5 at 0; the test relies on these monsters then
            // hitting for next to nothing.
            s.monsterStats[i][0] = s.monsterStats[i][11] = 500;
            s.monsterStats[i][4] = 0;
            s.monsterStats[i][5] = 0;
        }
    }

    static void skill(int row) {
        // Left and fire open the skill list, each Down moves one row, and fire picks.
        command(Phone.LEFT);
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void skillsHitOneOrAllEnemiesAndHealForTheirMp() {
        BattleScene s = fight(new byte[]{1, 2});
        tame(s);
        Actor hero = s.team[0];
        hero.stats[5] = 100;
        skill(3);
        // The one-enemy skill at row 3 waits for a target (turnPhase 21) and costs 5 MP (100 to
        // 95). Only monster 0 is hit.
        assertEquals(21, s.turnPhase);
        Phone.press(Phone.FIRE);
        waitForRound();
        assertEquals(95, hero.stats[5]);
        assertTrue(s.monsterStats[0][0] < 500);
        assertEquals(500, s.monsterStats[1][0]);
        skill(4);
        Phone.press(Phone.FIRE);
        waitForRound();
        // Row 4 costs 12 MP (95 to 83) and reaches monster 1.
        assertEquals(83, hero.stats[5]);
        assertTrue(s.monsterStats[1][0] < 500);
        int[] heals = {60, 40, 50};
        for (int row = 0; row < 3; row++) {
            hero.stats[3] = 10;
            skill(row);
            Phone.press(Phone.FIRE);
            waitForRound();
            // Heals of 60, 40 and 50 are checked with 4 points of slack, since monsters may still
            // hit a little.
            assertTrue("heal " + row + ": " + hero.stats[3], hero.stats[3] >= 10 + heals[row] - 4);
        }
        // The three heals cost 8, 20 and 6 MP, leaving 83 - 34 = 49.
        assertEquals(83 - 8 - 20 - 6, hero.stats[5]);
        hero.stats[5] = 0;
        skill(0);
        // With no MP, the skill is refused: turnPhase stays 2 and the world shows its message.
        assertEquals(2, s.turnPhase);
        assertEquals("MP不足", Phone.field(world(), "message"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.RIGHT);
        winAndLeave();
    }

    @Test
    public void theTwoSummonsJoinThePartyOnce() {
        Phone.newGame();
        // A second member with role id 2 is added when missing, so the summon rows below exist.
        if (GameData.party.length < 2) {
            GameData.addMember(GameData.createRole(2));
        }
        BattleScene s = fight(new byte[]{1});
        tame(s);
        for (int i = 0; i < s.team.length; i++) {
            s.team[i].stats[5] = 100;
        }
        Actor caster = s.team[s.activeChar];
        // The summon sits at row 5 for role 1 and row 2 otherwise. It adds a third team member and
        // costs 20 MP (100 to 80).
        skill(caster.roleId == 1 ? 5 : 2);
        assertEquals(3, s.team.length);
        assertEquals(caster.roleId == 1 ? "妖兽" : "灵兽", s.team[2].label);
        assertEquals(80, caster.stats[5]);
        waitForTurn();
        Actor other = s.team[s.activeChar];
        // If the same caster acts again, it attacks first so that the other member comes up.
        if (other == caster) {
            command(0);
            Phone.press(Phone.FIRE);
            other = s.team[s.activeChar];
        }
        skill(other.roleId == 1 ? 5 : 2);
        // The second summon is refused with a message and the team stays at three.
        assertEquals("已召唤", Phone.field(world(), "message"));
        assertEquals(3, s.team.length);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.RIGHT);
        winAndLeave();
        // The party is cut back to the leader alone for the tests that follow.
        GameData.party = new Actor[]{GameData.party[0]};
    }

    @Test
    public void itemsHealAlliesOrAreThrownAtEnemies() {
        BattleScene s = fight(new byte[]{1});
        tame(s);
        Actor hero = s.team[0];
        int herbs = GameData.getItemCount(1);
        hero.stats[3] = 10;
        // Up and fire open the items (turnPhase 3); fire picks the herb and waits for a target
        // (31); fire uses it. HP reaches 110 or the maximum, less 2 of slack, and one herb is
        // spent.
        command(Phone.UP);
        assertEquals(3, s.turnPhase);
        Phone.press(Phone.FIRE);
        assertEquals(31, s.turnPhase);
        Phone.press(Phone.FIRE);
        waitForRound();
        assertTrue(hero.stats[3] >= Math.min(110, hero.stats[4]) - 2);
        assertEquals(herbs - 1, GameData.getItemCount(1));
        command(Phone.UP);
        // Right moves the item cursor until item 10 is selected.
        while (s.itemList[s.itemCursor][0] != 10) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // thrown at the first enemy: the action plays on it
        assertEquals(2, hero.stateC);
        assertEquals(10, hero.dataBytes[0]);
        waitForRound();
        winAndLeave();
    }

    @Test
    public void escapeIsSureWithACharmByChanceOtherwiseAndNeverFromAFixedBattle() {
        BattleScene s = fight(new byte[]{1});
        // A fixed battle refuses the escape with a message and goes on.
        command(Phone.DOWN);
        assertEquals("逃跑无效", s.message);
        waitForRound();
        winAndLeave();
        // debug key 3 (alowDebug=1) starts a battle against the scene's enemies
        GameData.addItem(31, 1);
        GameMIDlet.instance.allowDebug = true;
        Phone.press('3');
        GameMIDlet.instance.allowDebug = false;
        assertEquals(4, world().mode);
        waitForTurn();
        command(Phone.DOWN);
        onTheMap();
        GameData.removeItem(31, 1);
        s = fight(null);
        tame(s);
        // With 999 HP the party outlasts up to 40 failed escapes, and the test needs one of them
        // to succeed.
        s.team[0].stats[3] = s.team[0].stats[4] = 999;
        for (int i = 0; i < 40 && world().scene != null; i++) {
            command(Phone.DOWN);
            if (world().scene != null) {
                assertEquals("逃跑失败", s.message);
                waitForRound();
            }
        }
        assertNull(world().scene);
    }

    @Test
    public void autoBattleFightsRoundsUntilAKeyStopsIt() {
        BattleScene s = fight(new byte[]{1});
        tame(s);
        // Right starts the automatic battle. Monster HP below 460 shows that rounds ran with no
        // keys pressed.
        command(Phone.RIGHT);
        Phone.waitFor("two rounds without keys", new Phone.Condition() {
            public boolean holds() {
                return world().scene.monsterStats[0][0] < 500 - 40;
            }
        });
        Phone.waitFor("an action", new Phone.Condition() {
            public boolean holds() {
                return world().scene.phase == 2 || world().scene.phase == 3;
            }
        });
        // Fire during an action stops the automatic battle. After the next turn, 60 frames pass
        // with HP unchanged and the scene still waiting in phase 1.
        Phone.press(Phone.FIRE);
        waitForTurn();
        int hp = s.monsterStats[0][0];
        Phone.frames(60);
        assertEquals(hp, s.monsterStats[0][0]);
        assertEquals(1, s.phase);
        winAndLeave();
    }

    @Test
    public void theTouchBackButtonLeavesTheTargetChoice() {
        BattleScene s = fight(new byte[]{1});
        command(0);
        assertEquals(1, s.turnPhase);
        // The tap lands 13 pixels in from the bottom-right corner, and it takes the target choice
        // (turnPhase 1) back to the command choice (0).
        MainCanvas.instance.pointerPressed(GameData.stepCounter - 13, GameData.elapsedTicks - 13);
        assertEquals(0, s.turnPhase);
        winAndLeave();
    }

    @Test
    public void theEnemyFlashWhitensTheMonsterTheAttackHits() {
        Phone.newGame();
        // The flash buffer for the hit monster holds 48 x 48 = 2304 pixels, and its middle pixel
        // is -1, opaque white. finally clears the flag even when an assertion fails.
        GameMIDlet.instance.useEnemyFlash = true;
        try {
            BattleScene s = fight(new byte[]{1});
            tame(s);
            command(0);
            Phone.press(Phone.FIRE);
            int[] flash = ((int[][]) Phone.field(s, "damageFlashPixels"))[0];
            assertEquals(48 * 48, flash.length);
            assertEquals(-1, flash[flash.length / 2]);
            waitForRound();
            assertTrue(s.monsterStats[0][0] < 500);
            winAndLeave();
        } finally {
            GameMIDlet.instance.useEnemyFlash = false;
        }
    }

    @Test
    public void aShorterSequenceStartsOnItsFirstFrame() {
        BattleScene s = fight(new byte[]{1});
        // hero.ani: sequence 2 has 3 frames, the last (the hit) 1
        AnimSprite hero = new AnimSprite(s.team[0].spriteAnim.animData);
        // Frame 2 is valid in sequence 2. Switching to the last sequence, which has a single
        // frame, must reset frameIndex to 0.
        hero.setSequence(2);
        hero.setFrame(2);
        hero.setSequence(hero.getSequenceCount() - 1);
        assertEquals(0, hero.frameIndex);
        winAndLeave();
    }
}
