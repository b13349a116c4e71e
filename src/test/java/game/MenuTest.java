/*
 * Exercises the ring menu opened from the map. command(n) starts a new game with at least two
 * members, opens the menu and moves its cursor onto command n before pressing fire. Each test then
 * presses keys through Phone and checks the menu's state number, party stats, bag counts and
 * messages. drawn() after a press checks that frames keep coming, and page() renders the menu off
 * screen so pixels can be compared. The last test saves through the system menu, goes to the title
 * and loads the save back.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {
    /**
     * Read afresh on each call, so a menu replaced after a key press is still the one returned.
     */
    private static GameMenu menu() {
        return MainCanvas.instance.battle.menu;
    }

    /** The map goes on drawing: a throw in the menu's render would stop the frames. */
    private static void drawn() {
        // Waits up to 3000 ms of wall time, one frame per pass, and passes as soon as the counter
        // changes at all.
        int frame = MainCanvas.instance.frameCounter;
        long end = System.currentTimeMillis() + 3000;
        while (MainCanvas.instance.frameCounter == frame && System.currentTimeMillis() < end) {
            Phone.frames(1);
        }
        assertTrue("frames go on", MainCanvas.instance.frameCounter != frame);
    }

    /** A party of two on the map, the ring menu opened on the given command (1-6). */
    private static GameMenu command(int n) {
        Phone.newGame();
        // Adds role 2 only when the party has a single member, so every test can use party[1].
        if (GameData.party.length < 2) {
            GameData.addMember(GameData.createRole(2));
        }
        // Mode 3 is the map's mode while a menu is open (NpcTest sees it for shops and lists), so
        // up to four right soft presses close any open menu before the left soft key opens the
        // ring.
        for (int i = 0; i < 4 && MainCanvas.instance.battle.mode == 3; i++) {
            Phone.press(Phone.SOFT_RIGHT);
        }
        Phone.press(Phone.SOFT_LEFT);
        // cursorIndex is private and comes back boxed as a Byte; each RIGHT steps it, so n must be
        // a value the ring reaches.
        while (((Byte) Phone.field(menu(), "cursorIndex")).byteValue() != n) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        drawn();
        return menu();
    }

    private static String mapMessage() {
        return (String) Phone.field(MainCanvas.instance.battle, "message");
    }

    private static int count(int item) {
        return GameData.getItemCount(item);
    }

    /** Moves the bag cursor onto an item, adding it first if the bag has none. */
    private static void pickItem(GameMenu m, int item, int count) {
        // The count is added only when none are held; a bag already holding the item keeps its own
        // count.
        if (count(item) == 0) {
            GameData.addItem(item, count);
        }
        m.bagCursor = 0;
        // Column 0 of each _itemsData row is an item id, and each DOWN moves bagCursor one row, so
        // this stops on the row for item.
        while (GameData._itemsData[m.bagCursor][0] != item) {
            Phone.press(Phone.DOWN);
        }
    }

    @Test
    public void statusShowsEachMember() {
        GameMenu m = command(1);
        assertEquals(2, m.state);
        Phone.press(Phone.RIGHT);
        assertEquals(1, m.partyIndex);
        drawn();
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, m.state);
    }

    @Test
    public void healingSkillHealsTheChosenMemberAndCostsMp() {
        GameMenu m = command(2);
        assertEquals(3, m.state);
        GameData.party[0].stats[5] = 30;
        GameData.party[1].stats[3] = 10;
        Phone.press(Phone.FIRE);
        assertEquals(4, m.state);
        assertEquals("玉光经", GameData.role_skillNames[m.skillList[m.selectedSkill] - 1]);
        Phone.press(Phone.FIRE);
        assertEquals(5, m.state);
        Phone.press(Phone.DOWN);
        drawn();
        Phone.press(Phone.FIRE);
        assertEquals(70, GameData.party[1].stats[3]);
        assertEquals(22, GameData.party[0].stats[5]);
        assertEquals(1, m.state);
    }

    /**
     * The second skill builds two targets, one per living member. The leader goes 50 to 90 (+40);
     * the other member, at 90, ends at 100 rather than 130; the caster's stats[5] drops 30 to 10,
     * a cost of 20.
     */
    @Test
    public void groupHealingSkillHealsEveryLivingMember() {
        GameMenu m = command(2);
        GameData.party[0].stats[5] = 30;
        GameData.party[0].stats[3] = 50;
        GameData.party[1].stats[3] = 90;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, m.targets.length);
        Phone.press(Phone.FIRE);
        assertEquals(90, GameData.party[0].stats[3]);
        assertEquals(100, GameData.party[1].stats[3]);
        assertEquals(10, GameData.party[0].stats[5]);
    }

    /**
     * The third skill is refused on the map with a message on the menu, and the state stays 4. The
     * MP and fallen-caster refusals are instead written to the map's own message field: the first
     * keeps state 4, the second keeps the caster choice at state 3.
     */
    @Test
    public void skillsRefuseOffTheMapWithoutMpAndForAFallenCaster() {
        GameMenu m = command(2);
        GameData.party[0].stats[5] = 30;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("平时不能使用", m.message);
        assertEquals(4, m.state);
        drawn();
        GameData.party[0].stats[5] = 0;
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("MP不足", mapMessage());
        assertEquals(4, m.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, m.state);
        GameData.party[0].stats[3] = 0;
        Phone.press(Phone.FIRE);
        assertEquals("无法行动", mapMessage());
        assertEquals(3, m.state);
        // The caster's stats[3] and stats[5] are set back after the fallen-caster check.
        GameData.party[0].stats[3] = 100;
        GameData.party[0].stats[5] = 30;
    }

    /**
     * State 6 is the bag and 7 the item's target. Item 1 lifts member two from 20 to 100, sets
     * resultCode 1 and takes one from the bag; a further FIRE returns to the ring at state 1.
     */
    @Test
    public void itemHealsOneMemberAndIsUsedUp() {
        GameMenu m = command(3);
        assertEquals(6, m.state);
        pickItem(m, 1, 3);
        int herbs = count(1);
        GameData.party[1].stats[3] = 20;
        Phone.press(Phone.FIRE);
        assertEquals(7, m.state);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, m.resultCode);
        assertEquals(100, GameData.party[1].stats[3]);
        assertEquals(herbs - 1, count(1));
        drawn();
        Phone.press(Phone.FIRE);
        assertEquals(1, m.state);
    }

    /**
     * On a member with 0 in stats[3], item 1 gives resultCode 2, heals nothing and is not spent.
     * Item 8 then raises the same member from 0 to 30.
     */
    @Test
    public void onlyRevivalItemsWorkOnTheFallen() {
        GameMenu m = command(3);
        GameData.party[1].stats[3] = 0;
        pickItem(m, 1, 3);
        int herbs = count(1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, m.resultCode);
        assertEquals(0, GameData.party[1].stats[3]);
        assertEquals(herbs, count(1));
        drawn();
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(6, m.state);
        pickItem(m, 8, 1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(30, GameData.party[1].stats[3]);
    }

    /**
     * Item 12 is refused straight from the bag: the state stays 6 and the refusal goes to the
     * map's message.
     */
    @Test
    public void itemsNotForThePartyCannotBeUsed() {
        GameMenu m = command(3);
        pickItem(m, 12, 1);
        Phone.press(Phone.FIRE);
        assertEquals(6, m.state);
        assertEquals("不能使用", mapMessage());
    }

    /**
     * State 8 is the equipment screen. _equipActorsData[1] holds the spare pieces for slot 1;
     * addEquip(2) is followed by refreshCandidates so the candidate list includes the new piece.
     * slotOption counts from 1 into candidates[1]. Wearing id 2 puts 3 into stats[15] and takes
     * one spare, with a null array counted as zero when the last spare leaves. Two more FIREs take
     * it off and restore the spare count, and _equipData keeps the same length as
     * _equipActorsData.
     */
    @Test
    public void equipmentIsPutOnAndTakenOff() {
        GameMenu m = command(4);
        assertEquals(8, m.state);
        Actor hero = GameData.party[0];
        if (GameData._equipActorsData[1] == null) {
            GameData.addEquip(2);
            m.refreshCandidates();
        }
        int spare = GameData._equipActorsData[1].length;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(7, m.subState);
        Phone.press(Phone.DOWN);
        assertEquals("布衣", m.candidates[1][m.slotOption - 1].name);
        drawn();
        Phone.press(Phone.FIRE);
        assertEquals(6, m.subState);
        assertEquals(2, hero.equipIds[1]);
        assertEquals(3, hero.stats[15]);
        assertEquals(spare - 1, GameData._equipActorsData[1] == null ? 0 : GameData._equipActorsData[1].length);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(0, hero.equipIds[1]);
        assertEquals(0, hero.stats[15]);
        assertEquals(spare, GameData._equipActorsData[1].length);
        assertEquals(GameData._equipActorsData[1].length, GameData._equipData[1].length);
    }

    /** The menu drawn on a screen of its own, as its pixels. */
    private static int[] page(GameMenu m) {
        // stepCounter and elapsedTicks serve as the screen's width and height here, as they do for
        // the corner touch in the quit test.
        int w = GameData.stepCounter, h = GameData.elapsedTicks;
        Image screen = Image.createImage(w, h);
        m.render(screen.getGraphics());
        int[] rgb = new int[w * h];
        screen.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    @Test
    public void sixthCommandShowsTheScenesLines() {
        GameMenu m = command(6);
        assertEquals(10, m.state);
        assertEquals("风起云家村", GameData.fadeInTextArr[0]);
        int[] shown = page(m);
        String[] lines = GameData.fadeInTextArr;
        // With the lines array null the menu is drawn again, and the array is put back before
        // asserting so a failure cannot leave it null for other tests.
        GameData.fadeInTextArr = null;
        int[] blank = page(m);
        GameData.fadeInTextArr = lines;
        assertFalse("the lines are drawn", Arrays.equals(shown, blank));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, m.state);
    }

    @Test
    public void systemMenuSavesAsksBeforeOverwritingAndShowsItsPages() {
        // The first system item saves: FIRE gives aboutMode 3, two more FIREs reach the overwrite
        // question at aboutMode 6, and RIGHT then FIRE closes it to 0. The second item flips
        // musicEnabled. Two items further down, aboutMode 1 and then 2 are pages that the right
        // soft key closes.
        GameMenu m = command(5);
        assertEquals(9, m.state);
        assertEquals("储存进度", m.menuItems[m.menuCursor]);
        Phone.press(Phone.FIRE);
        assertEquals(3, GameMenu.aboutMode);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(6, GameMenu.aboutMode);
        drawn();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(0, GameMenu.aboutMode);
        boolean music = GameMIDlet.instance.musicEnabled;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(!music, GameMIDlet.instance.musicEnabled);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameMenu.aboutMode);
        drawn();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameMenu.aboutMode);
        drawn();
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, GameMenu.aboutMode);
    }

    @Test
    public void touchBackOnTheQuitQuestionStaysInTheSystemMenu() {
        GameMenu m = command(5);
        // The last item is quit, which opens its question at aboutMode 7.
        m.menuCursor = (byte) (m.menuItems.length - 1);
        Phone.press(Phone.FIRE);
        assertEquals(7, GameMenu.aboutMode);
        // A press ten pixels in from the bottom-right corner closes the question and leaves the
        // system menu at state 9.
        MainCanvas.instance.pointerPressed(GameData.stepCounter - 10, GameData.elapsedTicks - 10);
        assertEquals(0, GameMenu.aboutMode);
        assertEquals(9, m.state);
    }

    @Test
    public void aSaveFromTheMenuLoadsFromTheTitle() {
        GameMenu m = command(5);
        // Values unlikely in a new game (77 in stats[3], skill 7, five of item 2, 321 money) are
        // set so that the load can only match them by reading the save.
        Actor hero = GameData.party[0];
        hero.stats[3] = 77;
        GameData.addSkill(hero, 7);
        GameData.addItem(2, 5);
        GameData._money = 321;
        short x = hero.posX;
        short y = hero.posY;
        int items = GameData._itemsData.length;
        // The same presses as the save path above, after which the last item and the left soft key
        // leave the game.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        m.menuCursor = (byte) (m.menuItems.length - 1);
        Phone.press(Phone.FIRE);
        drawn();
        Phone.press(Phone.SOFT_LEFT);
        Phone.toTitle();
        // A null party shows the in-memory game is gone, so everything checked below comes from
        // the save.
        assertEquals(null, GameData.party);
        // RIGHT, FIRE, DOWN, FIRE on the title loads the saved game; the wait ends at canvas state
        // 4 with the map at stage 2.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the loaded map", new Phone.Condition() {
            public boolean holds() {
                return MainCanvas.state == 4 && MainCanvas.instance.battle != null && MainCanvas.instance.battle.stage == 2;
            }
        });
        hero = GameData.party[0];
        assertEquals(2, GameData.party.length);
        assertEquals(77, hero.stats[3]);
        assertEquals(7, hero.skillIds[hero.skillIds.length - 1]);
        assertEquals("灵兽诀", hero.skills[hero.skills.length - 1].name);
        assertEquals(items, GameData._itemsData.length);
        // At least five, since a new game may already hold item 2 before the five are added.
        assertTrue(count(2) >= 5);
        assertEquals(1, hero.equipIds[0]);
        assertEquals("木剑", hero.equips[0].name);
        assertEquals(321, GameData._money);
        assertEquals(1, GameData.sceneId);
        assertEquals(x, hero.posX);
        assertEquals(y, hero.posY);
        assertEquals("风起云家村", GameData.fadeInTextArr[0]);
    }
}
