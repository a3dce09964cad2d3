/*
 * Hashes a string's UTF-8 bytes with MD5 and writes the 16-byte digest as 32 lowercase hex
 * characters.
 */
package com.gallazo.bbt.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/** 字符串的 MD5，32 位小写十六进制 */
	public static String md5ForString(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				// Writes the high nibble, then the low one. The masks remove sign extension, so
				// the byte -1 (0xff) becomes ff rather than a negative digit.
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
