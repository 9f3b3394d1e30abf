/*
 * Handles testField: looks up the identifier given as the main value and stores TEST_EXIST or
 * TEST_NOT_EXIST under the variable named by into, printing the outcome through the table. A
 * missing identifier or variable name fails before any lookup, and any exception becomes FAIL with
 * its message.
 */
package com.github.dormevel.potluck.ext01;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.common.Feedback.EStatus;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.potluck.AbstractSimpleGuest;
import com.github.dormevel.web.core.ICoreWebElement;

public class TestField extends AbstractSimpleGuest<IWebDriverTable> {
	
	private static final String TEST_FIELD_KEY = "testField";
	
	private static final String INTO_KEY = "into";
	
	private static final String TEST_EXIST = "TEST_EXIST";
	private static final String TEST_NOT_EXIST = "TEST_NOT_EXIST";
	
	@Override
	public String help(String flavor) {
		String help = "";
		if(flavor.equals(TEST_FIELD_KEY)) {
			help += "  " + TEST_FIELD_KEY + " " + "identifier " + " " + INTO_KEY + "=yourVariableName;\r\n";
			help += "Test possible results: [" + TEST_EXIST + "], [" + TEST_NOT_EXIST + "]." + "\r\n";
		}

		return help;
	}

	@Override
	public Feedback have(IDish dish) {
		try {
			String cmd = dish.getFlavor().getFlavorName();
			if(cmd.equals(TEST_FIELD_KEY)) {
				// Both values pass through dynamic before the emptiness checks, so a value that
				// resolves to empty also fails.
				String identifier = dynamic(dish.getStringElement("main"));
				if(identifier == null || identifier.isEmpty()) {
					return new Feedback(EStatus.FAIL, "Missing identifier.");
				}
				String variableName = dynamic(dish.getStringElement(INTO_KEY));
				if(variableName == null || variableName.isEmpty()) {
					return new Feedback(EStatus.FAIL, "Missing " + INTO_KEY + ".");
				}

				doTestField(identifier, variableName);
				
				return Feedback.yami();
			}
		} catch (Exception e) {
			return new Feedback(EStatus.FAIL, e.getMessage());
		}

		return Feedback.yaki();
	}

	@Override
	public String[] getFlavors() {
		return new String[]{TEST_FIELD_KEY};
	}
	
	private void doTestField(String identifier, String variableName) {
		myTable.println("Finding the Field: " + identifier + "...");
		
		// Only the first entry of find's result decides; a null entry counts as absent. An empty
		// list would make get(0) throw, which have reports as FAIL instead of TEST_NOT_EXIST.
		ICoreWebElement field = myTable.getMyWebDriver().find(identifier).get(0);
		
		if(field == null) {
			myTable.getMyEnvironment().put(variableName, TEST_NOT_EXIST);
			myTable.println(variableName + "=[" + TEST_NOT_EXIST + "]");
		}
		else
		{
			myTable.getMyEnvironment().put(variableName, TEST_EXIST);
			myTable.println(variableName + "=[" + TEST_EXIST + "]");
		}
	}
}
