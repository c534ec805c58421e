/*
 * Turns raw pad packets into callback events: battery, button and barcode events from event
 * packets, pen-path points from live streaming packets, and pen-path points from compressed
 * recorded files. Live and recorded parsing share per-instance stroke state (last point, last
 * phase, newStroke flag), so a stroke's END can be reported with the coordinates of its last drawn
 * point. Each point's timestamp is advanced by a fixed step per sample. Recorded data is
 * decompressed first, then dispatched on the file version to one of two 8-byte chunk formats.
 */
package com.renreria.smartpad.utils;

import com.renreria.smartpad.callbacks.SmartPadEventsCallback;
import com.renreria.smartpad.callbacks.SmartPadRealTimeCallback;
import com.renreria.smartpad.callbacks.SmartPadSyncCallback;
import com.renreria.smartpad.commons.Protocol;
import com.renreria.smartpad.enums.PathPointPhase;
import com.renreria.smartpad.enums.PenType;

import java.util.LinkedList;

public class SmartPadDataParser {

	/**
	 * Bits of the info byte in a 0xFA descriptor chunk: 0x40 flags a new layer, the low six bits
	 * give the pen type, and the top bit says 8 extra bytes follow.
	 */
	private static final byte NEW_LAYER_MASK = 0x40;

	private static final byte PEN_TYPE_MASK = 0x3F;
	private static final byte PEN_ID_MASK = -128;
	private static final boolean DEBUG = false;
	private long realTimePointTimestamp;
	/**
	 * The last point starts at the CHUNK_END sentinel, so isChunkEnd(lastX, lastY, lastPressure)
	 * holds before any point and no previous point is reported.
	 */
	private int lastX = CHUNK_END;
	private int lastY = CHUNK_END;
	private int lastPressure = CHUNK_END;
	private static final int TIMESTAMP = ByteUtils.bytesToUShortLE(new byte[] { (byte) 0xFF, (byte) 0xEE }, 0);
	private static final int LOST_POINT = ByteUtils.bytesToUShortLE(new byte[] { (byte) 0xDD, (byte) 0xDD }, 0);
	private static final int CHUNK_SIZE = 8;
	private static final int DATA_TYPE_SIZE = 2;
	private static final int DATA_OFFSET = 2;
	private static final int REAL_TIME_POINT_DATA_SIZE = 6;
	private static final int RECORDED_POINT_DATA_SIZE = 8;
	/**
	 * A point whose x, y and pressure all equal this all-0xFF 16-bit value is treated as a
	 * stroke-end or no-point marker.
	 */
	private static final int CHUNK_END = ByteUtils.bytesToUShortLE(new byte[] { (byte) 0xFF, (byte) 0xFF }, 0);
	private static final int CONTROL = ByteUtils.bytesToUShortLE(new byte[] { (byte) 0xFF, (byte) 0xFF }, 0);
	private boolean newStroke = true;
    private long fileTimestamp;
	private long fileTransferPointTimestamp;
	private PathPointPhase lastPhase = PathPointPhase.NONE;
	/**
	 * Holds 18-byte barcode fragments until a packet of another length closes the barcode.
	 */
	LinkedList<byte[]> barcodeDataPackets = new LinkedList<byte[]>();
	private boolean isHoverEnabled = false;
    DataReader dataReader = new DataReader();
	/**
	 * Step added to the point timestamp for each reported sample; lost-point tick counts are
	 * multiplied by it.
	 */
	private static final int POINT_REPORT_RATE = 5;

	public void enableHover(boolean isHoverEnabled) {
		this.isHoverEnabled = isHoverEnabled;
	}

