/*
 * Mutable record with package-visible fields that the timing code fills from a header and its
 * payload.
 */
package ru.f1n.lt;

/**
 * One packet of the live timing feed: the header's type, car id, payload length and data, the
 * payload itself, and whether the protocol encrypts it.
 */
class Packet {
	int type, carID, length, data;
	byte[] longData;
	boolean encrypted;

	Packet() {
	}

	/**
	 * A copy with its own payload, so the original can be reused and wiped.
	 */
	Packet(Packet packet) {
		type = packet.type;
		carID = packet.carID;
		length = packet.length;
		data = packet.data;
		// Cloning the array keeps the copy's payload intact when the original's bytes are later
		// overwritten. A null payload stays null.
		longData = packet.longData != null ? packet.longData.clone() : null;
		encrypted = packet.encrypted;
	}
}
