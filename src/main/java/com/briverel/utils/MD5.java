/*
 * Writes the 16-byte digest as two hex digits per byte.
 */
package com.briverel.utils;

import java.security.MessageDigest;

/**
 * MD5 摘要。
 */
public class MD5 {
	/** 字符串（UTF-8）的 MD5，32 位小写十六进制；出错时返回 null */
	public static String stringMd5(String input) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff makes a negative byte such as -1 print as ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
