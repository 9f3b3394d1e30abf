package com.github.dormevel.common;

/**
 * Backslash escapes of the command language.
 */
public class MyEscaper {

	/**
	 * \n \r \t give those characters; \\ \" \' \; give the character; a backslash before anything
	 * else stays.
	 */
	public static String unescape(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder unescaped = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != '\\' || i + 1 >= text.length()) {
				unescaped.append(c);
				continue;
			}
			char next = text.charAt(i + 1);
			if ("nrt\\\"';".indexOf(next) < 0) {
				unescaped.append(c);
				continue;
			}
			unescaped.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next == 't' ? '\t' : next);
			i++;
		}
		return unescaped.toString();
	}
}
