/*
 * Rewrites a string variable held in the table's environment. The main element names the source
 * variable, and into names the target, which defaults to the source. Exactly one more key=value
 * element gives the search text and its replacement.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.dish_parser.IDish;

public class GuestReplace extends AbstractSimpleGuest {

	private static final String FLAVOR_REPLACE = "replace";

	private static final String KEY_INTO = "into";
	private static final String SEARCH_REGEX = "searchRegex";
	private static final String NEW_TEXT = "newText";

	@Override
	public String help(String flavor) {
		String help = "";
		if (flavor.equals(FLAVOR_REPLACE)) {
			help += "  " + FLAVOR_REPLACE + " variableName searchRegex=newText " + KEY_INTO + "=yourVariable;\r\n";
		}
		return help;
	}

	@Override
	public Feedback have(IDish dish) {
		if (FLAVOR_REPLACE.equals(dish.getFlavor().getFlavorName())) {
			String varName = dish.getStringElement("main");
			varName = dynamic(varName);
			String varValue = myTable.getMyEnvironment().getString(varName);
			if (null == varValue) {
				return Feedback.yami("No such variable: " + varName);
			}
			String into = dish.getStringElement(KEY_INTO);
			into = dynamic(into);
			// With no into, the result overwrites the source variable in place.
			if (null == into || into.isEmpty()) {
				into = varName;
			}

			// Removing these two elements leaves only the search element in the dish; for "replace
			// v abc=xyz into=w" the remaining key is abc and its value is xyz.
			dish.removeElement("main");
			dish.removeElement(KEY_INTO);

			if (1 != dish.size()) {
				return Feedback.yaki("Please specify " + SEARCH_REGEX + " and " + NEW_TEXT + ".");
			}

			String searchRegex = (String) dish.getElementKeySet().toArray()[0];
			String newText = dish.getStringElement(searchRegex);
			searchRegex = dynamic(searchRegex);
			newText = dynamic(newText);

			// String.replace substitutes every literal occurrence of the key text; no regex
			// matching is done.
			String newValue = varValue.replace(searchRegex, newText);
			myTable.getMyEnvironment().put(into, newValue);
			return Feedback.yami();
		}
		return Feedback.yaki();
	}

	@Override
	public String[] getFlavors() {
		return new String[] { FLAVOR_REPLACE };
	}

}
