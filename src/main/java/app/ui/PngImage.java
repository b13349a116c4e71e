/*
 * Holds a resource's raw bytes with a read cursor and rebuilds a loadable image from them. The
 * path constructor reads the whole resource into data, decodePng restores it in place and prepends
 * the 16 fixed bytes of PNG_HEADER, and reset releases the buffer. size tracks the valid length,
 * and position marks the next byte that readByte or readShort returns.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class PngImage  {

	public byte[] data;
	public int size;

	public int position;

	private static final byte[] PNG_HEADER = { (byte) 0x89, 0x50, 0x4e, 0x47,
			0x0d, 0x0a, 0x1a, 0x0a, 0x00, 0x00, 0x00, 0x0d, 0x49, 0x48, 0x44,
			0x52 };

	public PngImage() {
		position = 0;
		size = 0;
	}

	public PngImage(String name) {
		InputStream in = null;
		try {
			if (!name.startsWith("/")) {
				name = "/" + name;
			}
			in = getClass().getResourceAsStream(name);

			ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);
			byte[] temp_buffer = new byte[256];

			while ((size = in.read(temp_buffer)) != -1) {
				buffer.write(temp_buffer, 0, size);
			}

			data = buffer.toByteArray();
			in.close();
			buffer.close();
			size = data.length;
			position = 0;
		} catch (Exception e) {
		}
	}

	public final void reset() {
		data = null;
		size = 0;
		position = 0;
	}

	public final byte readByte() {
		return data[position++];
	}

	/**
	 * Reads two bytes big-endian, so 0x12 followed by 0x34 gives 0x1234.
	 */
	public final short readShort() {
		int i1 = data[position++] & 0xff;
		return (short) ((i1 << 8) + (data[position++] & 0xff));
	}

	// Undoes the shift of every eighth byte and puts back the stripped
	// PNG signature and IHDR chunk start
	public final byte[] decodePng() {
		// Call this once per load, because a second call would shift the bytes again.
		size = data.length;
		position = 0;
		for (int i = 7; i < size; i += 8) {
			data[i] += 5;
		}
		size = 16 + data.length;
		byte[] newData = new byte[size];
		for (int i = 16; i < size; i++) {
			newData[i] = readByte();
		}
		for (int i = 0; i < 16; i++) {
			newData[i] = PNG_HEADER[i];
		}
		data = null;
		data = newData;
		return data;
	}

}
