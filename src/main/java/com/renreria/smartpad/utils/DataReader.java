package com.renreria.smartpad.utils;

import java.util.Arrays;

/**
 * Sequential reader over decompressed file data.
 */
public class DataReader {

	private byte[] data;
	private int position;

	public void setData(byte[] data) {
		this.data = data;
		position = 0;
	}

	public byte readByte() {
		return data[position++];
	}

	public byte[] readBytes(int count) {
		position += count;
		return Arrays.copyOfRange(data, position - count, position);
	}

	public void skipBytes(int count) {
		position += count;
	}

	public int readUShort() {
		position += 2;
		return ByteUtils.bytesToUShortLE(data, position - 2);
	}

	public long readUInt() {
		return readUShort() | (long) readUShort() << 16;
	}

	/**
	 * Rest of a lost-points chunk: the two marker words, then the number of points lost.
	 */
	public int readLostPoints() {
		skipBytes(4);
		return readUShort();
	}

	public long readDateTimeUxTimestamp() {
		position += 6;
		return ByteUtils.uxTimestamp48ToDateInMilis(data, position - 6);
	}
}
