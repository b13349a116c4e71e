/*
 * Dialogue box that shows one entry of lines at a time, word-wrapped into three-line pages and
 * revealed one character per paint, or a list of choices when mode is MODE_CHOICE. prepare parses
 * the current entry, loads an optional speaker portrait, wraps the text and resets the page and
 * typing cursor; paint advances that cursor and draws the frame, text and page arrows. nextMessage
 * and advance first complete the current page and only on a later call move on.
 */
package game;

import app.ui.GameUtils;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox {

    public boolean visible;
    public String[] lines;
    public byte lineIndex;
    private String speaker;
    public String[] choices;
    public byte choiceIndex;
    public byte mode;
    public static byte MODE_TEXT = 0;
    public static byte MODE_CHOICE = 1;
    private short screenWidth;
    private short boxHeight;
    private short textWidth;
    private byte linesPerPage;
    private short textX;
    private short textY;
    private String[] wrappedLines;
    /**
     * Despite the name, holds the index of the last wrapped line, not a page number.
     */
    private byte lastPage;
    private byte pageSize;
    /**
     * Index of the first wrapped line on the visible page; pages are linesPerPage lines apart.
     */
    private byte pageStart;
    private boolean showUp;
    private boolean showDown;
    private Image arrowImage;
    private Image portrait;
    /**
     * cursorLine and cursorChar mark the last revealed character; everything before it on the page
     * is drawn.
     */
    private byte cursorLine;
    private byte cursorChar;
    private Image cloudCursor;
    private Image barTile;
    private Image barCorner;
    private Image talkImage;
    private Image talkA;
    public Actor host;
    private boolean typing;

    private void setLinesPerPage(int n) {
        // Box height is three font lines plus 22 pixels of frame, e.g. a 12-pixel font gives 58.
        this.linesPerPage = (byte) 3;
        this.boxHeight = (short) (this.linesPerPage * GameUtils.font.getHeight() + 22);
    }

    public MessageBox() {
        this.setLinesPerPage(3);
        this.textX = (short) 56;
        this.barTile = GameUtils.loadImage("/sys/uiBar.png");
        this.barCorner = GameUtils.loadImage("/sys/uiBar2.png");
        this.talkImage = GameUtils.loadImage("/sys/talkImage.png");
        this.arrowImage = GameUtils.loadImage("/sys/arrow.ps");
        this.talkA = GameUtils.loadImage("/sys/talkA.png");
        this.cloudCursor = GameUtils.loadImage("/sys/cloudCursor.ps");
    }

    /**
     * Hides the box, rewinds entry and choice indices, releases the frame images and clears the
     * battle's pending-message flag before asking for garbage collection.
     */
    public final void reset() {
        this.visible = false;
        this.lineIndex = 0;
        this.choiceIndex = 0;
        this.mode = 0;
        this.cloudCursor = null;
        this.arrowImage = null;
        this.barTile = null;
        this.barCorner = null;
        this.talkImage = null;
        this.talkA = null;
        MainCanvas.instance.battle.messagePending = false;
        System.gc();
    }

    public final void scrollUp() {
        this.pageStart = (byte) (this.pageStart - this.linesPerPage);
        if (this.pageStart < 0) {
            this.pageStart = 0;
        }
    }

    public final void advance() {
        // If the page is not fully revealed, the call jumps the cursor to the last character of
        // the page's last line, or of the text's last line if the page runs past it.
        if (this.cursorLine < this.pageStart + this.pageSize - 1 && this.cursorLine < this.wrappedLines.length - 1 || (this.cursorChar < this.wrappedLines[this.cursorLine].length() - 1)) {
            this.cursorLine = (byte) (this.pageStart + this.pageSize - 1);
            if (this.cursorLine > this.wrappedLines.length - 1) {
                this.cursorLine = (byte) (this.wrappedLines.length - 1);
            }
            this.cursorChar = (byte) (this.wrappedLines[this.cursorLine].length() - 1);
            return;
        }
        // Otherwise turn the page when lines remain below it; e.g. with 7 wrapped lines and 3 per
        // page, pageStart goes 0, 3, 6 and then stays.
        if (this.pageStart + this.pageSize - 1 < this.lastPage) {
            this.pageStart = (byte) (this.pageStart + this.linesPerPage);
        }
        if (this.pageStart > this.lastPage) {
            this.pageStart = this.lastPage;
        }
    }

    public final boolean isAtEnd() {
        // True when the visible page reaches the last wrapped line and the cursor sits at the end
        // of the line it is on.
        if (this.pageStart + this.pageSize - 1 >= this.lastPage && this.cursorChar >= this.wrappedLines[this.cursorLine].length() - 1) {
            return true;
        }
        return false;
    }

    public final void layout() {
        this.textY = (short) 2;
        this.screenWidth = GameData.stepCounter;
        // Text width is the screen width minus the text's left edge, e.g. 176 − 5 = 171; prepare
        // wraps to 8 pixels less.
        this.textWidth = (short) (GameData.stepCounter - this.textX);
        this.setLinesPerPage(3);
    }

    public final void prepare() {
        String string = null;
        if (this.lineIndex >= 0 && this.lines != null && this.lineIndex < this.lines.length) {
            string = this.lines[this.lineIndex];
        }
        this.speaker = null;
        this.portrait = null;
        int colonPos;
        // Check if the line has a speaker prefix (format: "roleId.text")
        if ((colonPos = string.indexOf(".")) != -1) {
            String temp2 = string.substring(0, colonPos);
            // Any '.' is taken as the end of a role number, so the text before the first '.' must
            // parse as a byte; role numbers are 1-based, e.g. "2.Hi" uses entry 1 of
            // role_typeFaces and role_typeNames and shows "Hi".
            byte roleId = Byte.parseByte(temp2);
            string = string.substring(colonPos + 1);
            String path = GameData.role_typeFaces[roleId - 1];
            this.speaker = GameData.role_typeNames[roleId - 1];
            // Without a face image the speaker's name and a full-width colon are prefixed to the
            // text, which starts near the left edge.
            if (path == null || path.equals("")) {
                this.textX = (short) 5;
                string = new StringBuffer().append(this.speaker).append("\uff1a").append(string).toString();
            } else {
                this.portrait = GameUtils.loadImage(path);
                // Text starts right of the wider of portrait and name: a 48-pixel portrait with a
                // 30-pixel name gives 48, a 20-pixel portrait with that name gives 33, because the
                // 3-pixel gap is added only to the name width.
                this.textX = (short) (this.portrait.getWidth() > GameUtils.font.stringWidth(this.speaker) ? this.portrait.getWidth() : GameUtils.font.stringWidth(this.speaker) + 3);
            }
        } else {
            this.textX = (short) 5;
        }
        this.layout();
        if (string != null) {
            // wrap the text to the width of the box
            this.wrappedLines = GameUtils.wrapText(string, this.textWidth - 8);
            this.lastPage = (byte) (this.wrappedLines.length - 1);
        }
        this.pageSize = this.linesPerPage;
        this.mode = 0;
        this.pageStart = 0;
        this.cursorLine = this.pageStart;
        this.cursorChar = 0;
        this.typing = true;
    }

    public final void paint(Graphics g) {
        if (!this.visible) {
            return;
        }
        MessageBox messageBox = this;
        if (messageBox.typing) {
            // Each paint reveals one more character; at a line's end it moves to the next line
            // only while that line is on the current page, so typing pauses at the page's end.
            if (messageBox.cursorChar < messageBox.wrappedLines[messageBox.cursorLine].length() - 1) {
                messageBox.cursorChar++;
            } else if (messageBox.cursorLine < messageBox.pageStart + messageBox.pageSize - 1 && messageBox.cursorLine < messageBox.wrappedLines.length - 1) {
                //go to next line character by character
                messageBox.cursorLine++;
                messageBox.cursorChar = 0;

            }
            // Typing stops only once the last character of the last wrapped line is revealed.
            if (messageBox.cursorLine >= messageBox.wrappedLines.length - 1 && messageBox.cursorChar >= messageBox.wrappedLines[messageBox.wrappedLines.length - 1].length() - 1) {
                messageBox.typing = false;
            }
        }
        int n = 0;
        // The box goes to the bottom when the hero is in the upper half, e.g. height 208, box 58
        // and hero at y 50 give an offset of 150; otherwise it stays at the top.
        if (GameData.party[0].screenY < GameData.elapsedTicks / 2) {
            n = GameData.elapsedTicks - this.boxHeight;
        }
        g.translate(0, n);
        g.setColor(236, 251, 196);
        g.fillRect(0, 0, (int) GameData.stepCounter, (int) this.boxHeight);
        // One extra tile covers the remainder when the width is not a multiple of the tile width.
        for (int i = 0; i < (int) (GameData.stepCounter / this.barTile.getWidth()) + 1; ++i) {
            g.drawImage(this.barTile, this.barTile.getWidth() * i, 0, 20);
            g.drawImage(this.barTile, this.barTile.getWidth() * i, this.boxHeight - this.barTile.getHeight(), 20);
        }
        g.drawImage(this.barCorner, 0, 8, 0);
        g.drawImage(this.barCorner, 0, this.barCorner.getHeight() + 8, 0);
        g.drawImage(this.barCorner, GameData.stepCounter - this.barCorner.getWidth(), 8, 0);
        g.drawImage(this.barCorner, GameData.stepCounter - this.barCorner.getWidth(), this.barCorner.getHeight() + 8, 0);
        g.drawImage(this.talkImage, GameData.stepCounter / 2 - this.talkImage.getWidth(), 13, 0);
        g.drawRegion(this.talkImage, 0, 0, this.talkImage.getWidth(), this.talkImage.getHeight(), 2, GameData.stepCounter / 2, 13, 0);
        g.drawImage(this.talkA, 0, 0, 0);
        // The corner piece is mirrored for the top right, flipped for the bottom left (transform
        // 1) and turned 180 degrees for the bottom right (transform 3).
        g.drawRegion(this.talkA, 0, 0, this.talkA.getWidth(), this.talkA.getHeight(), 2, GameData.stepCounter - this.talkA.getWidth(), 0, 0);
        g.drawRegion(this.talkA, 0, 0, this.talkA.getWidth(), this.talkA.getHeight(), 1, 0, this.boxHeight - this.talkA.getHeight(), 0);
        g.drawRegion(this.talkA, 0, 0, this.talkA.getWidth(), this.talkA.getHeight(), 3, GameData.stepCounter - this.talkA.getWidth(), this.boxHeight - this.talkA.getHeight(), 0);
        if (this.mode == 0) {
            if (this.portrait != null) {
                g.drawImage(this.portrait, 4, 7, 20);
                if (this.speaker != null) {
                    if (this.portrait.getWidth() > GameUtils.font.stringWidth(this.speaker)) {
                        GameUtils.drawOutlinedString(g, this.speaker, (int) (4 + this.portrait.getWidth() / 2), (int) (7 + this.portrait.getHeight()), 14902310, 16777215, 17);
                    } else {
                        GameUtils.drawOutlinedString(g, this.speaker, 4, (int) (7 + this.portrait.getHeight()), 14902310, 16777215, 20);
                    }
                }
            }
            g.setColor(3345158);
            // Lines before the cursor line are drawn whole, the cursor line up to and including
            // cursorChar, and later lines on the page not at all.
            for (int i = this.pageStart; i < this.pageStart + this.pageSize; ++i) {
                if (!(this.wrappedLines == null || i >= this.wrappedLines.length)) {
                    if (i < this.cursorLine) {
                        if (this.wrappedLines != null) {
                            g.drawString(this.wrappedLines[i], this.textX + 5, this.textY + 5 + GameUtils.font.getHeight() * (i - this.pageStart), 20);
                        }
                        continue;
                    }
                    if (i != this.cursorLine || this.wrappedLines == null) {
                        continue;
                    }
                    g.drawString(this.wrappedLines[i].substring(0, this.cursorChar + 1), this.textX + 5, this.textY + 5 + GameUtils.font.getHeight() * (i - this.pageStart), 20);
                    continue;
                }
                continue;
            }
            // Up arrow when earlier lines exist, down arrow when wrapped lines remain below the
            // page; both come from one image holding two 11×7 frames, up at x 0 and down at x 11,
            // centred on their point.
            if (this.pageStart > 0) {
                this.showUp = true;
            }
            if (this.pageStart + this.pageSize - 1 < this.lastPage) {
                this.showDown = true;
            }
            if (this.pageStart == 0) {
                this.showUp = false;
            }
            if (this.pageStart + this.pageSize - 1 >= this.lastPage) {
                this.showDown = false;
            }
            if (this.showUp) {
                g.drawRegion(this.arrowImage, 0, 0, 11, 7, 0, (int) this.screenWidth / 2, (int) (this.textY + 3), 3);
            }
            if (this.showDown) {
                g.drawRegion(this.arrowImage, 11, 0, 11, 7, 0, (int) this.screenWidth / 2, (int) (this.textY + this.boxHeight), 3);
            }
        } else if (this.mode == MODE_CHOICE) {
            // Choices are listed one per font line; the selected one is drawn outlined, the rest
            // in black.
            for (int i = 0; this.choices != null && i < ((String[]) this.choices).length; ++i) {
                if (i == this.choiceIndex) {
                    if (this.choices == null || this.choices[i] == null) {
                        continue;
                    }
                    GameUtils.drawOutlinedString(g, ((String[]) this.choices)[i], 15 - GameUtils.font.stringWidth("\u5b57") / 2, (int) (5 + i * GameUtils.font.getHeight()), 14902310, 16777215, 20);
                    continue;
                }
                if (this.choices == null || this.choices[i] == null) {
                    continue;
                }
                g.setColor(0);
                g.drawString(this.choices[i], 15 - GameUtils.font.stringWidth("\u5b57") / 2, (int) (5 + i * GameUtils.font.getHeight()), 20);
                continue;
            }
            if (this.cloudCursor != null) {
                // Anchor 24 is right and top, so the cursor image ends where the choice text
                // begins.
                g.drawImage(this.cloudCursor, 15 - GameUtils.font.stringWidth("\u5b57") / 2, (int) (7 + this.choiceIndex * GameUtils.font.getHeight()), 24);
            }
        }
        g.translate(0, -n);
    }

    public final void nextMessage() {
        if (this.cursorLine < this.pageStart + this.pageSize - 1 && this.cursorLine < this.wrappedLines.length - 1 || (this.cursorChar < this.wrappedLines[this.cursorLine].length() - 1)) {
            this.cursorLine = (byte) (this.pageStart + this.pageSize - 1);
            if (this.cursorLine > this.wrappedLines.length - 1) {
                this.cursorLine = (byte) (this.wrappedLines.length - 1);
            }
            this.cursorChar = (byte) (this.wrappedLines[this.cursorLine].length() - 1);
            this.typing = false;
            return;
        }
        // Once the page is complete, move to the next entry and prepare it; on the last entry
        // nothing changes.
        if (this.lineIndex < this.lines.length - 1) {
            ++this.lineIndex;
            if (this.lineIndex > this.lines.length - 1) {
                this.lineIndex = (byte) (this.lines.length - 1);
            }
            this.pageStart = 0;
            this.prepare();
        }
    }
}
