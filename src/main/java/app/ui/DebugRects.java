/*
 * Keeps a static list of rectangles so a caller can test another rectangle against all of them or
 * outline them all with a given Graphics. Only the first rectCount slots count as filled, and
 * clearRects drops the array so the next addRect starts again with ten slots.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public final class DebugRects {
    private static Rect[] rects;

    private static short rectCount;

    public static void addRect(Rect r) {
        if (rects == null) {
            rects = new Rect[10];
        } else if (rectCount > rects.length - 1) {
            Rect[] rects2 = new Rect[rects.length + 10];
            System.arraycopy(rects, 0, rects2, 0, rects.length);
            rects = null;
            rects = rects2;
        }
        rects[rectCount] = r;
        rectCount++;
    }

    public static void clearRects() {
        rects = null;
        rectCount = 0;
    }

    public static boolean intersectsAnyRect(Rect r) {
        if (r == null) {
            return false;
        }
        for (int i = 0; rects != null && i < rects.length; i++) {
            if (i < rectCount && GameUtils.rectsIntersect(r, rects[i])) {
                return true;
            }
        }
        return false;
    }

    public static void drawRects(Graphics g) {
        for (int i = 0; rects != null && i < rects.length; i++) {
            if (i < rectCount) {
                g.setColor(16711680);
                g.drawRect(rects[i].x, rects[i].y, rects[i].width, rects[i].height);
            }
        }
    }
}
