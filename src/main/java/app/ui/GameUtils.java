/*
 * Collects static helpers shared by the UI: loading images and text resources, parsing
 * CRLF-separated config text into strings and number arrays, array helpers that return new grown
 * or shrunk arrays, rectangle tests, and drawing of digit strips, outlined strings and a scrolling
 * line. Parsed text flows from readResourceText through between, which cuts out a section, and
 * splitLines, which drops empty tokens, into the typed extractors and key=value getters. Wrapping
 * and scrolling measure with the shared static font. drawScrollingText keeps its state in the
 * static offsetX and offsetCounter, so every caller shares one marquee.
 */
package app.ui;

import game.Skill;
import game.GameData;
import game.Item;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils  {

	/**
	 * Measured by wrapText and drawScrollingText; it is created once, when the class loads.
	 */
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	/**
	 * Row pitch is the font height plus 2 pixels of spacing, fixed when the class loads, so
	 * reassigning font later does not update it.
	 */
	public static int lineHeight = font.getHeight() + 2;

	/**
	 * Horizontal scroll offset in pixels for drawScrollingText, shared by every caller; that
	 * method only decrements it or resets it to 0.
	 */
	public static short offsetX;

	/**
	 * Number of calls left to wait before scrolling resumes or snaps back. Starting at 10 means
	 * the first call that finds the text too wide scrolls at once.
	 */
	private static short offsetCounter = 10;

	public static Image loadImage(String path) {
		if (path == null || path.equals("")) {
			return null;
		}
		// A leading slash makes the name absolute in the resource root rather than relative to
		// this class's package.
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		PngImage png = null;
		try {
			// The extension, compared without regard to case, picks the path: standard formats go
			// straight to Image.createImage, ".ps" goes through PngImage, and anything else yields
			// null.
			if (path.toLowerCase().endsWith(".png")
					|| path.toLowerCase().endsWith(".jpg")
					|| path.toLowerCase().endsWith(".gif")) {
				return Image.createImage(path);
			} else if (path.toLowerCase().endsWith(".ps")) {
				png = new PngImage(path);
				png.decodePng();
				// png.size is the decoded length, including the 16 prepended header bytes.
				Image img = Image.createImage(png.data, 0, png.size);
				// Releases the byte buffer once the image has been built.
				png.reset();
				return img;
			} else {
				return null;
			}
		} catch (java.io.IOException e) {
			return null;
		}
	}

	public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2,
			int y2, int w2, int h2) {
		// Edges compare strictly, so rectangles that only touch do not count: (0,0,10,10) and
		// (10,0,5,5) give 10 < 10, which is false.
		if (x2 < x1 + w1 && y2 < y1 + h1 && x2 + w2 > x1 && y2 + h2 > y1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Rect fields are shorts and widen to int here, so the sums in the int overload do not wrap at
	 * 16 bits.
	 */
	public static boolean rectsIntersect(Rect rect1, Rect rect2) {
		return rectsIntersect(rect1.x, rect1.y, rect1.width, rect1.height,
				rect2.x, rect2.y, rect2.width, rect2.height);
	}

	/**
	 * Packs two 0/1 flags into bits, with value1 as the high bit and value2 as the low bit, so
	 * (1,0) gives 2 and (1,1) gives 3; any other input gives 0.
	 */
	public static byte encodePair(int value1, int value2) {
		byte b = 0;
		if (value1 == 0 && value2 == 0) {
			b = 0;
		} else if (value1 == 1 && value2 == 0) {
			b = 2;
		} else if (value1 == 0 && value2 == 1) {
			b = 1;
		} else if (value1 == 1 && value2 == 1) {
			b = 3;
		}
		return b;
	}

	/**
	 * Returns the non-empty pieces between delimiters, or null when there are none. "a,,b," with
	 * "," yields [a, b], and ",," yields null. The array is copied and grown by one for each
	 * piece.
	 */
	public static String[] splitLines(String str, String delimiter) {
		if (str == null || delimiter == null) {
			return null;
		}

		int length = 0;
		int tmp;
		String[] dest = null;
		while (true) {
			if (length >= str.length()) {
				break;
			}
			if ((tmp = str.indexOf(delimiter, length)) != -1) {
				if (!str.substring(length, tmp).equals("")) {
					if (dest == null) {
						dest = new String[1];
					} else {
						String[] dest1 = new String[dest.length + 1];
						System.arraycopy(dest, 0, dest1, 0, dest.length);
						dest = dest1;
					}
					dest[dest.length - 1] = str.substring(length, tmp);
				}
				// Jumps past the whole delimiter, which may be longer than one character, as
				// "\r\n" is.
				length = tmp + delimiter.length();
			} else {
				if (!str.substring(length).equals("")) {
					if (dest == null) {
						dest = new String[1];
					} else {
						String[] dest1 = new String[dest.length + 1];
						System.arraycopy(dest, 0, dest1, 0, dest.length);
						dest = dest1;
					}
					dest[dest.length - 1] = str.substring(length);
				}
				break;
			}
		}
		return dest;
	}

	/**
	 * The (byte) cast keeps the low 8 bits, so a token of 300 becomes 44.
	 */
	private static byte[] splitToBytes(String str, String delimiter) {
		byte[] tmp = null;
		int[] dest = splitToInts(str, delimiter);
		if (dest != null) {
			tmp = new byte[dest.length];
			for (int i = 0; i < dest.length; i++) {
				tmp[i] = (byte) dest[i];
			}
		}
		return tmp;
	}

	/**
	 * The (short) cast keeps the low 16 bits, so a token of 70000 becomes 4464.
	 */
	private static short[] splitToShorts(String str, String delimiter) {
		short[] tmp = null;
		int[] dest = splitToInts(str, delimiter);
		if (dest != null) {
			tmp = new short[dest.length];
			for (int i = 0; i < dest.length; i++) {
				tmp[i] = (short) dest[i];
			}
		}
		return tmp;
	}

	/**
	 * Tokens are parsed as they stand, with no trimming, so " 5" or any non-numeric token throws
	 * NumberFormatException to the caller. Null or empty input gives null.
	 */
	public static int[] splitToInts(String str, String delimiter) {
		if (str == null || str.equals("")) {
			return null;
		}
		String[] tmp = splitLines(str, delimiter);
		int[] dest = null;
		if (tmp != null) {
			dest = new int[tmp.length];
			for (int i = 0; i < tmp.length; i++) {
				dest[i] = Integer.parseInt(tmp[i]);
			}
		}
		return dest;
	}

	/**
	 * Greedy wrap, character by character, by the pixel width of the shared font. Width 0 or less
	 * gives null, null or empty text gives one empty line, and line breaks in the text get no
	 * special treatment.
	 */
	public static String[] wrapText(String text, int width) {
		if (width <= 0) {
			return null;
		}
		if (text == null || text.equals("")) {
			return new String[] { "" };
		}
		String s = "";
		String[] tmp = null;
		StringBuffer sb = new StringBuffer("");
		for (int i = 0; i < text.length(); i++) {
			sb.append(text.charAt(i));
			// The sb.length() > 1 test lets a single character wider than the limit stand as its
			// own line, which keeps the loop from retrying that character forever.
			if (font.stringWidth(sb.toString()) > width && sb.length() > 1) {
				sb.deleteCharAt(sb.length() - 1);
				if (tmp == null) {
					tmp = new String[1];
				} else {
					String[] tmp2 = new String[tmp.length + 1];
					System.arraycopy(tmp, 0, tmp2, 0, tmp.length);
					tmp = tmp2;
				}
				s = sb.toString();
				tmp[tmp.length - 1] = s;
				sb.delete(0, sb.length());
				// Steps back so that the character which overflowed begins the next line.
				i--;
			}
		}
		// Flushes the last partial line; text is non-empty here, so tmp always ends non-null.
		if (sb.length() > 0) {
			if (tmp == null) {
				tmp = new String[1];
			} else {
				String[] tmp2 = new String[tmp.length + 1];
				System.arraycopy(tmp, 0, tmp2, 0, tmp.length);
				tmp = tmp2;
			}
			s = sb.toString();
			tmp[tmp.length - 1] = s;
		}
		return tmp;
	}

	/**
	 * Splits on delimiter, wraps each piece to width and joins all wrapped lines in order. Returns
	 * null when no lines result, which includes width 0 or less.
	 */
	public static String[] splitAndWrap(String text, String delimiter,
			int width) {
		String[] t2;
		String[] tmp = splitLines(text, delimiter);
		int size = 0;
		Vector temp = new Vector();
		for (int i = 0; tmp != null && i < tmp.length; i++) {
			t2 = wrapText(tmp[i], width);
			for (int j = 0; t2 != null && j < t2.length; j++) {
				temp.addElement(t2[j]);
				size++;
			}
		}
		String[] dest = null;
		if (temp.size() > 0) {
			dest = new String[temp.size()];
			temp.copyInto(dest);
		}
		return dest;
	}

	// Digits are 7x9 cells in the strip; the cell at index 10 is drawn for '-'
	public static void drawNumber(Graphics g, int number, int x, int y,
			Image img, int sw, int sh, int anchor) {
		// Each character of the decimal text is drawn from column value*7 of the strip. With LEFT
		// the first glyph starts at x; with RIGHT glyph i starts at x - (len - i)*7, so the last
		// glyph ends at x: -12 at x=100 draws at 79, 86 and 93. An anchor with neither flag draws
		// nothing.
		String tmp = String.valueOf(number);
		char chr;
		byte byt;
		for (int i = 0; i < tmp.length(); i++) {
			chr = tmp.charAt(i);
			// Subtracting '0' gives 0..9 for digits and -3 for '-' (45 minus 48); any other
			// character is skipped.
			byt = (byte) (chr - 48);
			if (byt < 0 || byt > 9) {
				if (byt == -3) {
					if ((anchor & Graphics.LEFT) == Graphics.LEFT) {
						g.drawRegion(img, 10 * 7, 0, 7, 9, 0, x + i * 7, y,
								Graphics.TOP | Graphics.LEFT);
					} else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
						g.drawRegion(img, 10 * 7, 0, 7, 9, 0, x - (tmp.length() - i) * 7,
								y, Graphics.TOP | Graphics.LEFT);
					}
				}
				continue;
			}
			if ((anchor & Graphics.LEFT) == Graphics.LEFT) {
				g.drawRegion(img, byt * 7, 0, 7, 9, 0, x + i * 7, y,
						Graphics.TOP | Graphics.LEFT);
			} else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
				g.drawRegion(img, byt * 7, 0, 7, 9, 0, x - (tmp.length() - i) * 7,
						y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Scans rows laid out as {value, mode, result} and returns result from the first row that
	 * matches both keys. Returns 0 when nothing matches or param is null, which callers cannot
	 * tell apart from a stored 0.
	 */
	public static byte lookupByte(byte[][] param, int value, int mode) {
		byte b = 0;
		for (int i = 0; param != null && i < param.length; i++) {
			if (param[i][0] == value && param[i][1] == mode) {
				b = param[i][2];
				break;
			}
		}
		return b;
	}

	/**
	 * Shifts the later bytes left inside the caller's array, then returns a copy one shorter, so
	 * the array passed in is changed too. A single-element array gives null whatever the index.
	 */
	public static byte[] removeByteAt(byte[] dest, int index) {
		if (dest == null || dest.length == 1) {
			return null;
		}
		byte[] tmp = null;
		for (int i = index; i < dest.length - 1; i++) {
			dest[i] = dest[i + 1];
		}
		tmp = new byte[dest.length - 1];
		System.arraycopy(dest, 0, tmp, 0, dest.length - 1);
		dest = tmp;
		tmp = null;
		return dest;
	}

	/**
	 * Removes only the first element equal to value, and returns the same array untouched when
	 * none match.
	 */
	public static byte[] removeByteValue(byte[] dest, int value) {
		if (dest == null) {
			return null;
		}
		for (int i = 0; i < dest.length; i++) {
			if (dest[i] == value) {
				return removeByteAt(dest, i);
			}
		}
		return dest;
	}

	/**
	 * Returns a new array one longer, with value cast to short at the end; null starts a
	 * one-element array. Callers must keep the returned array.
	 */
	public static short[] appendShort(short[] dest, int value) {
		if (dest == null) {
			dest = new short[1];
			dest[0] = (short) value;
			return dest;
		}
		short[] tmp = new short[dest.length + 1];
		System.arraycopy(dest, 0, tmp, 0, dest.length);
		tmp[tmp.length - 1] = (short) value;
		dest = tmp;
		tmp = null;
		return dest;
	}

	/**
	 * Same as appendShort but for bytes; the cast keeps the low 8 bits.
	 */
	public static byte[] appendByte(byte[] dest, int value) {
		if (dest == null) {
			dest = new byte[1];
			dest[0] = (byte) value;
			return dest;
		}
		byte[] tmp = new byte[dest.length + 1];
		System.arraycopy(dest, 0, tmp, 0, dest.length);
		tmp[tmp.length - 1] = (byte) value;
		dest = tmp;
		tmp = null;
		return dest;
	}

	/**
	 * Appends effs, which may be null, as the last slot of a new array.
	 */
	public static Item[] appendSlot(Item[] dest, Item effs) {
		if (dest == null) {
			dest = new Item[1];
			dest[0] = effs;
			return dest;
		}
		Item[] tmp = new Item[dest.length + 1];
		System.arraycopy(dest, 0, tmp, 0, dest.length);
		tmp[tmp.length - 1] = effs;
		dest = tmp;
		tmp = null;
		return dest;
	}

	/**
	 * With duplicate ids the loop keeps the last match, so only that slot is removed. Returns dest
	 * unchanged if nothing matches, and null when the only slot matches. Like removeByteAt, it
	 * shifts inside the caller's array before copying.
	 */
	public static Item[] removeSlotById(Item[] dest, int value) {
		if (dest == null || dest.length == 1 && dest[0].id == value) {
			return null;
		}
		Item[] tmp = null;
		int index = -1;
		for (int i = 0; i < dest.length; i++) {
			if (dest[i].id == value) {
				index = i;
			}
		}
		if (index < 0) {
			return dest;
		}
		if (index != dest.length - 1) {
			for (int i = index; i < dest.length - 1; i++) {
				dest[i] = dest[i + 1];
			}
		}
		tmp = new Item[dest.length - 1];
		System.arraycopy(dest, 0, tmp, 0, dest.length - 1);
		dest = tmp;
		tmp = null;
		return dest;
	}
	/**
	 * Same removal as removeSlotById, keyed on skillId.
	 */
	public static Skill[] removeUnitById(Skill[] dest, int value) {
		if (dest == null || dest.length == 1 && dest[0].skillId == value) {
			return null;
		}
		Skill[] tmp = null;
		int index = -1;
		for (int i = 0; i < dest.length; i++) {
			if (dest[i].skillId == value) {
				index = i;
			}
		}
		if (index < 0) {
			return dest;
		}
		if (index != dest.length - 1) {
			for (int i = index; i < dest.length - 1; i++) {
				dest[i] = dest[i + 1];
			}
		}
		tmp = new Skill[dest.length - 1];
		System.arraycopy(dest, 0, tmp, 0, dest.length - 1);
		dest = tmp;
		tmp = null;
		return dest;
	}
	/**
	 * Returns the first slot with the given id, or null.
	 */
	public static Item findSlotById(Item[] ie, int value) {
		if (ie == null) {
			return null;
		}
		for (int i = 0; i < ie.length; i++) {
			if (ie[i].id == value) {
				return ie[i];
			}
		}
		return null;
	}

	/**
	 * Returns the text after the first left and before the next right found at or after left's
	 * start. A null left means from the start, and a null right means to the end. For "a[b]c" with
	 * "[" and "]" it returns "b". Returns null when source is empty or either marker is missing.
	 */
	public static String between(String source, String left, String right) {
		if (source == null || source.equals("")) {
			return null;
		}
		String temp;
		int startIndex = 0;
		int endIndex = -1;
		if (left != null) {
			startIndex = source.indexOf(left);
		}
		if (startIndex > -1) {
			if (right == null) {
				if (left != null) {
					temp = source.substring(startIndex + left.length());
				} else {
					temp = source;
				}
				return temp;
			} else {
				endIndex = source.indexOf(right, startIndex);
				if (endIndex > -1) {
					if (left != null) {
						temp = source.substring(startIndex + left.length(),
								endIndex);
					} else {
						temp = source.substring(0, endIndex);
					}
					return temp;
				} else {
					return null;
				}
			}
		} else {
			return null;
		}
	}

	public static String[] extractLines(String source, String left,
			String right, String mark) {
		return extractLines(source, left, right, mark, null);
	}

	/**
	 * Cuts the section out with between and splits it on CRLF, dropping blank lines. On lines that
	 * contain mark it keeps the text after mark, cut before left2 when left2 follows; lines
	 * without mark stay whole. With mark "name=" and left2 ";", the line "name=Sword;x" gives
	 * "Sword".
	 */
	public static String[] extractLines(String source, String left,
			String right, String mark, String left2) {
		Object obj = null;
		if ((obj = between(source, left, right)) == null) {
			return null;
		}
		String[] tmp = splitLines((String) obj, "\r\n");
		int index = -1;
		int index2 = -1;
		for (int i = 0; tmp != null && i < tmp.length; i++) {
			if ((index = tmp[i].indexOf(mark)) != -1) {
				if (left2 != null) {
					if ((index2 = tmp[i].indexOf(left2, index)) != -1) {
						tmp[i] = tmp[i].substring(index + mark.length(), index2);
					} else {
						tmp[i] = tmp[i].substring(index + mark.length());
					}
				} else {
					tmp[i] = tmp[i].substring(index + mark.length());
				}
			}
		}
		return tmp;
	}

	/**
	 * Casts keep the low 8 bits of each parsed int; lines that fail to parse come through as 0.
	 */
	public static byte[] extractBytes(String source, String left, String right,
			String mark) {
		byte[] dest = null;
		int[] tmp = extractInts(source, left, right, mark);
		if (tmp != null) {
			dest = new byte[tmp.length];
			for (int i = 0; i < tmp.length; i++) {
				dest[i] = (byte) tmp[i];
			}
		}
		return dest;
	}

	public static short[] extractShorts(String source, String left,
			String right, String mark) {
		short[] dest = null;
		int[] tmp = extractInts(source, left, right, mark);
		if (tmp != null) {
			dest = new short[tmp.length];
			for (int i = 0; i < tmp.length; i++) {
				dest[i] = (short) tmp[i];
			}
		}
		return dest;
	}

	/**
	 * Gives one int per non-blank line of the section: the part after mark where mark occurs,
	 * otherwise the whole line. Anything that fails to parse becomes 0, so the result always has
	 * one entry per line.
	 */
	public static int[] extractInts(String source, String left, String right,
			String mark) {
		Object obj = null;
		if ((obj = between(source, left, right)) == null) {
			return null;
		}
		String[] tmp = splitLines((String) obj, "\r\n");
		int[] dest = null;
		int index = -1;
		String s = "";
		if (tmp != null) {
			dest = new int[tmp.length];
			for (int i = 0; tmp != null && i < tmp.length; i++) {
				index = -1;
				if (mark != null) {
					index = tmp[i].indexOf(mark);
				}
				if (index != -1) {
					s = tmp[i].substring(index + mark.length());
					try {
						dest[i] = Integer.parseInt(s);
					} catch (Exception e) {
						dest[i] = 0;
					}
				} else {
					try {
						s = tmp[i];
						dest[i] = Integer.parseInt(s);
					} catch (Exception e) {
						dest[i] = 0;
					}
				}
			}
		}
		return dest;
	}

	/**
	 * Each line containing mark becomes a row of comma-separated bytes. Lines without mark leave a
	 * null row at their index, so rows stay aligned with lines. A bad number throws
	 * NumberFormatException here, unlike in extractInts.
	 */
	public static byte[][] extractByteRows(String source, String left,
			String right, String mark) {
		Object obj = null;
		if ((obj = between(source, left, right)) == null) {
			return null;
		}
		String[] tmp = splitLines((String) obj, "\r\n");
		byte[][] dest = null;
		int index = -1;
		if (tmp != null) {
			dest = new byte[tmp.length][];
			for (int i = 0; tmp != null && i < tmp.length; i++) {
				index = -1;
				if ((index = tmp[i].indexOf(mark)) != -1) {
					tmp[i] = tmp[i].substring(index + mark.length());
					dest[i] = splitToBytes(tmp[i], ",");
				}
			}
		}
		return dest;
	}

	/**
	 * Same as extractByteRows, but the rows hold shorts.
	 */
	public static short[][] extractShortRows(String source, String left,
			String right, String mark) {
		Object obj = null;
		if ((obj = between(source, left, right)) == null) {
			return null;
		}
		String[] tmp = splitLines((String) obj, "\r\n");

		short[][] dest = null;
		int index = -1;
		if (tmp != null) {
			dest = new short[tmp.length][];
			for (int i = 0; tmp != null && i < tmp.length; i++) {
				index = -1;
				if ((index = tmp[i].indexOf(mark)) != -1) {
					tmp[i] = tmp[i].substring(index + mark.length());
					dest[i] = splitToShorts(tmp[i], ",");
				}
			}
		}

		return dest;
	}

	/**
	 * Same as extractByteRows, but the rows hold strings, with empty fields dropped by splitLines.
	 */
	public static String[][] extractStringRows(String source, String left,
			String right, String mark) {
		Object obj = null;
		if ((obj = between(source, left, right)) == null) {
			return null;
		}
		String[] tmp = splitLines((String) obj, "\r\n");

		String[][] dest = null;
		int index = -1;
		if (tmp != null) {
			dest = new String[tmp.length][];
			for (int i = 0; tmp != null && i < tmp.length; i++) {
				index = -1;
				if ((index = tmp[i].indexOf(mark)) != -1) {
					tmp[i] = tmp[i].substring(index + mark.length());
					dest[i] = splitLines(tmp[i], ",");
				}
			}
		}

		return dest;
	}

	/**
	 * Reads a whole resource into a UTF-8 string, or returns null if it is missing. The name goes
	 * to Class.getResourceAsStream as given, so without a leading slash it resolves relative to
	 * this class's package, unlike in loadImage.
	 */
	public static String readResourceText(String name) {
		try {
			InputStream in = (new GameUtils()).getClass()
					.getResourceAsStream(name);
			if (in == null) {
				return null;
			}
			byte[] temp_buffer = new byte[256];
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);
			int length = 0;

			try {
				while (true) {
					// An IOException in the middle of reading ends the loop and keeps the bytes
					// read so far.
					length = in.read(temp_buffer);
					if (length == -1) {
						break;
					}
					// .cfg resources are stored with every eighth byte shifted
					if (name.toLowerCase().endsWith(".cfg")) {
						// Restarting at index 7 in every chunk hits positions 7, 15, 23 and so on
						// of the whole resource, because 256 is a multiple of 8, as long as each
						// read before the last fills the buffer.
						for (int i = 7; i < length; i += 8) {
							temp_buffer[i] += 5;
						}
					}
					buffer.write(temp_buffer, 0, length);
				}
			} catch (IOException e) {
			}
			byte[] result = buffer.toByteArray();
			try {
				in.close();
				buffer.close();
			} catch (IOException e) {
			}
			String resultStr = null;
			try {
				// If UTF-8 is unsupported, resultStr stays null and null is returned.
				resultStr = new String(result, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return resultStr;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the rest of the first CRLF line that starts with mark followed by '='. Requiring the
	 * '=' keeps mark "hp" from matching "hpmax=9"; for "hp=30\r\natk=5" and "atk" it returns "5".
	 * Returns null when either input is null or empty, or no line matches.
	 */
	public static String getValue(String cases, String mark) {
		if (cases == null || mark == null || cases.equals("")
				|| mark.equals("")) {
			return null;
		}
		String[] obj = splitLines(cases, "\r\n");
		for (int i = 0; obj != null && i < obj.length; i++) {
			if (obj[i] != null && !obj[i].equals("")) {
				if (obj[i].startsWith(mark + "=")) {
					return obj[i]
							.substring((mark + "=").length());
				}
			}
		}
		return null;
	}

	/**
	 * Returns 0 when the key is missing, because parsing null throws, or when the value is not a
	 * valid int.
	 */
	public static int getInt(String cases, String mark) {
		int dest = 0;
		try {
			dest = Integer.parseInt(getValue(cases, mark));
		} catch (Exception e) {
			return 0;
		}
		return dest;
	}

	public static short getShort(String cases, String mark) {
		short dest = 0;
		try {
			dest = Short.parseShort(getValue(cases, mark));
		} catch (Exception e) {
			return 0;
		}
		return dest;
	}

	/**
	 * The range is checked here: "200" throws inside parseByte and yields 0, rather than the -56 a
	 * cast would give.
	 */
	public static byte getByte(String cases, String mark) {
		byte dest = 0;
		try {
			dest = Byte.parseByte(getValue(cases, mark));
		} catch (Exception e) {
			return 0;
		}
		return dest;
	}

	/**
	 * Reads a comma-separated list under mark; returns null if the key is missing.
	 */
	public static short[] getShorts(String cases, String mark) {
		return splitToShorts(getValue(cases, mark),
				",");
	}

	public static byte[] getBytes(String cases, String mark) {
		return splitToBytes(getValue(cases, mark), ",");
	}

	public static String[] getStrings(String cases, String mark) {

		return splitLines(getValue(cases, mark),
				",");
	}

	public static boolean containsShort(short[] value, int cases) {
		for (int i = 0; value != null && i < value.length; i++) {
			if (value[i] == cases) {
				return true;
			}
		}
		return false;
	}

	public static boolean containsByte(byte[] value, int cases) {
		for (int i = 0; value != null && i < value.length; i++) {
			if (value[i] == cases) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any element is at least pointer. Bytes compare as signed, so a stored 200 reads as
	 * -56.
	 */
	public static boolean hasByteAtLeast(byte[] value, int pointer) {
		for (int i = 0; value != null && i < value.length; i++) {
			int lvl = value[i];
			if (lvl >= pointer) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws four border copies offset one pixel diagonally, then the fill on top; the Graphics
	 * color is left set to inner.
	 */
	public static void drawOutlinedString(Graphics g, String s, int x, int y,
			int border, int inner, int anchor) {
		g.setColor(border);
		g.drawString(s, x - 1, y - 1, anchor);
		g.drawString(s, x - 1, y + 1, anchor);
		g.drawString(s, x + 1, y - 1, anchor);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(inner);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * A null type never matches, and a null types array gives false.
	 */
	public static boolean containsString(String[] types, String type) {
		for (int i = 0; types != null && i < types.length; i++) {
			if (types[i].equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws lines at 6 + offsetX, then advances the marquee. While the text's right end lies past
	 * GameData.stepCounter, it waits 10 calls and then moves 1 pixel left per call. Once the end
	 * reaches that limit the counter restarts, and after 10 more calls offsetX snaps back to 0 and
	 * the cycle repeats. Mode 0 anchors y to the top of the text; any other mode anchors it to the
	 * bottom.
	 */
	public static void drawScrollingText(Graphics g, String lines, int y,
			int mode) {
		if (mode == 0) {
			g.drawString(lines, 6 + offsetX, y,
					Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString(lines, 6 + offsetX, y, Graphics.BOTTOM
					| Graphics.LEFT);
		}
		
			if (6 + offsetX + font.stringWidth(lines) > GameData.stepCounter) {
				if (offsetCounter < 10) {
					offsetCounter++;
				} else {
					offsetX--;
					// Reaching the limit restarts the pause, so the end of the text stays in view
					// for 10 calls.
					if (6 + offsetX + font.stringWidth(lines) <= GameData.stepCounter) {
						offsetCounter = 0;
					}
				}
			} else {
				if (offsetCounter < 10) {
					offsetCounter++;
				} else {
					// Text that fits keeps its offsetX; only a scrolled line is snapped back to 0.
					if (offsetX < 0) {
						offsetX = 0;
						offsetCounter = 0;
					}
				}
			}

	}
}
