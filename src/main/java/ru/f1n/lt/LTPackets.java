/*
 * Static helpers that each rebuild the 16-bit header from the first two bytes of the buffer and
 * mask out one field. The buffer must hold at least two bytes.
 */
package ru.f1n.lt;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Readers of the two-byte packet header, low byte first: bits 0-4 are the car id (0 for a system
 * packet), bits 5-8 the packet type and bits 9-15 the header data. A short packet's data holds its
 * length in the top four bits (15 meaning none, read as -1) and a value in the low three bits; a
 * long packet's data is its length; a special packet's data is its value, with no payload.
 */
class LTPackets {
	private static int header(ByteArrayBuffer buf) {
		// Example: bytes 0x25 then 0x30 give header 0x3025, which reads as car 5, type 1, long
		// length 24, short length 3 and short data 0.
		return (buf.byteAt(0) & 0xFF) | (buf.byteAt(1) & 0xFF) << 8;
	}

	static int getPacketType(ByteArrayBuffer buf) {
		return header(buf) >> 5 & 0x0F;
	}

	static int getCarPacket(ByteArrayBuffer buf) {
		return header(buf) & 0x1F;
	}

	static int getShortPacketLength(ByteArrayBuffer buf) {
		int length = header(buf) >> 12 & 0x0F;
		return length == 0x0F ? -1 : length;
	}

	static int getShortPacketData(ByteArrayBuffer buf) {
		return header(buf) >> 9 & 0x07;
	}

	static int getLongPacketLength(ByteArrayBuffer buf) {
		return header(buf) >> 9 & 0x7F;
	}

	static int getLongPacketData(ByteArrayBuffer buf) {
		return 0;
	}

	static int getSpecialPacketLength(ByteArrayBuffer buf) {
		return 0;
	}

	static int getSpecialPacketData(ByteArrayBuffer buf) {
		return header(buf) >> 9 & 0x7F;
	}
}
