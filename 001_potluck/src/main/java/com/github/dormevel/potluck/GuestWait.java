/*
 * Blocks the table's thread for the number of milliseconds on a wait line, after variable
 * substitution; makeWaitSupply builds such a line.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.common.StringTools;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.ISupply;

/**
 * Waits some milliseconds.
 */
public class GuestWait extends AbstractSimpleGuest {

	private static final String FLAVOR_WAIT = "wait";

	public static void makeWaitSupply(ISupply supply, int milliseconds) {
		supplyLine(supply, FLAVOR_WAIT + " " + milliseconds);
	}

	@Override
	public String help(String flavor) {
		return "  " + FLAVOR_WAIT + " milliseconds;\r\n";
	}

	@Override
	protected Feedback have(IDish dish) {
		try {
			// An interrupted sleep ends early, and the thread's interrupt flag is set again so
			// callers higher up can still see it. The line still reports success in that case.
			Thread.sleep(StringTools.parsePositiveInteger(dynamic(dish.getStringElement("main"))));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return Feedback.yami();
	}

	@Override
	public String[] getFlavors() {
		return new String[] { FLAVOR_WAIT };
	}
}
