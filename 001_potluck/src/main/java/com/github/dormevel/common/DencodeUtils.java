/*
 * Encoding XORs the text's UTF-8 bytes with the key's bytes and then Base64-encodes them. Decoding
 * reverses both steps, because a second XOR with the same key restores each byte.
 */
package com.github.dormevel.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Keyed, reversible encoding: the UTF-8 bytes XOR the key's bytes, cycled, then Base64.
 */
public class DencodeUtils {

	public static String base64encode(String text, String key) {
		return Base64.getEncoder().encodeToString(xor(text.getBytes(StandardCharsets.UTF_8), key));
	}

	public static String base64decode(String text, String key) {
		return new String(xor(Base64.getDecoder().decode(text), key), StandardCharsets.UTF_8);
	}

	private static byte[] xor(byte[] bytes, String key) {
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
		byte[] result = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// The index wraps around the key: with 3 key bytes, byte 3 reuses key byte 0. An empty
			// key throws ArithmeticException on non-empty input.
			result[i] = (byte) (bytes[i] ^ keyBytes[i % keyBytes.length]);
		}
		return result;
	}
}
