package com.github.dormevel.dish_parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * The syntax of the command language: blocks, sentences, flavor tokens and parameters.
 */
public class SyntaxSimple {

	/**
	 * The shape of a sentence's parameters: an optional unnamed value, then key=value pairs.
	 */
	public static final Pattern PATTERN_MATCH_NORM_PATAMS = Pattern.compile("(X|X ?= ?X)( X ?= ?X)*");

	private static final String[] RESERVED_PARTIAL_KEYS = { "doWhen", "repeatWhen", "repeatEach", "repeatFor" };
	private static final String[] RESERVED_KEYS = { "repeatDelayInMilliseconds", "breakMark", "continueMark", "onFail" };

	/**
	 * All the scanner's remaining lines.
	 */
	public static String scanBlock(Scanner scanner) {
		StringBuilder block = new StringBuilder();
		while (scanner.hasNextLine()) {
			if (block.length() > 0) {
				block.append("\n");
			}
			block.append(scanner.nextLine());
		}
		return block.toString();
	}

	/**
	 * Splits at ";" outside double quotes; a backslash escapes the next character.
	 */
	public static List<String> splitSentences(String raw) {
		List<String> sentences = new ArrayList<String>();
		StringBuilder sentence = new StringBuilder();
		boolean inQuote = false;
		for (int i = 0; i < raw.length(); i++) {
			char c = raw.charAt(i);
			if (c == '\\' && i + 1 < raw.length()) {
				sentence.append(c).append(raw.charAt(++i));
				continue;
			}
			if (c == '"') {
				inQuote = !inQuote;
			}
			if (c == ';' && !inQuote) {
				addSentence(sentences, sentence);
			} else {
				sentence.append(c);
			}
		}
		addSentence(sentences, sentence);
		return sentences;
	}

	private static void addSentence(List<String> sentences, StringBuilder sentence) {
		String trimmed = sentence.toString().trim();
		if (!trimmed.isEmpty()) {
			sentences.add(trimmed);
		}
		sentence.setLength(0);
	}

	/**
	 * {flavor} or {flavor, parameters}, split at the first whitespace.
	 */
	public static String[] slideFlavor(String raw) {
		return raw.trim().split("\\s+", 2);
	}

	public static String replaceFlavor(String line, Flavor.FlavorPart flavorPart, String replacement)
			throws BadSmellException {
		String[] parts = slideFlavor(line);
		Flavor flavor = new Flavor(parts[0]);
		String delicious = flavor.isDelicious() ? "!" : "";
		String tableName = flavor.getTableName();
		String flavorName = flavor.getFlavorName();
		String cutinAt = flavor.getCutinAt() > 0 ? "" + flavor.getCutinAt() : "";
		switch (flavorPart) {
		case IS_DELICIOUS:
			delicious = replacement;
			break;
		case TABLE_NAME:
			tableName = replacement;
			break;
		case FLAVOR_NAME:
			flavorName = replacement;
			break;
		case CUTIN_AT:
			cutinAt = replacement;
			break;
		}
		return Flavor.compose(delicious, tableName, flavorName, cutinAt) + (parts.length == 2 ? " " + parts[1] : "");
	}

	/**
	 * Splits at any separator outside quoted parts; a run of whitespace is one separator, tokens are
	 * trimmed, and an empty token between two other separators is kept.
	 *
	 * @param limit at most this many tokens, the last keeping the rest unsplit; 0 or less: no limit
	 * @param peel  drop the quote marks from the tokens
	 * @param norm  records the shape of the text; may be null
	 */
	public static List<String> splitWithQuotedString(String text, String quote, String[] separators, int limit,
			boolean peel, StringNorm norm) {
		List<String> tokens = new ArrayList<String>();
		StringBuilder token = new StringBuilder();
		String last = null; // the last separator; " " when a whitespace run closed a token
		boolean inQuote = false;
		int i = 0;
		while (i < text.length()) {
			if (limit > 0 && tokens.size() >= limit - 1) {
				token.append(text.substring(i));
				break;
			}
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				token.append(text, i, i + 2);
				i += 2;
				continue;
			}
			if (text.startsWith(quote, i)) {
				inQuote = !inQuote;
				token.append(quote);
				i += quote.length();
				continue;
			}
			String separator = inQuote ? null : separatorAt(text, i, separators);
			if (separator == null) {
				token.append(c);
				i++;
			} else if (separator.trim().isEmpty()) {
				while (separator != null && separator.trim().isEmpty()) {
					i += separator.length();
					separator = i < text.length() ? separatorAt(text, i, separators) : null;
				}
				if (!token.toString().trim().isEmpty()) {
					addToken(tokens, token, quote, peel, norm);
					last = " ";
				}
				if (norm != null) {
					norm.addSeparator(" ");
				}
			} else {
				if (!token.toString().trim().isEmpty() || !" ".equals(last)) {
					addToken(tokens, token, quote, peel, norm);
				}
				last = separator;
				if (norm != null) {
					norm.addSeparator(separator);
				}
				i += separator.length();
			}
		}
		if (!token.toString().trim().isEmpty() || (last != null && !" ".equals(last))) {
			addToken(tokens, token, quote, peel, norm);
		}
		return tokens;
	}

	private static String separatorAt(String text, int index, String[] separators) {
		for (String separator : separators) {
			if (!separator.isEmpty() && text.startsWith(separator, index)) {
				return separator;
			}
		}
		return null;
	}

	private static void addToken(List<String> tokens, StringBuilder token, String quote, boolean peel,
			StringNorm norm) {
		String trimmed = token.toString().trim();
		token.setLength(0);
		if (norm != null && !trimmed.isEmpty()) {
			norm.addToken();
		}
		if (peel) {
			StringBuilder peeled = new StringBuilder();
			for (int i = 0; i < trimmed.length(); i++) {
				if (trimmed.charAt(i) == '\\' && i + 1 < trimmed.length()) {
					peeled.append(trimmed, i, i + 2);
					i++;
				} else if (trimmed.startsWith(quote, i)) {
					i += quote.length() - 1;
				} else {
					peeled.append(trimmed.charAt(i));
				}
			}
			trimmed = peeled.toString();
		}
		tokens.add(trimmed);
	}

	/**
	 * Names starting with "this." belong to the engine.
	 */
	public static boolean isReservedVarName(String name) {
		return name != null && name.startsWith("this.");
	}

	/**
	 * Removes the parameters that the engine reads itself.
	 */
	public static void removeReservedParameters(IDish dish) {
		for (String partialKey : RESERVED_PARTIAL_KEYS) {
			for (String key : dish.getElementKeySet(partialKey)) {
				dish.removeElement(key);
			}
		}
		for (String key : RESERVED_KEYS) {
			dish.removeElement(key);
		}
	}
}
