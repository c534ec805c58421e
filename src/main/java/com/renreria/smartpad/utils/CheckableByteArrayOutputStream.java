/*
 * Wraps a Checksum supplied by the caller, such as a CRC32, and updates it inside each write, so
 * the checksum covers every byte written through either overload.
 */
package com.renreria.smartpad.utils;

import java.io.ByteArrayOutputStream;
import java.util.zip.Checksum;

/**
 * Collects bytes and keeps a checksum of everything written.
 */
public class CheckableByteArrayOutputStream extends ByteArrayOutputStream {

	private final Checksum checksum;

	public CheckableByteArrayOutputStream(int size, Checksum checksum) {
		super(size);
		this.checksum = checksum;
	}

	/**
	 * The int is passed on unchanged; Checksum.update uses only its low eight bits, which are the
	 * byte the buffer stored.
	 */
	@Override
	public synchronized void write(int b) {
		super.write(b);
		checksum.update(b);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) {
		super.write(b, off, len);
		checksum.update(b, off, len);
	}

	public long calculateChecksum() {
		return checksum.getValue();
	}
}
