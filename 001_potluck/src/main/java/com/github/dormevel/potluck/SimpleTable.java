/*
 * Supplies SimpleDish.cook as the default way AbstractTable turns one supply into a dish.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.dish_parser.BadSmellException;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.ISupply;

public class SimpleTable extends AbstractTable {

	@Override
	public IDish defaultCook(ISupply oneSupply) throws BadSmellException {
		return SimpleDish.cook(oneSupply);
	}

}
