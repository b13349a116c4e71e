/*
 * Feeds literal text and resources to GameUtils, KeyMapper, PngImage and MusicPlayer and checks
 * exact results: block bounds, row splitting, key lookup, arrow mapping, the PNG header, wrapping,
 * removal by id and replay after release. game.Phone.toTitle runs once before the class's tests.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import game.Item;
import game.Skill;

import org.junit.BeforeClass;
import org.junit.Test;

/** The readers every data file goes through, the key map and the .ps images. */
public class TextRulesTest {
    @BeforeClass
    public static void startThePhone() {
        game.Phone.toTitle();
    }

    @Test
    public void blocksEndAtTheFirstEndAfterTheirStart() {
        String text = "music:\r\n1=/a.mid\r\n2=/ending.mid\r\nend\r\nbattleBack:\r\n1=b.png\r\nend\r\n";
        // an "end" inside a value closes the block early: the data must not hold one
        assertArrayEquals(new String[]{"/a.mid", "/"}, GameUtils.extractLines(text, "music:", "end", "="));
        assertArrayEquals(new String[]{"b.png"}, GameUtils.extractLines(text, "battleBack:", "end", "="));
        // between gives null when the start marker is absent.
        assertNull(GameUtils.between(text, "missing:", "end"));
    }

    @Test
    public void rowsAreSplitOnCrlfAndCommasAndEmptyValuesAreNullRows() {
        String text = "bag:\r\n武器=1,2\r\n\r\n衣服=\r\nend";
        // The blank line yields no row and the empty value yields a null row, so three lines make
        // two rows.
        byte[][] rows = GameUtils.extractByteRows(text, "bag:", "end", "=");
        assertEquals(2, rows.length);
        assertArrayEquals(new byte[]{1, 2}, rows[0]);
        assertNull(rows[1]);
        // A bare \n also ends a line.
        assertEquals(1, GameUtils.extractLines("a:\nx=1\nend", "a:", "end", "=").length);
    }

    @Test
    public void valuesAreTheFirstLineStartingWithTheKey() {
        String text = "money=100\r\nmoneyMax=5\r\nbad=x\r\n";
        // "money" matches the first line beginning with that key, which is "money=100". A value
        // that is not a number, and a missing key, both read as 0, and getValue gives null for a
        // missing key.
        assertEquals(100, GameUtils.getInt(text, "money"));
        assertEquals(0, GameUtils.getInt(text, "bad"));
        assertEquals(0, GameUtils.getInt(text, "absent"));
        assertNull(GameUtils.getValue(text, "absent"));
    }

    @Test
    public void configuredArrowsMapLikeTheKeypadDigits() {
        KeyMapper.keyUp = -1;
        KeyMapper.keyDown = -2;
        KeyMapper.keyLeft = -3;
        KeyMapper.keyRight = -4;
        // Codes 50, 56, 52 and 54 are the ASCII digits 2, 8, 4 and 6, so each configured arrow
        // code must map exactly as its keypad digit does.
        assertEquals(KeyMapper.mapKey(50), KeyMapper.mapKey(-1));
        assertEquals(KeyMapper.mapKey(56), KeyMapper.mapKey(-2));
        assertEquals(KeyMapper.mapKey(52), KeyMapper.mapKey(-3));
        assertEquals(KeyMapper.mapKey(54), KeyMapper.mapKey(-4));
    }

    @Test
    public void psImagesDecodeBackToTheirPng() {
        byte[] png = new PngImage("/sys/arrow.ps").decodePng();
        // A PNG starts with 0x89 'P' 'N' 'G'.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, new byte[]{png[0], png[1], png[2], png[3]});
        // IHDR: width 33, height 7
        assertEquals(33, ((png[16] & 0xff) << 24) | ((png[17] & 0xff) << 16) | ((png[18] & 0xff) << 8) | (png[19] & 0xff));
        assertEquals(7, png[23]);
    }

    @Test(timeout = 5000)
    public void aCharacterWiderThanTheLineStandsOnItsOwnLine() {
        // A one-pixel line is narrower than any character, so each character takes its own line.
        // The timeout fails the test if wrapping stops advancing.
        assertArrayEquals(new String[]{"字", "字"}, GameUtils.wrapText("字字", 1));
    }

    @Test
    public void removingAnIdThatIsNotThereKeepsEveryEntry() {
        Item[] bag = {new Item(3), new Item(5)};
        // A missing id gives back the very same array, and removing the only entry gives null.
        assertSame(bag, GameUtils.removeSlotById(bag, 9));
        assertEquals(5, GameUtils.removeSlotById(bag, 3)[0].id);
        Item[] one = {new Item(3)};
        assertSame(one, GameUtils.removeSlotById(one, 9));
        assertNull(GameUtils.removeSlotById(one, 3));
        Skill[] skills = {new Skill((byte) 1), new Skill((byte) 2)};
        assertSame(skills, GameUtils.removeUnitById(skills, 7));
        assertEquals(1, GameUtils.removeUnitById(skills, 2)[0].skillId);
    }

    @Test
    public void aTrackLoadedAfterAReleasePlays() {
        MusicPlayer player = new MusicPlayer();
        player.load("/G_LOGO/joy_sound.mid");
        player.play();
        player.release();
        player.load("/G_LOGO/joy_sound.mid");
        player.play();
        // A player loaded again after release must reach STARTED.
        assertEquals(javax.microedition.media.Player.STARTED, player.player.getState());
        player.release();
    }
}
