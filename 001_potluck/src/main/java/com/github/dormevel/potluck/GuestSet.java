/*
 * Assigns table variables from a set line and builds such lines for other code. makeSetSupply
 * quotes and escapes both the name and the value so that any text can be written. have then stores
 * each element of the cooked dish in the table's environment, with variables substituted in both
 * key and value.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.ISupply;

/**
 * Sets variables: each name=value of the dish.
 */
public class GuestSet extends AbstractSimpleGuest {

	private static final String FLAVOR_SET = "set";

	/**
	 * Appends a line that sets the variable to the value, whatever it holds.
	 */
	public static void makeSetSupply(ISupply supply, String name, String value) {
		supplyLine(supply, FLAVOR_SET + " \"" + escape(name) + "\"=\"" + escape(value) + "\"");
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslash added in front of a
	 * quote is not doubled again. For example, x\y"z becomes x\\y\"z.
	 */
	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	@Override
	public String help(String flavor) {
		return "  " + FLAVOR_SET + " name=value [name2=value2 ...];\r\n";
	}

	@Override
	protected Feedback have(IDish dish) {
		// Every element key of the dish is treated as a variable name. If two keys resolve to the
		// same name after substitution, the later put overwrites the earlier one.
		for (String name : dish.getElementKeySet()) {
			myTable.getMyEnvironment().put(dynamic(name), dynamic(dish.getStringElement(name)));
		}
		return Feedback.yami();
	}

	@Override
	public String[] getFlavors() {
		return new String[] { FLAVOR_SET };
	}
}