	/**
	 * Always returns true, and packets with unrecognised tags are ignored. For barcodes, suppose
	 * two fragments are held and the final length is 5: the result has 5 + 36 = 41 bytes, with the
	 * fragments at 0 and 18 and the final data at 36.
	 */
	public boolean parseEventData(SmartPadEventsCallback callback, byte[] data) {
		if (ResponseParser.getResponseTag(data) == (byte) 0xF1 &&
				ResponseParser.getResponseLength(data) == 2 /*expecting battery level and charging status*/) {
				int batteryLevel = ByteUtils.bytesToUINT8(data, 2);
				boolean charging = data[3] == 0x01;
				if (callback != null) {
					callback.onBatteryStateEventReceived(batteryLevel, charging);
				}
		} else if(ByteUtils.arrayStartsWith(Protocol.RESPONSE_BUTTON_PRESSED, data)) {
			if (callback != null) {
				callback.onButtonPressedEventReceived();
			}
		} else if(ByteUtils.arrayStartsWith((byte) 0x22, data)) {
			byte length = ResponseParser.getResponseLength(data);
			byte[] responseData = ResponseParser.getResponseData(data);
			// A negative length, or missing or short data, discards every collected fragment so a
			// broken barcode is not joined to the next one.
			if (length < 0 || responseData == null || responseData.length < length) {
				barcodeDataPackets.clear();
			} else if (length == 18) {
				barcodeDataPackets.add(responseData);
			} else {
				byte[] barcode = new byte[length + 18 * barcodeDataPackets.size()];
				for (int i = 0; i < barcodeDataPackets.size(); i++) {
					System.arraycopy(barcodeDataPackets.get(i), 0, barcode, i * 18, 18);
				}
				System.arraycopy(responseData, 0, barcode, 18 * barcodeDataPackets.size(), length);

				if (callback != null) {
					callback.onBarcodeScanRecord(barcode);
				}
				barcodeDataPackets.clear();
			}
		}
		return true;
	}

