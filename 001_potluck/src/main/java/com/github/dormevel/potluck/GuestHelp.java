/*
 * Handles the help command by turning the dish's main text into a regex, with empty text meaning
 * ".*", and asking the table for the flavors that match it. With exactly one match, the owning
 * guest's help for that flavor is printed. With several matches, the flavor names are printed in
 * rows of six, each padded to 30 characters. With no match, or when no guest owns the flavor, a
 * usage hint is printed, and the result is always yami.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.common.StringTools;
import com.github.dormevel.dish_parser.IDish;

import java.util.Set;

public class GuestHelp extends AbstractSimpleGuest {

	@Override
	public String help(String flavor) {
		String help = "";
		help += "  help;\r\n";
		help += "  help topic;\r\n";
		return help;
	}

	@Override
	protected Feedback have(IDish dish) {
		String raw = dynamic(dish.getStringElement("main")).trim();
		String flavorRegex = raw.isEmpty() ? ".*" : raw;
		Set<String> flavorSet = myTable.getFlavorsByRegex(flavorRegex);
		String help = "\t";
		if (null != flavorSet && flavorSet.size() > 0) {
			if (flavorSet.size() == 1) {
				String flavor = flavorSet.iterator().next();
				IGuest feedee = myTable.getFeedeeByFlavor(flavor);
				if (feedee == null) {
					help += "Please type 'help' for help.\r\nNotice: regex is supported";
				} else {
					help += feedee.help(flavor);
				}
			} else {
				int count = 0;
				for (String flavor : flavorSet) {
					// The counter starts at 0, so a line break goes before the 1st, 7th, 13th and
					// so on name; that gives rows of six.
					if (count++ % 6 == 0) {
						help += "\r\n";
					}
					help += StringTools.padRight(flavor, 30, ' ');
				}
			}
		} else {
			help += "Please type 'help' for help.\r\nNotice: regex is supported";
		}
		myTable.println(help);
		return Feedback.yami();
	}

	@Override
	public String[] getFlavors() {
		return new String[] { "help" };
	}

}
