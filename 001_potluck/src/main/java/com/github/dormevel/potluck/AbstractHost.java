package com.github.dormevel.potluck;

import com.github.dormevel.common.MyEnvironment;
import com.github.dormevel.common.NGException;
import com.github.dormevel.common.Sys;
import com.github.dormevel.dish_parser.BadSmellException;
import com.github.dormevel.dish_parser.Flavor;
import com.github.dormevel.dish_parser.ISupply;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Owns the tables, hands each line of the input to the current table as a block, and prints
 * what the tables print.
 */
public abstract class AbstractHost implements IHost {

	private static final int BUSY = 0;
	private static final int IDLE = 1; // on Hold, nothing queued or pending
	private static final int PAUSED = 2; // on Hold, the first line is not delicious
	private static final int CLOSED = 3;

	private static final long QUEST_WAIT = 50;

	protected Map<String, ITable> tablesByName = Collections.synchronizedMap(new LinkedHashMap<String, ITable>());

	private final Scanner in;
	private final PrintStream feedback;
	private final MyEnvironment myEnvironment = new MyEnvironment();
	private volatile ITable currentTable = null;
	private volatile ITable questTable = null;
	private volatile ISupply questSupply = null;

	public AbstractHost(Scanner in, PrintStream feedback) {
		this.in = in;
		this.feedback = feedback;
	}

	protected void register(ITable table) {
		tablesByName.put(table.getName(), table);
		table.setMyHost(this);
		table.initSupply(initSupply());
		table.initEnvironment();
		new GuestBeans().setMyTable(table);
		new GuestCronJob().setMyTable(table);
		new GuestDencoder().setMyTable(table);
		new GuestDriver().setMyTable(table);
		new GuestDrivers().setMyTable(table);
		new GuestHelp().setMyTable(table);
		new GuestList().setMyTable(table);
		new GuestLoadFile().setMyTable(table);
		new GuestQueue().setMyTable(table);
		new GuestReplace().setMyTable(table);
		new GuestRuntime().setMyTable(table);
		new GuestSet().setMyTable(table);
		new GuestWait().setMyTable(table);
		new GuestSkip().setMyTable(table);
		new GuestHold().setMyTable(table);
		new GuestStepSet().setMyTable(table);
		if (currentTable == null) {
			table.setMute(false);
			currentTable = table;
		}
		table.start();
	}

	private List<ITable> tables() {
		synchronized (tablesByName) {
			return new ArrayList<ITable>(tablesByName.values());
		}
	}

	@Override
	public MyEnvironment getMyEnvironment() {
		return myEnvironment;
	}

	@Override
	public void println(ITable table, String text) {
		print(table, text + Sys.LBR);
	}

	@Override
	public void print(ITable table, String text) {
		feedback.print(text);
		feedback.flush();
	}

	@Override
	public ITable getTable(String name) {
		return tablesByName.get(name);
	}

	@Override
	public ITable getCurrentTable() {
		return currentTable;
	}

	@Override
	public void setCurrentTable(String name) throws NGException {
		ITable table = getTable(name);
		if (table == null) {
			throw new NGException("No such driver: " + name);
		}
		for (ITable other : tables()) {
			other.setMute(other != table);
		}
		currentTable = table;
	}

	@Override
	public String reportTables() {
		StringBuilder report = new StringBuilder();
		for (ITable table : tables()) {
			report.append(table.toString());
		}
		return report.toString();
	}

	@Override
	public void unregisterTable(ITable table) {
		table.stop();
		tablesByName.remove(table.getName());
	}

	@Override
	public void resupply(ISupply supply, String tableName) throws NGException, BadSmellException {
		ITable table = getTable(tableName);
		if (table == null) {
			throw new NGException("No such driver: " + tableName);
		}
		int cutInAt = supply.getFlavor(0).getCutinAt();
		supply.replaceFlavor(0, Flavor.FlavorPart.TABLE_NAME, "");
		supply.replaceFlavor(0, Flavor.FlavorPart.CUTIN_AT, "");
		table.cutInSupply(supply, cutInAt);
	}

	@Override
	public ISupply input(Scanner scanner) throws BadSmellException {
		return loadSupply(scanner);
	}

	/**
	 * Called by a table in its round, holding its supply lock: the pending block for that table, or
	 * null after a short wait.
	 */
	@Override
	public ISupply quest() {
		for (ITable table : tables()) {
			Object lock = table.getSupplyLock();
			if (Thread.holdsLock(lock)) {
				if (table == questTable) {
					ISupply supply = questSupply;
					questTable = null;
					questSupply = null;
					return supply;
				}
				if (table.getStatus() != TableStatus.Hold) {
					return null;
				}
				try {
					lock.wait(QUEST_WAIT);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return null;
			}
		}
		return null;
	}

	private int state(ITable table) {
		synchronized (table.getSupplyLock()) {
			TableStatus status = table.getStatus();
			if (status != TableStatus.Running && status != TableStatus.Hold) {
				return CLOSED;
			}
			if (status == TableStatus.Running || table == questTable) {
				return BUSY;
			}
			if (!table.hasSupply()) {
				return IDLE;
			}
			return table.cloneSupply().getFlavor(0).isDelicious() ? BUSY : PAUSED;
		}
	}

	private static void pause() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Creates the table "main", then hands each line of the input to the current table once it is
	 * idle or paused. At the end of the input, waits for every table to settle and stops them all.
	 */
	public void start() {
		createTable("main");
		while (in.hasNextLine()) {
			String line = in.nextLine();
			ISupply block = null;
			String error = null;
			try {
				block = input(new Scanner(line));
			} catch (BadSmellException e) {
				error = e.getMessage();
			}
			if (!handOver(block, error)) {
				break;
			}
		}
		boolean busy = true;
		while (busy) {
			busy = false;
			for (ITable table : tables()) {
				busy |= state(table) == BUSY;
			}
			if (busy) {
				pause();
			}
		}
		for (ITable table : tables()) {
			table.stop();
		}
	}

	/**
	 * Waits until the current table is idle or paused, then hands it the block (or prints the
	 * error); false once the table is closed.
	 */
	private boolean handOver(ISupply block, String error) {
		while (true) {
			ITable table = currentTable;
			synchronized (table.getSupplyLock()) {
				if (table != currentTable) {
					continue; // changed while this thread waited for the lock
				}
				int state = state(table);
				if (state == CLOSED) {
					return false;
				}
				if (state != BUSY) {
					try {
						if (error != null) {
							println(table, error);
						} else if (block != null && !block.isEmpty() && state == IDLE) {
							questSupply = block;
							questTable = table;
							table.getSupplyLock().notifyAll();
						} else if (block != null) {
							table.deliciousSupply(block);
						}
					} catch (BadSmellException e) {
						println(table, e.getMessage());
					}
					return true;
				}
			}
			pause();
		}
	}
}
