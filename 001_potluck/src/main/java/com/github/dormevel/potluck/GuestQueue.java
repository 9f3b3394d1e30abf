/*
 * Handles the queue command, which exports, imports or prints the table's pending supply.
 * Exporting writes a clone of the supply to a file with XStreamUtil. Importing reads one back,
 * replaces the queue with it and reports its size as the cut-in count. Exactly one of export or
 * import, with no main value, picks that mode. Any other mix involving them gives "Bad
 * parameters.", and with neither present the queue is printed, limited by the main value when one
 * is given.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.common.XStreamUtil;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.ISupply;

public class GuestQueue extends AbstractSimpleGuest {

	private static final String KEYWORD_QUEUE = "queue";
	private static final String KEY_EXPORT = "export";
	private static final String KEY_IMPORT = "import";

	@Override
	public Feedback have(IDish dish) {
		String sLimit = dynamic(dish.getStringElement("main"));
		String exportFullPath = dynamic(dish.getStringElement(KEY_EXPORT));
		String importFullPath = dynamic(dish.getStringElement(KEY_IMPORT));

		try {
			if (!exportFullPath.isEmpty() && importFullPath.isEmpty() && sLimit.isEmpty()) {
				// export
				XStreamUtil.writeObjectToFile(myTable.cloneSupply(), exportFullPath);
			} else if (exportFullPath.isEmpty() && !importFullPath.isEmpty() && sLimit.isEmpty()) {
				// import
				ISupply supply = (ISupply) XStreamUtil.readObjectFromFile(importFullPath);
				// The current queue is cleared only when the file gave a non-empty supply, so a
				// failed or empty import leaves the queue unchanged.
				if (supply != null && supply.size() > 0) {
					myTable.clearSupply();
					myTable.appendSupply(supply);
					Feedback feedback = Feedback
							.yami(supply.size() + " lines are imported from file " + importFullPath + ".");
					feedback.setCutInCount(supply.size());
					return feedback;
				} else {
					return Feedback.yaki("Nothing to be imported.");
				}
			} else if (!exportFullPath.isEmpty() || !importFullPath.isEmpty()) {
				// importing or exporting error
				return Feedback.yaki("Bad parameters.");
			} else {
				// list
				if (sLimit == null || sLimit.trim().isEmpty()) {
					myTable.print(myTable.cloneSupply().toString());
				} else {
					// A limit that is not a number throws NumberFormatException, which the catch
					// returns as yaki.
					int limit = Integer.parseInt(sLimit);
					myTable.print(myTable.cloneSupply().toString(limit));
				}
			}
			return Feedback.yami();
		} catch (Exception e) {
			return Feedback.yaki(e.getMessage());
		}
	}

	@Override
	public String[] getFlavors() {
		return new String[] { KEYWORD_QUEUE };
	}

}
