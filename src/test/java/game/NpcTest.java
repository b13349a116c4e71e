/*
 * Tests the five NPCs of scene 1 through the running game. talkTo looks up the NPC whose row
 * action matches, stands the leader 16 units above it facing it, and presses fire while holding
 * the canvas lock, so the game thread cannot move either one in between. readAll fires through
 * message pages, and openShop goes on to the shop's four-way choice. Each test starts a new game,
 * then checks the message box, shop buying and selling, the roster, the skill list or the fixed
 * battle, using the state and mode numbers the game sets.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The NPCs of scene 1 (scene.txt npc rows: 3 talks, 4 shop 1, 5 roster of roles 1 and 2, 6 skill list, 7 battle).
// Names run in order: the battle NPC's test comes last, as the battle it starts takes the map.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NpcTest {
    @Test
    public void npcsStandOnTheMapBlockTheWayAndWander() {
        Phone.newGame();
        Battle world = MainCanvas.instance.battle;
        assertEquals(5, world.npcs.length);
        // actorList holds the party first and the NPCs after it, in npcs order, with role ids 3 to
        // 7 and team 2.
        assertEquals(GameData.party.length + 5, world.actorList.actors.length);
        for (int i = 0; i < 5; i++) {
            assertEquals(3 + i, world.npcs[i].roleId);
            assertEquals(2, world.npcs[i].team);
            assertSame(world.npcs[i], world.actorList.actors[GameData.party.length + i]);
        }
        Actor leader = GameData.party[0];
        // Holding the canvas lock keeps the game loop from moving the leader or the NPC between
        // placing the leader and taking the step.
        synchronized (MainCanvas.instance) {
            standAbove(world.npcs[0]);
            short y = leader.posY;
            leader.tracking = true;
            // The leader faces the NPC one step away, so an unchanged posY after moveStep shows
            // the NPC blocks the way.
            leader.moveStep();
            assertEquals(y, leader.posY);
        }
        // Positions are copied once; the wait ends when any NPC leaves its copied spot.
        final short[] xs = new short[5];
        final short[] ys = new short[5];
        for (int i = 0; i < 5; i++) {
            xs[i] = world.npcs[i].posX;
            ys[i] = world.npcs[i].posY;
        }
        Phone.waitFor("an NPC to wander", new Phone.Condition() {
            public boolean holds() {
                for (int i = 0; i < 5; i++) {
                    if (MainCanvas.instance.battle.npcs[i].posX != xs[i] || MainCanvas.instance.battle.npcs[i].posY != ys[i]) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void talkerPagesItsLinesWithFireAndCloses() {
        Phone.newGame();
        Battle world = MainCanvas.instance.battle;
        Actor npc = talkTo(0);
        MessageBox box = world.messageBox;
        assertSame(npc, box.host);
        assertTrue(box.visible);
        assertTrue(world.messagePending);
        assertEquals(2, box.lines.length);
        assertEquals("村长", Phone.field(box, "speaker"));
        assertNotNull(Phone.field(box, "portrait"));
        Phone.press(Phone.FIRE);
        assertEquals(0, box.lineIndex);
        Phone.press(Phone.FIRE);
        assertEquals(1, box.lineIndex);
        assertEquals("云天", Phone.field(box, "speaker"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertNull(world.messageBox);
        assertTrue(!world.messagePending);
        assertEquals(1, world.mode);
    }

    @Test
    public void shopBuysTheChosenKindFromShopTxt() {
        Phone.newGame();
        Battle world = MainCanvas.instance.battle;
        // Choice 0 is item buying: tradeMode 1, shop 1, with rows of id and price.
        GameMenu menu = openShop(0);
        assertEquals(11, menu.state);
        assertEquals(1, menu.tradeMode);
        assertEquals(1, menu.shopId);
        assertEquals("购买道具", menu.caption);
        assertEquals(3, menu.tradeList.length);
        assertEquals(1, menu.tradeList[0][0]);
        assertEquals(20, menu.tradeList[0][1]);
        int money = GameData._money;
        int owned = GameData.getItemCount(1);
        // Two RIGHTs set a count of 2, and after LEFT the second FIRE completes the purchase: 2 ×
        // 20 = 40 taken and two of item 1 added.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(money - 40, GameData._money);
        assertEquals(owned + 2, GameData.getItemCount(1));
        Phone.press(Phone.SOFT_RIGHT);
        assertNull(world.menu);
        assertEquals(1, world.mode);
        // After closing with the right soft key, choice 2 opens the equipment shop at tradeMode 3.
        GameMenu equip = openShop(2);
        assertEquals(3, equip.tradeMode);
        assertEquals(2, equip.tradeList.length);
        assertEquals(50, equip.tradeList[0][1]);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void buyingWithTooLittleMoneyBuysNothing() {
        Phone.newGame();
        GameMenu menu = openShop(0);
        // Two DOWNs reach the third row, item 8; money one below its price keeps RIGHT from
        // raising the count from 0 and raises the coin warning instead. FIRE with a count of 0
        // opens no confirmation and spends nothing.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(8, menu.tradeList[menu.tradeCursor][0]);
        GameData._money = menu.tradeList[menu.tradeCursor][1] - 1;
        int owned = GameData.getItemCount(8);
        Phone.press(Phone.RIGHT);
        assertEquals(0, menu.tradeCount);
        assertTrue(menu.showCoinWarning);
        Phone.press(Phone.FIRE);
        assertEquals(0, menu.confirmState);
        assertEquals(menu.tradeList[menu.tradeCursor][1] - 1, GameData._money);
        assertEquals(owned, GameData.getItemCount(8));
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void sellingStopsAtTheCountOwned() {
        Phone.newGame();
        // Choice 1 is selling, with one row per bag entry.
        GameMenu menu = openShop(1);
        assertEquals(2, menu.tradeMode);
        assertEquals(GameData._itemsData.length, menu.tradeList.length);
        int id = menu.tradeList[0][0];
        int owned = GameData.getItemCount(id);
        int money = GameData._money;
        // Two presses past the count held show the count stops at what is owned.
        for (int i = 0; i < owned + 2; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(owned, menu.tradeCount);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(0, GameData.getItemCount(id));
        // Ids start at 1, so the sell price sits at id - 1: owning 3 at 10 each would add 30.
        assertEquals(money + owned * GameData.itemSellPrices[id - 1], GameData._money);
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void rosterListsItsRolesAndOpensTheirDetail() {
        Phone.newGame();
        Battle world = MainCanvas.instance.battle;
        // The roster NPC builds teamRolesData while open; its first row matches the leader's
        // stats[0], and closing sets it back to null.
        talkTo(2);
        readAll();
        GameMenu menu = world.menu;
        assertEquals(3, world.mode);
        assertEquals(12, menu.state);
        assertEquals(2, menu.roleIds.length);
        assertEquals(1, menu.roleIds[0]);
        assertEquals(2, menu.roleIds[1]);
        assertEquals(2, GameData.teamRolesData[1].roleId);
        assertEquals(GameData.party[0].stats[0], GameData.teamRolesData[0].stats[0]);
        Phone.press(Phone.DOWN);
        assertEquals(1, menu.charIndex);
        // FIRE opens the detail at state 14; the three frames let it draw before the right soft
        // key returns to the list at 12.
        Phone.press(Phone.FIRE);
        assertEquals(14, menu.state);
        Phone.frames(3);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(12, menu.state);
        Phone.frames(3);
        Phone.press(Phone.SOFT_RIGHT);
        assertNull(world.menu);
        assertNull(GameData.teamRolesData);
        assertEquals(1, world.mode);
    }

    @Test
    public void skillListShowsEverySkill() {
        Phone.newGame();
        Battle world = MainCanvas.instance.battle;
        // The skill list opens at state 16; RIGHT moves selectedIndex, and one right soft key
        // closes it to map mode 1.
        talkTo(3);
        readAll();
        GameMenu menu = world.menu;
        assertEquals(3, world.mode);
        assertEquals(16, menu.state);
        Phone.press(Phone.RIGHT);
        assertEquals(1, menu.selectedIndex);
        Phone.frames(3);
        Phone.press(Phone.SOFT_RIGHT);
        assertNull(world.menu);
        assertEquals(1, world.mode);
    }

    @Test
    public void theBattleNpcStartsAFixedBattleWithItsLines() {
        Phone.newGame();
        Battle world = MainCanvas.instance.battle;
        talkTo(4);
        readAll();
        assertNull(world.messageBox);
        // sceneLines[0] holds the win lines and sceneLines[1] the lose lines that DefeatTest
        // checks.
        assertEquals("山贼", world.pendingText);
        assertEquals(2, world.sceneLines[0].length);
        assertEquals("山贼落荒而逃。", world.sceneLines[0][0]);
        assertEquals("你被山贼打倒了……", world.sceneLines[1][0]);
        // it cannot be fled; won, its lines scroll up, then the ending screen leads back to the title
        assertEquals(4, world.mode);
        BattleTest.waitForTurn();
        final BattleScene s = world.scene;
        assertTrue(s.cannotFlee);
        // DOWN picks the flee command, which this battle refuses with its message.
        BattleTest.command(Phone.DOWN);
        assertEquals("逃跑无效", s.message);
        BattleTest.waitForRound();
        // Every monster gets 1 in stats entry 0 before fighting on, and phase 4 is where the win
        // lines appear.
        for (int i = 0; i < s.monsterStats.length; i++) {
            s.monsterStats[i][0] = 1;
        }
        BattleTest.fightUntil("the win lines", new Phone.Condition() {
            public boolean holds() {
                return s.phase == 4;
            }
        });
        assertEquals("山贼落荒而逃。", s.messages[0]);
        BattleTest.toTheEndingAndTitle();
    }

    // the leader just above the NPC, facing it
    private static void standAbove(Actor npc) {
        Actor leader = GameData.party[0];
        leader.posX = npc.posX;
        // posY is a short, so the difference is cast back.
        leader.posY = (short) (npc.posY - 16);
        leader.setDirection(0);
    }

    static Actor talkTo(int action) {
        Battle world = MainCanvas.instance.battle;
        synchronized (MainCanvas.instance) {
            for (int i = 0; i < world.npcs.length; i++) {
                // Column 3 of an NPC row is its action, the number given in the rows listed above
                // the class.
                if (world.npcRows[i][3] == action) {
                    standAbove(world.npcs[i]);
                    Phone.press(Phone.FIRE);
                    assertNotNull(world.messageBox);
                    return world.npcs[i];
                }
            }
        }
        // Reached when no NPC row has the requested action.
        throw new AssertionError("no NPC does " + action);
    }

    // fire until the lines end (closed, or the shop's choices)
    static void readAll() {
        // At most ten presses; it stops once the box is gone or leaves mode 0, for example at the
        // shop's choices.
        for (int i = 0; i < 10 && MainCanvas.instance.battle.messageBox != null && MainCanvas.instance.battle.messageBox.mode == 0; i++) {
            Phone.press(Phone.FIRE);
        }
    }

    private static GameMenu openShop(int choice) {
        talkTo(1);
        readAll();
        MessageBox box = MainCanvas.instance.battle.messageBox;
        assertEquals(MessageBox.MODE_CHOICE, box.mode);
        assertEquals(4, box.choices.length);
        // Each DOWN moves the choice one row, so choice selects the row by index before FIRE.
        for (int i = 0; i < choice; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // Every shop choice opens a menu and puts the map in mode 3.
        assertEquals(3, MainCanvas.instance.battle.mode);
        return MainCanvas.instance.battle.menu;
    }
}
