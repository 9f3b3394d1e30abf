package com.github.dormevel.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class StringTools {

	/**
	 * 0 for a blank, bad or negative number.
	 */
	public static int parsePositiveInteger(String text) {
		try {
			return Math.max(0, Integer.parseInt(text.trim()));
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/**
	 * The content of the file that the text names, else the text.
	 */
	public static String readOrReturn(String text) {
		try {
			File file = new File(text);
			if (file.isFile()) {
				return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
			}
		} catch (IOException | RuntimeException e) {
			// not a readable file name
		}
		return text;
	}

	public static String padRight(String text, int width, char pad) {
		StringBuilder padded = new StringBuilder(text);
		while (padded.length() < width) {
			padded.append(pad);
		}
		return padded.toString();
	}

	/**
	 * Drops one pair of a mark standing at both ends.
	 */
	public static String peel(String text, String[] marks) {
		for (String mark : marks) {
			if (text.length() >= 2 * mark.length() && text.startsWith(mark) && text.endsWith(mark)) {
				return text.substring(mark.length(), text.length() - mark.length());
			}
		}
		return text;
	}

	/**
	 * Replaces every literal occurrence of target.
	 */
	public static String replaceAll(String text, String target, String replacement) {
		return text.replace(target, replacement);
	}
}
