/*
 * Runs the replaceBrowser command: every option value of the dish is turned into a string,
 * resolved through dynamic, and the resulting map is handed to the table's replaceDriver. Any
 * exception becomes a FAIL feedback with its message; other flavors get yaki.
 */
package com.github.dormevel.potluck.ext01;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.common.Feedback.EStatus;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.potluck.AbstractSimpleGuest;

import java.util.Map;

public class GuestReplaceDriver extends AbstractSimpleGuest<IWebDriverTable> {
	private static final String FLAVOR_REPLACE_BROWSER = "replaceBrowser";
	
	public String help(String flavor) {
		String help = "";
		if(flavor.equals(FLAVOR_REPLACE_BROWSER)) {
			help += "  " + FLAVOR_REPLACE_BROWSER + " <options>;\r\n    ";
		}

		return help;
	}

	@Override
	public Feedback have(IDish dish) {
		try {
			String cmd = dish.getFlavor().getFlavorName();
			if(cmd.equals(FLAVOR_REPLACE_BROWSER)) {
				
				Map<String, Object> options = dish.asOptions();
				// String.valueOf turns a null option value into the text "null" before dynamic
				// sees it.
				options.replaceAll((key, value) -> dynamic(String.valueOf(value)));
				
				myTable.replaceDriver(options);
				
				return Feedback.yami();
			}
		} catch (Exception e) {
			return new Feedback(EStatus.FAIL, e.getMessage());
		}

		return Feedback.yaki();
	}

	@Override
	public String[] getFlavors() {
		return new String[]{FLAVOR_REPLACE_BROWSER};
	}

}
