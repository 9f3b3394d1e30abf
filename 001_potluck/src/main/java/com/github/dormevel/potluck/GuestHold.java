/*
 * Pauses and resumes the owning table. A hold line prints its message, after variable substitution
 * through dynamic, and then sets the table status to Hold. A go line sets the status back to
 * Running. beHold lets other code append a hold line to a supply.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.ISupply;

/**
 * "hold" puts the table on Hold, "go" puts it back to Running.
 */
public class GuestHold extends AbstractSimpleGuest {

	private static final String FLAVOR_HOLD = "hold";
	private static final String FLAVOR_GO = "go";

	public static void beHold(ISupply supply, String message) {
		supplyLine(supply, FLAVOR_HOLD + " " + message);
	}

	@Override
	public String help(String flavor) {
		if (flavor.equals(FLAVOR_GO)) {
			return "  " + FLAVOR_GO + "; (Runs the queue again.)\r\n";
		}
		return "  " + FLAVOR_HOLD + " [message]; (Holds the queue until " + FLAVOR_GO + ".)\r\n";
	}

	@Override
	protected Feedback have(IDish dish) {
		// Only the hold flavor is tested here, so any other flavor handled by this guest resumes
		// the table; getFlavors limits that to go. The message is printed before the status
		// changes.
		if (FLAVOR_HOLD.equals(dish.getFlavor().getFlavorName())) {
			myTable.println(dynamic(dish.getStringElement("main")));
			myTable.setStatus(TableStatus.Hold);
		} else {
			myTable.setStatus(TableStatus.Running);
		}
		return Feedback.yami();
	}

	@Override
	public String[] getFlavors() {
		return new String[] { FLAVOR_HOLD, FLAVOR_GO };
	}
}
