/*
 * Hashes a string or byte array with MD5 and renders the 16-byte digest as 32 lowercase hex
 * characters, returning an empty string if hashing fails.
 */
package com.tormevex.video.utils;

import java.security.MessageDigest;

public class MD5 {

	public static String getMD5(String content) {
		// Uses the platform default charset.
		return getMD5(content.getBytes());
	}

	public static String getMD5(byte[] source) {
		String s = null;
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(source);
			byte tmp[] = md.digest();
			char str[] = new char[16 * 2];

			int k = 0;
			for (int i = 0; i < 16; i++) {

				byte byte0 = tmp[i];
				// For byte 0xA5, sign extension gives 0xFFFFFFA5; >>> 4 and then & 0xf yield 0xA,
				// and the low nibble is 5, so the pair is "a5".
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			s = new String(str);
		} catch (Exception e) {
			e.printStackTrace();
			s = "";
		}
		return s;
	}
}
