/*
 * Implements forward jumps in a table's queue. A skipMark line does nothing when it runs and only
 * labels a position. A skip line scans a snapshot of the pending queue for the first skipMark
 * whose label, after variable substitution, equals its own. It then removes every queued line from
 * the front through that mark. An unmatched label, or a skipMark line that fails to parse, yields
 * a FAIL feedback and leaves the queue untouched.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.dish_parser.BadSmellException;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.ISupply;

/**
 * "skipMark mark" labels a place in the queue; "skip mark" removes the queued lines up to and
 * including the next such label.
 */
public class GuestSkip extends AbstractSimpleGuest {

	private static final String FLAVOR_SKIP_MARK = "skipMark";
	private static final String FLAVOR_SKIP = "skip";

	public static String makeSkipMarkSupplyLine(String mark) {
		return FLAVOR_SKIP_MARK + " " + mark;
	}

	public static void makeSkipMarkSupply(ISupply supply, String mark) {
		supplyLine(supply, makeSkipMarkSupplyLine(mark));
	}

	@Override
	public String help(String flavor) {
		if (flavor.equals(FLAVOR_SKIP)) {
			return "  " + FLAVOR_SKIP + " mark; (Removes the queued lines up to and including " + FLAVOR_SKIP_MARK
					+ " mark.)\r\n";
		}
		return "  " + FLAVOR_SKIP_MARK + " mark;\r\n";
	}

	@Override
	protected Feedback have(IDish dish) {
		if (!FLAVOR_SKIP.equals(dish.getFlavor().getFlavorName())) {
			return Feedback.yami();
		}
		String mark = dynamic(dish.getStringElement("main"));
		try {
			// The search runs over a clone, so the live queue changes only once a matching mark
			// has been found.
			ISupply queue = myTable.cloneSupply();
			for (int i = 0; i < queue.size(); i++) {
				if (FLAVOR_SKIP_MARK.equals(queue.getFlavor(i).getFlavorName())
						&& mark.equals(dynamic(SimpleDish.cook(queue.getSupply(i)).getStringElement("main")))) {
					// Removing index 0 a total of i+1 times drops queue positions 0 through i. For
					// a mark at index 2, three lines go, the mark included.
					for (int j = 0; j <= i; j++) {
						myTable.removeSupply(0);
					}
					return Feedback.yami();
				}
			}
		} catch (BadSmellException e) {
			return new Feedback(Feedback.EStatus.FAIL, e.getMessage());
		}
		return new Feedback(Feedback.EStatus.FAIL, "No such mark: " + mark);
	}

	@Override
	public String[] getFlavors() {
		return new String[] { FLAVOR_SKIP_MARK, FLAVOR_SKIP };
	}
}
