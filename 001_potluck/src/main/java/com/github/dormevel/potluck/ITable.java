/*
 * Declares what an interpreter table offers its guests and its host. That covers lifecycle
 * (initialize, start, stop), plain and urgent output, and a status. It also covers a queue of
 * pending supplies with index-based removal and cut-in insertion, plus a variable environment with
 * dynamic substitution. Guests are registered and looked up by flavor, and the table carries a
 * cron job manager over supplies.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.MyEnvironment;
import com.github.dormevel.cronjob.CronJobManager;
import com.github.dormevel.dish_parser.BadSmellException;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.ISupply;

import java.util.Set;

/**
 * One interpreter (shown to users as a driver) with its own queue, variables and thread.
 */
public interface ITable {

	void initialize();

	void initEnvironment();

	void start();

	boolean stop();

	void println(String text);

	void print(String text);

	void printlnUrgent(String line);

	void setMyHost(IHost myHost);

	IHost getMyHost();

	String getName();

	void setName(String name);

	void initSupply(ISupply initSupply);

	void setMute(boolean mute);

	IGuest getFeedeeByFlavor(String flavor);

	TableStatus getStatus();

	void setStatus(TableStatus status);

	void deliciousSupply(ISupply supply) throws BadSmellException;

	boolean hasSupply();

	int countSupply();

	/**
	 * GuestSkip calls this repeatedly with index 0 to drop lines from the front of the queue.
	 */
	ISupply removeSupply(int index);

	/**
	 * cutInAt is a position in the pending queue. GuestStepSet passes 0 to place a whole supply
	 * ahead of every queued line.
	 */
	void cutInSupply(ISupply supply, int cutInAt);

	void clearSupply();

	void appendSupply(ISupply supply);

	ISupply cloneSupply();

	void register(IGuest guest);

	MyEnvironment getMyEnvironment();

	void printTables();

	String dynamic(String text);

	Set<String> getFlavorsByRegex(String flavorRegex);

	void promptQueueSize();

	Object getSupplyLock();

	CronJobManager<ISupply> getCronJobManager();

	Set<IGuest> cloneGuests();

	void putAllGuests(Set<IGuest> guests);

	void broadcastStop();

	String jsonHelp();

	boolean seeout(String name);

	IDish defaultCook(ISupply oneSupply) throws BadSmellException;
}
