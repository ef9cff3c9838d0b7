package com.briverel.utils;

import android.util.Base64;

/**
 * Base64 编解码，约定与 android.util.Base64 相同（flags 同其常量）。
 */
public class MyBase64 {
	public static byte[] encode(byte[] input, int flags) {
		return Base64.encode(input, flags);
	}

	public static byte[] decode(String str, int flags) {
		return Base64.decode(str, flags);
	}
}
