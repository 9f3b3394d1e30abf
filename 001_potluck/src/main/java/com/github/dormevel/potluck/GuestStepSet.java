/*
 * Expands a named step set into the running table's queue. have gets the set's lines from
 * SetMenuManagerSingleton, filled in from the dish, and places them in a fresh template supply
 * from the host. It then cuts that supply in at index 0, so the lines run before anything already
 * queued. The success feedback states how many lines were inserted and records that count through
 * setCutInCount.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.common.NGException;
import com.github.dormevel.dish_parser.BadSmellException;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.ISupply;

/**
 * Runs a step set: its lines, with the parameters filled in, go to the front of the queue.
 */
public class GuestStepSet extends AbstractSimpleGuest {

	private static final String FLAVOR_RUN_STEP_SET = "runStepSet";

	@Override
	public String help(String flavor) {
		String help = "";
		help += "  " + FLAVOR_RUN_STEP_SET + " setName [paramName1=value1 paramName2=value2 ...];\r\n";
		help += "  " + FLAVOR_RUN_STEP_SET + " setName " + SetMenuManagerSingleton.PARAMS_KEY + "='value1':'value2';\r\n";
		return help;
	}

	@Override
	protected Feedback have(IDish dish) {
		String name = dynamic(dish.getStringElement("main"));
		try {
			ISupply supply = myTable.getMyHost().getTemplateSupply();
			supply.setLines(SetMenuManagerSingleton.getInstance().copy(name, dish));
			// Two stack entries are added in this order: first the invoking supply's first stack
			// entry, then the runStepSet flavor name.
			supply.addStack(dish.getSupply().getStack(0));
			supply.addStack(FLAVOR_RUN_STEP_SET);
			myTable.cutInSupply(supply, 0);

			int cutInCount = supply.size();
			Feedback feedback = new Feedback(Feedback.EStatus.YAMI, cutInCount + " commands added in queue.");
			feedback.setCutInCount(cutInCount);
			return feedback;
		} catch (NGException | BadSmellException e) {
			return new Feedback(Feedback.EStatus.FAIL, e.getMessage());
		}
	}

	@Override
	public String[] getFlavors() {
		return new String[] { FLAVOR_RUN_STEP_SET };
	}
}
