/*
 * Static wrappers over Jackson: one shared ObjectMapper reads JSON into a given class, and
 * escapeJson returns the JSON-escaped text without surrounding quotes.
 */
package com.github.dormevel.common;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;

public class EasyJson {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static String escapeJson(String text) {
		return new String(JsonStringEncoder.getInstance().quoteAsString(text));
	}

	public static <T> T readValue(String json, Class<T> type) throws Exception {
		return MAPPER.readValue(json, type);
	}
}