	public boolean parseRealTimeData(SmartPadRealTimeCallback callback, byte[] data, int realTimeLength, int payloadOffset, long startTimestamp) {
		byte[] extra;
		int offset = DATA_OFFSET;
		if(ByteUtils.arrayStartsWith(Protocol.RESPONSE_REAL_TIME_SART_PACKET_RECEIVED, data)) { //received point descriptor
			// payloadOffset selects the descriptor layout. With 3 or more, a 48-bit time is read
			// from byte 2, the pen from byte 8 and 8 extra bytes from byte 9. With 2, a tick count
			// is used: 100 ticks give startTimestamp + 500. With less than 2, nothing is done.
			if (payloadOffset >= 3)
			{
				realTimePointTimestamp = ByteUtils.uxTimestamp48ToDateInMilis(data,2);
				byte pen = data[8];
				extra = new byte[8];

				PenType penType = PenType.getValue(pen);

				System.arraycopy(data, 9, extra, 0, 8);
				if (callback != null) {
					callback.onPathDescriptor(realTimePointTimestamp, penType, extra);
				}
			}
			else if (payloadOffset == 2)
			{
				realTimePointTimestamp = ByteUtils.bytesToUShortLE(data, 4) * POINT_REPORT_RATE + startTimestamp;
				if (callback != null) {
					callback.onPathDescriptor(realTimePointTimestamp, PenType.UNKNOWN_PEN, null);
				}
			}
		}
		else if(ByteUtils.arrayStartsWith(Protocol.RESPONSE_REAL_TIME_POINT_LOST, data)) //handle lost points
		{
			// Lost points only move the clock forward; no points are reported.
			int lostPointCount = ByteUtils.bytesToUShortLE(data, 2);
			realTimePointTimestamp += lostPointCount * POINT_REPORT_RATE;
		}
		else if (ByteUtils.arrayStartsWith(new byte[] { (byte) 0xA1 }, data))
		{
			// Each slot is 6 bytes holding little-endian x, y and pressure, and any remainder is
			// ignored: a realTimeLength of 20 gives 3 slots.
			int pointCount = realTimeLength / REAL_TIME_POINT_DATA_SIZE;

			for(int parsedPoints = 0; parsedPoints < pointCount; ++parsedPoints)
			{
				if (isStrokeDescriptor(data,offset)) //check for descriptor in stream
				{
					// move to next point data
					offset += REAL_TIME_POINT_DATA_SIZE;
				}
				else
				{
					int x = ByteUtils.bytesToUShortLE(data, offset);
					int y = ByteUtils.bytesToUShortLE(data, offset + DATA_TYPE_SIZE);
					int pressure = ByteUtils.bytesToUShortLE(data, offset + DATA_TYPE_SIZE * 2);
					offset += REAL_TIME_POINT_DATA_SIZE;

					// Both x and y equal to LOST_POINT mark a gap, and the third field holds the
					// number of missed ticks.
					if (x == LOST_POINT && y == LOST_POINT) //is point lost marker
					{
						int tick = pressure;
						realTimePointTimestamp += (POINT_REPORT_RATE * tick);
					}
					else //regular point
					{
						realTimePointTimestamp += POINT_REPORT_RATE;

						PathPointPhase phase = getPhase(x, y, pressure); //get point phase
						// A hover directly after a move closes the stroke as END.
						if (lastPhase == PathPointPhase.MOVE && phase == PathPointPhase.HOVER) {
							phase = PathPointPhase.END;
							lastPhase = phase;
						}
						// END carries the last drawn point's coordinates, not the sentinel or
						// hover values.
						if (phase == PathPointPhase.END) {
							x = lastX;
							y = lastY;
							pressure = lastPressure;
						}

						// NONE points, such as a sentinel arriving between strokes, are not
						// reported and leave the last point unchanged. After END or HOVER, the
						// next pressured point becomes BEGIN.
						if (phase != PathPointPhase.NONE) {
							newStroke = (phase == PathPointPhase.END || phase == PathPointPhase.HOVER);

							// Hover points are delivered only when hover is enabled, but they
							// still update the stroke state.
							if(phase != PathPointPhase.HOVER || isHoverEnabled == true) {
								if (callback != null) {
									callback.onPathPoint(x, y, pressure, phase, realTimePointTimestamp);
								}
							}
							lastX = x;
							lastY = y;
							lastPressure = pressure;
						}
						lastPhase = phase;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Parse file data
	 *
	 * @param callback The callback in which the file data parsed callbacks will be received
	 * @param data The raw file data to be parsed
	 * @param fileTimestamp The base timestamp of the file
	 * @return Indication if all raw data was parsed
	 */
    public boolean parseRecordedData(SmartPadSyncCallback callback, byte[] data, long fileTimestamp) throws Exception
    {
        this.fileTimestamp = fileTimestamp;
		SmartPadDecompressor decomp = new SmartPadDecompressor(data);
		int bytesDecompressed = decomp.decompressData();
		// -1 signals a decompression failure, and false is returned without parsing.
		if (bytesDecompressed == -1)
		{
			// error
			return false;
		}
		byte[] decompressedData = decomp.getDecompressData();
		int version = decomp.getFileVersion();
		decomp.release();

		// An unknown version returns false without parsing anything.
		switch (version)
		{
			case 1952594018:
				return parseRecordedData_010202(callback, decompressedData, bytesDecompressed);

			case 1701413479:
				return parseRecordedData_020102(callback, decompressedData, bytesDecompressed);

			default:
				return false;
		}
	}

	/**
	 * Each 8-byte chunk holds a 0xFF control byte and a type: 0xDD is lost points, 0xFF is a
	 * point, 0xEE is a timestamp. Points are reported one chunk late: each point chunk reports the
	 * previous chunk's point and phase at the current timestamp, which lets a sentinel or
	 * zero-pressure chunk report END with the last coordinates.
	 */
	private boolean parseRecordedData_010202(SmartPadSyncCallback callback, byte[] data, int length) throws Exception
    {
		newStroke = true;
		// The length must fit in the array and be a multiple of 8, otherwise
		// IllegalArgumentException is thrown.
		if (data.length < length || length % CHUNK_SIZE != 0)
        {
			throw new IllegalArgumentException("Unexpected data length!!");
		}
		dataReader.setData(data);
		int chunks = length / CHUNK_SIZE;
		int x = CHUNK_END;
		int y = CHUNK_END;
		int pressure = CHUNK_END;
		PathPointPhase phase = PathPointPhase.NONE;
		while (chunks > 0)
        {
            byte control = dataReader.readByte();
			if (control != (byte)0xFF)
            {
				throw new Exception ("Invalid file format");
			}
            byte type = dataReader.readByte();
			if (type == (byte)0xDD) {
                int tick = dataReader.readLostPoints();
				fileTransferPointTimestamp += (POINT_REPORT_RATE * tick);
			} else if (type == (byte)0xFF) {
                x = dataReader.readUShort();
                y = dataReader.readUShort();
                pressure = dataReader.readUShort();
				fileTransferPointTimestamp += POINT_REPORT_RATE;

				if ((isChunkEnd(x, y, pressure) || pressure == 0) && !newStroke)
                {
					lastPhase = PathPointPhase.END;
					newStroke = true;
					if (callback != null)
                    {
						callback.onPathPoint(lastX, lastY, lastPressure, lastPhase, fileTransferPointTimestamp);
					}
				} else {
					phase = newStroke
							? PathPointPhase.BEGIN
							: PathPointPhase.MOVE;

					// The previous chunk was no drawing point, so there is nothing to report.
					if (isChunkEnd(lastX, lastY, lastPressure) || lastPhase == PathPointPhase.HOVER || lastPhase == PathPointPhase.NONE || lastPhase == PathPointPhase.END)
					{
						// this is not drawing point, just skip it
					} else if (callback != null)
                    {
						callback.onPathPoint(lastX, lastY, lastPressure, lastPhase, fileTransferPointTimestamp);
					}
					newStroke = false;
				}
			} else if (type == (byte)0xEE) {
				// The 2 skipped bytes, then a 32-bit unsigned offset added to the file's base
				// time, fill the rest of the 8-byte chunk.
				dataReader.skipBytes(2);
                long timestamp = dataReader.readUInt();
                fileTransferPointTimestamp = fileTimestamp + timestamp;
				if (callback != null)
                {
					callback.onPathDescriptor(fileTransferPointTimestamp, PenType.UNKNOWN_PEN, null, false);
				}
			}
			// Lost-point chunks skip this update, so the delayed report continues across the gap.
			if (type != (byte)0xDD) {
				lastX = x;
				lastY = y;
				lastPressure = pressure;
				lastPhase = phase;
			}
			chunks--;
		}
		return true;
	}

	/**
	 * In this format the first byte selects the chunk: 0xFF 0xFF is a point, 0xFA is a descriptor,
	 * 0xDD 0xDD is lost points, and anything else throws. Zero pressure or a sentinel always
	 * records END, and END is reported only if a stroke was open.
	 */
	private boolean parseRecordedData_020102(SmartPadSyncCallback callback, byte[] data, int length) throws Exception {
		newStroke = true;
		byte[] extra = null;
		boolean newLayer;
		if (data.length < length || length % CHUNK_SIZE != 0) {
			throw new IllegalArgumentException("Unexpected data length!!");
		}
		dataReader.setData(data);
		int chunks = length / CHUNK_SIZE;
		PathPointPhase phase = PathPointPhase.NONE;
		while (chunks > 0) {
			byte type = dataReader.readByte();
			if (type == (byte) 0xFF) //received control packet
			{
				byte controlType = dataReader.readByte();
				if (controlType == (byte) 0xFF) {
					int x = dataReader.readUShort();
					int y = dataReader.readUShort();
					int pressure = dataReader.readUShort();
					fileTransferPointTimestamp += POINT_REPORT_RATE;

					if (isChunkEnd(x, y, pressure) || pressure == 0) {
						lastPhase = PathPointPhase.END;
						phase = PathPointPhase.END;
						if (!newStroke && callback != null) {
							callback.onPathPoint(lastX, lastY, lastPressure, lastPhase, fileTransferPointTimestamp);
						}
						newStroke = true;
					} else {
						phase = newStroke
								? PathPointPhase.BEGIN
								: PathPointPhase.MOVE;
						if (isChunkEnd(lastX, lastY, lastPressure) || lastPhase == PathPointPhase.HOVER || lastPhase == PathPointPhase.NONE || lastPhase == PathPointPhase.END) {
							// this is not drawing point, just skip it
						} else if (callback != null) {
							callback.onPathPoint(lastX, lastY, lastPressure, lastPhase, fileTransferPointTimestamp);
						}
						newStroke = false;
					}
					lastX = x;
					lastY = y;
					lastPressure = pressure;

					lastPhase = phase;
				} else {
					throw new Exception("Invalid file format " + Logger.bytesToHex(new byte[] { controlType }));
				}
			} else if (type == (byte) 0xFA) {
				byte info = dataReader.readByte();
				// A descriptor resets the clock to an absolute time instead of offsetting from the
				// file's base time.
				fileTransferPointTimestamp = dataReader.readDateTimeUxTimestamp();

				newLayer = false;
				PenType penType;
				extra = null;

				if ((info & PEN_ID_MASK) != 0) {
					extra = dataReader.readBytes(8);
					// The 8 extra bytes take a whole extra chunk, so the count is decremented once
					// more; a descriptor with a pen ID spans 16 bytes.
					chunks--;
				}

				if ((info & NEW_LAYER_MASK) != 0) {
					newLayer = true;
				}
				newStroke = true;
				// A stroke still open when a new descriptor arrives is closed with END at its last
				// point.
				if (!isChunkEnd(lastX, lastY, lastPressure)) {
					if (lastPhase == PathPointPhase.NONE || lastPhase == PathPointPhase.END) {
						// skip this point
					}
					else if (callback != null) {
						callback.onPathPoint(lastX, lastY, lastPressure, PathPointPhase.END, fileTransferPointTimestamp);
					}
				}
				lastPhase = PathPointPhase.END;
				penType = PenType.getValue(info & PEN_TYPE_MASK);
				if (callback != null) {
					callback.onPathDescriptor(fileTransferPointTimestamp, penType, extra, newLayer);
				}
			} else if (type == (byte) 0xDD) {
				byte dd = dataReader.readByte();
				if (dd == (byte) 0xDD) {
					int tick = dataReader.readLostPoints();
					fileTransferPointTimestamp += (POINT_REPORT_RATE * tick);
				} else {
					throw new Exception("Invalid file format");
				}
			} else {
				throw new Exception("Invalid file format");
			}
			chunks--;
		}
		return true;
	}

	/**
	 * Reset the parser state.
	 */
	public void reset() {
		// Only stroke state is reset; timestamps, the hover flag and barcode fragments keep their
		// values.
		lastX = CHUNK_END;
		lastY = CHUNK_END;
		lastPressure = CHUNK_END;
		lastPhase = PathPointPhase.NONE;
		newStroke = true;
	}

	private boolean isStrokeDescriptor(byte[] raw, int offset) {
		// A slot whose first 16 bits equal TIMESTAMP is an embedded stroke descriptor, not a
		// point.
		return ByteUtils.bytesToUShortLE(raw, offset) == TIMESTAMP;
	}

	private boolean isChunkEnd(int x, int y, int pressure) {
		return x == CHUNK_END && y == CHUNK_END && pressure == CHUNK_END;
	}

	private PathPointPhase getPhase(int x, int y, int pressure) {
		// Zero pressure always means HOVER. A sentinel while a stroke is open means END, and a
		// pressured point starts (BEGIN) or continues (MOVE) a stroke depending on newStroke. A
		// sentinel between strokes gives NONE.
		boolean hover = isChunkEnd(x, y, pressure);
		if (pressure == 0) {
			return PathPointPhase.HOVER;
		} else if (hover && !newStroke) {
			return PathPointPhase.END;
		} else if (!hover && newStroke) {
			return PathPointPhase.BEGIN;
		} else if (!hover && !newStroke) {
			return PathPointPhase.MOVE;
		}
		return PathPointPhase.NONE;
	}
}
