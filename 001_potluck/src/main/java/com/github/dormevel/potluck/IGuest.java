/*
 * Contract for a command handler bound to one table type. It reports the flavors it serves and
 * their help text, parses and serves dishes, can be cloned, and reacts to leaving its table and to
 * broadcasts such as STOP.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.dish_parser.BadSmellException;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.ISupply;

/**
 * The handler of some flavors, seated at a table.
 */
public interface IGuest<T extends ITable> {

	enum BroadCast {
		STOP
	}

	void setMyTable(T myTable);

	IDish selfCook(ISupply supply) throws BadSmellException;

	String help(String flavor);

	void leave();

	Feedback serve(IDish dish);

	String[] getFlavors();

	IGuest cloneGuest();

	void receiveBroadCast(BroadCast broadCast);
}
