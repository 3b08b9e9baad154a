/*
 * Hashes bytes with MessageDigest MD5 and writes each of the 16 digest bytes as two hex digits, 32
 * characters in all.
 */
package com.dalrotia.mp.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/** The MD5 of the bytes in lower-case hex. */
	public static String getMD5(byte[] source) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(source);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask turns a byte such as -1 into 255, written as ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
