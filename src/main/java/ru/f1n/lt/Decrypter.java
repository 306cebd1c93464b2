/*
 * XORs buffers in place with a keyed shift-register stream whose state persists between calls
 * until reset or rekeyed.
 */
package ru.f1n.lt;

class Decrypter {
	private final int seed = 0x55555555;
	private int mask = seed;
	private int key = -1;
	
	public void setKey(int key) {
		mask = seed;
		this.key = key;
	}
	public int getKey() {
		return key;
	}
	
	public void resetDecryption() {
		mask = seed;
	}
	
	public byte[] decrypt(byte[] buf) {
		for (int n=0; n<buf.length; n++) {
			// The key is folded in only when the bit shifted out was one.
			mask = (mask >> 1 & 0x7fffffff) ^ ((mask&1) == 1? key: 0);
	        buf[n] ^= (mask & 0xff);
		}
		return buf;
	}
}
