package com.github.dormevel.dish_parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The flavor token of a sentence: [!][table:]name[@n].
 */
public class Flavor {

	public enum FlavorPart {
		IS_DELICIOUS, TABLE_NAME, FLAVOR_NAME, CUTIN_AT
	}

	private static final Pattern PATTERN_FLAVOR = Pattern.compile("(!?)(?:([^\\s:@!]+):)?([^\\s:@!]+)(?:@([1-9]\\d*))?");

	private boolean delicious = false;
	private String tableName = "";
	private String flavorName = "";
	private int cutinAt = 0;

	/**
	 * An empty token is the flavor of a blank line.
	 */
	public Flavor(String token) throws BadSmellException {
		if (token.isEmpty()) {
			return;
		}
		Matcher matcher = PATTERN_FLAVOR.matcher(token);
		if (!matcher.matches()) {
			throw new BadSmellException("Bad flavor: [" + token + "]");
		}
		delicious = !matcher.group(1).isEmpty();
		tableName = matcher.group(2) == null ? "" : matcher.group(2);
		flavorName = matcher.group(3);
		cutinAt = matcher.group(4) == null ? 0 : Integer.parseInt(matcher.group(4));
	}

	/**
	 * Runs even while its table is on Hold.
	 */
	public boolean isDelicious() {
		return delicious;
	}

	public String getTableName() {
		return tableName;
	}

	public String getFlavorName() {
		return flavorName;
	}

	/**
	 * The one-based place in the queue that the line moves to; 0 when absent.
	 */
	public int getCutinAt() {
		return cutinAt;
	}

	static String compose(String delicious, String tableName, String flavorName, String cutinAt) {
		return delicious + (tableName.isEmpty() ? "" : tableName + ":") + flavorName
				+ (cutinAt.isEmpty() ? "" : "@" + cutinAt);
	}

	@Override
	public String toString() {
		return compose(delicious ? "!" : "", tableName, flavorName, cutinAt > 0 ? "" + cutinAt : "");
	}
}
