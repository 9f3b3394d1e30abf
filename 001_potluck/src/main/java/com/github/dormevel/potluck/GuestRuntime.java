/*
 * Handles the runtime command, whose main text holds script lines that are run in place. The text
 * is unescaped, passed through dynamic unless lazy is true, and parsed into a supply by the host's
 * loadSupply. That supply is cut in at the front of the queue, so its commands run next.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.common.MyEscaper;
import com.github.dormevel.dish_parser.BadSmellException;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.ISupply;

import java.util.Scanner;

public class GuestRuntime extends AbstractSimpleGuest {

	private static final String KEYWORD_RUNTIME = "runtime";
	private static final String KEY_LAZY = "lazy";

	@Override
	public Feedback have(IDish dish) {
		// main
		String sRuntimeLines = dish.getStringElement("main");
		// lazy
		String sLazy = dish.getStringElement(KEY_LAZY);
		// parseBoolean of a missing or non-"true" value is false, so expansion happens unless
		// lazy=true is given.
		boolean lazy = Boolean.parseBoolean(sLazy);
		myTable.println("lazy: [" + lazy + "]");

		// unescape
		sRuntimeLines = MyEscaper.unescape(sRuntimeLines);

		// dynamic if not lazy
		if (!lazy) {
			// Expanding here, before parsing, fixes values now; with lazy the raw text is parsed
			// and left for the queued lines to handle.
			sRuntimeLines = dynamic(sRuntimeLines);
		}

		// runtime
		if (sRuntimeLines != null && !sRuntimeLines.isEmpty()) {
			try {
				ISupply runtimeSupply = myTable.getMyHost().loadSupply(new Scanner(sRuntimeLines));
				if (runtimeSupply == null) {
					// A step set block is stored, not run.
					return Feedback.yami();
				}
				// The new supply's stack starts with the first stack entry of the dish's own
				// supply, followed by "runtime".
				runtimeSupply.addStack(dish.getSupply().getStack(0));
				runtimeSupply.addStack(KEYWORD_RUNTIME);
				myTable.cutInSupply(runtimeSupply, 0);

				int cutInCount = runtimeSupply.size();
				Feedback feedback = new Feedback(Feedback.EStatus.YAMI, cutInCount + " commands added in queue.");
				feedback.setCutInCount(cutInCount);
				return feedback;
			} catch (BadSmellException e) {
				// A parse failure is reported as YAKI with the parser's message, and nothing is
				// queued.
				return new Feedback(Feedback.EStatus.YAKI, e.getMessage());
			}
		} else {
			return Feedback.yami();
		}
	}

	@Override
	public String[] getFlavors() {
		return new String[] { KEYWORD_RUNTIME };
	}

}
