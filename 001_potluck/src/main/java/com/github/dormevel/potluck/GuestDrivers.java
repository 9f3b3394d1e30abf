/*
 * Handles the single drivers command by printing every table through printTables; it ignores the
 * dish contents and always reports success.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.dish_parser.IDish;

/**
 * 出力すべてのドライバ
 */
public class GuestDrivers extends AbstractSimpleGuest {

	private static final String FLAVOR_DRIVERS = "drivers";

	@Override
	public Feedback have(IDish dish) {
		myTable.printTables();
		return Feedback.yami();
	}

	@Override
	public String[] getFlavors() {
		return new String[] {FLAVOR_DRIVERS };
	}

}
