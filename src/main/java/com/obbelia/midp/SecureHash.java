/*
 * Computes MD5 in plain integer code and passes the 16-byte digest to Utils.asHex for the string
 * form. The message is padded to whole 64-byte blocks, each block is mixed into a four-word state
 * in 64 steps, and the state is written out byte by byte.
 */
package com.obbelia.midp;

import com.renvinor.fpay.utils.MD5;
import com.renvinor.fpay.utils.Utils;

/**
 * MD5 (RFC 1321) written out, as CLDC has no message digest.
 */
final class SecureHash implements MD5 {
	private static final int[] SHIFTS = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
	private static final int[] SINES = new int[64];

	static {
		for (int i = 0; i < 64; i++) {
			// Integer part of |sin(i+1)| times 2^32. The long cast keeps it exact, and the int
			// cast keeps its low 32 bits as a signed value.
			SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
		}
	}

	/**
	 * The lower-case hex MD5 of the string's bytes.
	 */
	public String generateMd5Hash(String source) {
		return Utils.asHex(digest(source.getBytes()));
	}

	static byte[] digest(byte[] message) {
		// Room for the 0x80 byte and an 8-byte length after the message: 55 bytes fit in 1 block,
		// while 56 bytes need 2.
		int blocks = (message.length + 8) / 64 + 1;
		byte[] padded = new byte[blocks * 64];
		System.arraycopy(message, 0, padded, 0, message.length);
		padded[message.length] = (byte) 0x80;
		long bits = (long) message.length * 8;
		for (int i = 0; i < 8; i++) {
			// The bit length goes low byte first into the last 8 bytes.
			padded[padded.length - 8 + i] = (byte) (bits >>> (8 * i));
		}

		int[] state = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
		int[] words = new int[16];
		for (int block = 0; block < blocks; block++) {
			for (int i = 0; i < 16; i++) {
				int at = block * 64 + i * 4;
				words[i] = (padded[at] & 0xff) | (padded[at + 1] & 0xff) << 8
						| (padded[at + 2] & 0xff) << 16 | (padded[at + 3] & 0xff) << 24;
			}
			int a = state[0], b = state[1], c = state[2], d = state[3];
			for (int i = 0; i < 64; i++) {
				int f, g;
				if (i < 16) {
					f = (b & c) | (~b & d);
					g = i;
				} else if (i < 32) {
					f = (d & b) | (~d & c);
					g = (5 * i + 1) % 16;
				} else if (i < 48) {
					f = b ^ c ^ d;
					g = (3 * i + 5) % 16;
				} else {
					f = c ^ (b | ~d);
					g = (7 * i) % 16;
				}
				int sum = a + f + SINES[i] + words[g];
				// Step 17, for example, takes SHIFTS[4 + 1] = 9.
				int s = SHIFTS[(i / 16) * 4 + i % 4];
				a = d;
				d = c;
				c = b;
				b = b + (sum << s | sum >>> (32 - s));
			}
			state[0] += a;
			state[1] += b;
			state[2] += c;
			state[3] += d;
		}

		byte[] hash = new byte[16];
		for (int i = 0; i < 16; i++) {
			// Each state word is written low byte first.
			hash[i] = (byte) (state[i / 4] >>> (8 * (i % 4)));
		}
		return hash;
	}
}
