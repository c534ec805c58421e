package com.renreria.smartpad.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Unpacks a file as stored on the pad: the file version (4 bytes), the unpacked size (4 bytes),
 * both little-endian, then the deflated data.
 */
public class SmartPadDecompressor {

	private byte[] data;
	private byte[] decompressedData;
	private int fileVersion;

	public SmartPadDecompressor(byte[] data) {
		this.data = data;
	}

	/**
	 * Returns the number of bytes unpacked, or -1 when the file is damaged.
	 */
	public int decompressData() {
		if (data == null || data.length < 8) {
			return -1;
		}
		ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		fileVersion = header.getInt();
		int size = header.getInt();
		if (size < 0) {
			return -1;
		}
		Inflater inflater = new Inflater();
		inflater.setInput(data, 8, data.length - 8);
		try {
			decompressedData = new byte[size];
			int count = inflater.inflate(decompressedData);
			return inflater.finished() && count == size ? count : -1;
		} catch (DataFormatException e) {
			return -1;
		} catch (OutOfMemoryError e) {
			return -1;
		} finally {
			inflater.end();
		}
	}

	public byte[] getDecompressData() {
		return decompressedData;
	}

	public int getFileVersion() {
		return fileVersion;
	}

	public void release() {
		data = null;
		decompressedData = null;
	}
}
