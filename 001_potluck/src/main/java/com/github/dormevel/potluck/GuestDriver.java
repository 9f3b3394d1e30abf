/*
 * Manages named drivers, i.e. tables, through the host. driver creates a table and can copy into
 * it the non-reserved variables, a clone of this table's supply and clones of its guests.
 * showDriver makes a named table current, and closeDriver marks this or a named table Dead. An
 * NGException from a host call becomes a failure reply.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.common.MyEnvironment;
import com.github.dormevel.common.NGException;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.SyntaxSimple;

/**
 * Guest for creating a new driver
 */
public class GuestDriver extends AbstractSimpleGuest<ITable> {

	private static final String FLAVOR_DRIVER = "driver";

	private static final String FLAVOR_SHOW_DRIVER = "showDriver";

	private static final String FLAVOR_CLOSE_DRIVER = "closeDriver";

	/**
	 * If true, copy all variables of current driver into new driver
	 */
	private static final String KEY_TRANSFER_VARIABLES = "transferVariables";

	/**
	 * If true, copy all commands of current driver into new driver
	 */
	private static final String KEY_TRANSFER_COMMANDS = "transferCommands";

	/**
	 * If true, copy all processors of current driver into new driver
	 */
	private static final String KEY_TRANSFER_PROCESSORS = "transferProcessors";

	@Override
	public Feedback have(IDish dish) {
		try {
			String flavorName = dish.getFlavor().getFlavorName();
			// The name is trimmed once here, so the blank checks below also treat spaces-only
			// names as missing.
			String driverName = dynamic(dish.getStringElement("main"));
			driverName = driverName.trim();

			if (FLAVOR_DRIVER.equals(flavorName)) {
				if (null == driverName || driverName.trim().isEmpty())
					return new Feedback(Feedback.EStatus.FAIL, "Missing driver name.");
				ITable newTable = myTable.getMyHost().createTable(driverName);

				// createTable returns null for a name already in use, which ends in the
				// already-exists reply.
				if (null != newTable) {
					// Boolean.parseBoolean is true only for "true" in any letter case; a missing
					// or other value leaves the copy off.
					boolean transferVariables = Boolean
							.parseBoolean(dish.getStringElement(KEY_TRANSFER_VARIABLES));
					if (transferVariables) {
						MyEnvironment newEnv = newTable.getMyEnvironment();
						MyEnvironment oldEnv = myTable.getMyEnvironment();

						for (String name : oldEnv.names()) {
							// Reserved names are skipped so the new table keeps its own values for
							// them.
							if (!SyntaxSimple.isReservedVarName(name)) {
								newEnv.put(name, oldEnv.get(name));
							}
						}
					}

					boolean transferCommands = Boolean
							.parseBoolean(dish.getStringElement(KEY_TRANSFER_COMMANDS));
					if (transferCommands) {
						// The cloned commands are appended after whatever the new table already
						// holds.
						newTable.appendSupply(myTable.cloneSupply());
					}

					boolean transferProcessors = Boolean
							.parseBoolean(dish.getStringElement(KEY_TRANSFER_PROCESSORS));
					if (transferProcessors) {
						newTable.putAllGuests(myTable.cloneGuests());
					}
				} else {
					return Feedback.yaki("Driver " + driverName + " already exists.");
				}
			} else if (FLAVOR_SHOW_DRIVER.equals(flavorName)) {
				if (null == driverName || driverName.trim().isEmpty())
					return new Feedback(Feedback.EStatus.FAIL, "Missing driver name.");
				myTable.getMyHost().setCurrentTable(driverName);
			} else if (FLAVOR_CLOSE_DRIVER.equals(flavorName)) {
				ITable deadTable = null;
				// A blank name closes the table that ran this command.
				if (null == driverName || driverName.trim().isEmpty()) {
					deadTable = myTable;
				} else {
					deadTable = myTable.getMyHost().getTable(driverName);
					if (null == deadTable) {
						return new Feedback(Feedback.EStatus.FAIL, "No such driver: " + driverName);
					}
				}
				if (null != deadTable) {
					// Closing only sets the status to Dead here.
					deadTable.setStatus(TableStatus.Dead);
				}
			} else {
				return Feedback.yaki();
			}
			return Feedback.yami();
		} catch (NGException e) {
			return new Feedback(Feedback.EStatus.FAIL, e.getMessage());
		}
	}

	@Override
	public String[] getFlavors() {
		return new String[] {GuestDriver.FLAVOR_DRIVER, GuestDriver.FLAVOR_SHOW_DRIVER,
				GuestDriver.FLAVOR_CLOSE_DRIVER };
	}
}
