/*
 * Encodes or decodes the main text with a required key through DencodeUtils and prints the before
 * and after forms. The result can also be stored under the into name in the table's environment,
 * under intoGlobal in the upper environment, or both. Empty text or key fails before anything is
 * printed or stored.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.DencodeUtils;
import com.github.dormevel.common.Feedback;
import com.github.dormevel.dish_parser.IDish;

/**
 * Encode/Decode text with key.
 */
public class GuestDencoder extends AbstractSimpleGuest {

	private static final String FLAVOR_ENCODE = "encode";
	private static final String FLAVOR_DECODE = "decode";

	private static final String KEY_KEY = "key";
	private static final String KEY_INTO = "into";
	private static final String KEY_INTO_GLOBAL = "intoGlobal";

	@Override
	public String[] getFlavors() {
		return new String[] {FLAVOR_DECODE, FLAVOR_ENCODE };
	}

	@Override
	public String help(String flavor) {
		String help = "\r\n";
		// An unknown flavor gets only the line break.
		if (flavor.equals(FLAVOR_ENCODE))
			help += FLAVOR_ENCODE + " text " + KEY_KEY + "=yourKey " + KEY_INTO + "/" + KEY_INTO_GLOBAL + "=txetVar";
		else if (flavor.equals(FLAVOR_DECODE))
			help += FLAVOR_DECODE + " txet " + KEY_KEY + "=yourKey " + KEY_INTO + "/" + KEY_INTO_GLOBAL + "=textVar";

		return help;
	}

	@Override
	protected Feedback have(IDish dish) {
		String cmd = dish.getFlavor().getFlavorName();
		if (cmd.equals(FLAVOR_ENCODE)) {
			String text = dynamic(dish.getStringElement("main"));
			if (text.isEmpty())
				return new Feedback(Feedback.EStatus.FAIL, "Nothing to be encoded.");
			String key = dynamic(dish.getStringElement(KEY_KEY));
			if (key.isEmpty())
				return new Feedback(Feedback.EStatus.FAIL, "Encode key is required.");
			String txet = DencodeUtils.base64encode(text, key);
			myTable.println("Encoded: [" + text + "]-->[" + txet + "]");

			String into = dynamic(dish.getStringElement(KEY_INTO));
			if (!into.isEmpty()) {
				// into and intoGlobal are independent, so giving both stores the same result at
				// two levels.
				myTable.getMyEnvironment().put(into, txet);
			}
			String intoGlobal = dynamic(dish.getStringElement(KEY_INTO_GLOBAL));
			if (!intoGlobal.isEmpty()) {
				// intoGlobal writes one level up, into the environment returned by
				// getUpperEnvironment.
				myTable.getMyEnvironment().getUpperEnvironment().put(intoGlobal, txet);
			}
			return Feedback.yami();
		} else if (cmd.equals(FLAVOR_DECODE)) {
			String txet = dynamic(dish.getStringElement("main"));
			if (txet.isEmpty())
				return new Feedback(Feedback.EStatus.FAIL, "Nothing to be decoded.");
			String key = dynamic(dish.getStringElement(KEY_KEY));
			if (key.isEmpty())
				return new Feedback(Feedback.EStatus.FAIL, "Decode key is required.");
			String text = DencodeUtils.base64decode(txet, key);
			myTable.println("Decoded: [" + txet + "]-->[" + text + "]");

			String into = dynamic(dish.getStringElement(KEY_INTO));
			if (!into.isEmpty()) {
				myTable.getMyEnvironment().put(into, text);
			}
			String intoGlobal = dynamic(dish.getStringElement(KEY_INTO_GLOBAL));
			if (!intoGlobal.isEmpty()) {
				myTable.getMyEnvironment().getUpperEnvironment().put(intoGlobal, text);
			}
			return Feedback.yami();
		} else
			return Feedback.yaki();
	}

}
