/*
 * Holds the touch regions for the current screen mode as ActionEntry objects in a Vector. setMode
 * clears the list and, for modes 1 to 3, adds one region; findEntryAt maps a touch point to the
 * region it falls in. Each method returns at once, changing nothing, when touchEnabled is false on
 * the running GameMIDlet.
 */
package app.ui;

import game.GameData;
import game.GameMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ScreenRegions {
    public static byte mode;

    private static Vector entries;

    public static Image buttonImage;

    public static Image frameImage;

    public static Image cursorImage;

    /**
     * 切换画布模式
     *
     * @param newMode 0: 清空，1: 添加类型1, 2: 添加类型3, 3: 添加类型2
     */
    public static void setMode(int newMode) {
        if (!GameMIDlet.instance.touchEnabled) return;


        if (newMode == 0) {
            clearEntries();
            mode = 0;
        } else if (newMode == 1) {
            clearEntries();
            ActionEntry entry = new ActionEntry();
            entry.kind = 1;
            // Modes 1 to 3 all place a 26 by 26 region in the bottom-right corner, since
            // GameMIDlet loads screenWidth and screenHeight into stepCounter and elapsedTicks; on
            // a 240 by 320 screen it spans x 214 to 240 and y 294 to 320. Only kind differs, and
            // modes 2 and 3 map to kinds 3 and 2.
            entry.handler = new Rect(GameData.stepCounter - 26, GameData.elapsedTicks - (12 + 14), 26, 26);
            addEntry(entry);
            mode = 1;
        } else if (newMode == 2) {
            clearEntries();
            ActionEntry entry = new ActionEntry();
            entry.kind = 3;
            entry.handler = new Rect(GameData.stepCounter - 26, GameData.elapsedTicks - (12 + 14), 26, 26);
            addEntry(entry);
            mode = 2;
        } else if (newMode == 3) {
            clearEntries();
            ActionEntry entry = new ActionEntry();
            entry.kind = 2;
            entry.handler = new Rect(GameData.stepCounter - 26, GameData.elapsedTicks - (12 + 14), 26, 26);
            addEntry(entry);
            mode = 3;
        }
    }

    private static void addEntry(ActionEntry entry) {
        if (!GameMIDlet.instance.touchEnabled) return;

        if (entries == null) {
            // Starts with room for one entry and grows by one.
            entries = new Vector(1, 1);
        }
        entries.addElement(entry);
    }

    public static ActionEntry findEntryAt(int x, int y) {
        if (!GameMIDlet.instance.touchEnabled) return null;

        ActionEntry foundEntry = null;
        for (int i = 0; entries != null && i < entries.size(); i++) {
            // The touch point becomes a zero-size rectangle, and the loop keeps going after a hit,
            // so where regions overlap the last one added wins.
            if (GameUtils.rectsIntersect(((ActionEntry) entries.elementAt(i)).handler, new Rect(x, y, 0, 0))) {
                foundEntry = (ActionEntry) entries.elementAt(i);
            }
        }
        return foundEntry;
    }

    private static void clearEntries() {
        if (!GameMIDlet.instance.touchEnabled) return;
        entries = null;
    }
}
