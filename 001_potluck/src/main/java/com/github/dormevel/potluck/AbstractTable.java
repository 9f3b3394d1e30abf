/*
 * A table runs a background loop that takes single-line supplies one at a time from its queue,
 * under supplyLock. Each item is forwarded to another table through the host, expanded as an alias
 * from the environment, or cooked into a dish and served to the guest registered for its flavor.
 * The guest's feedback decides what happens next: stacking generated supply, cutting in an onFail
 * script, or putting the item back undelicious with the table on Hold. setMyHost links
 * environments and starts a detector that unregisters a Dead table, and stop expires and detaches
 * the table.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.EasyJson;
import com.github.dormevel.common.Feedback;
import com.github.dormevel.common.Heart;
import com.github.dormevel.common.MapStringToObject;
import com.github.dormevel.common.MyEnvironment;
import com.github.dormevel.common.MyEscaper;
import com.github.dormevel.common.NGException;
import com.github.dormevel.common.Sys;
import com.github.dormevel.cronjob.CronJobManager;
import com.github.dormevel.dish_parser.BadSmellException;
import com.github.dormevel.dish_parser.Flavor;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.ISupply;
import com.github.dormevel.dish_parser.Trace;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * All implementation independent functionalities are added here.
 * 
 * Unless you fully understand the logic of the root class, you are not supposed
 * to inherit it.
 */
public abstract class AbstractTable implements ITable {
	/**
	 * Holds this table's variables such as this.tableName; once a host is set, its upper
	 * environment is the host's environment.
	 */
	protected MyEnvironment myEnvironment = new MyEnvironment();
	/**
	 * Guards the queue and the loop's work in round; getSupplyLock returns it, so a caller holding
	 * it excludes the loop while making several queue changes.
	 */
	protected final Object supplyLock = new Object();

	private final static Logger log = Logger.getLogger(AbstractTable.class.getName());

	private String name = null;
	private IHost myHost = null;
	private ISupply supply = null;
	/**
	 * Keys are flavor names; one guest may appear under several keys, one for each flavor it
	 * declares.
	 */
	private MapStringToObject<IGuest> guestsByFlavor = new MapStringToObject<IGuest>();
	/**
	 * Starts true, so println and print only log until setMute(false); printlnUrgent ignores this
	 * flag.
	 */
	private boolean mute = true;
	/**
	 * Volatile because the loop thread reads it outside the lock in its while condition.
	 */
	private volatile TableStatus status = null;
	private CronJobManager<ISupply> cronJobManager;
	private ScheduledExecutorService executorService;
	{
		// The instance initializer runs before the constructor body, so the manager exists before
		// initialize.
		cronJobManager = new CronJobManager<ISupply>();
	}

	public AbstractTable() {
		// Leaves status Hold, which keeps a thread started by start alive while it waits for work.
		initialize();
	}

	@Override
	public void initialize() {
		synchronized (supplyLock) {
			myHost = null;
			supply = null;
			mute = true;
			status = TableStatus.Hold;
		}
	}

	@Override
	public void initEnvironment() {
		myEnvironment.clear();
		myEnvironment.put("this.tableName", name);
		myEnvironment.put("this.startDateIso", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date()));
	}

	@Override
	public void start() {

		// The thread lives while status is Running or Hold, and any other status ends it. The
		// status is checked again inside the lock because stop can change it between the loop test
		// and taking the lock.
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (status.equals(TableStatus.Running) || status.equals(TableStatus.Hold)) {
					synchronized (supplyLock) {
						if (status.equals(TableStatus.Running) || status.equals(TableStatus.Hold)) {
							round();
						}
					}
					Thread.yield();
				}
			}

		}).start();

		if(myHost != null) {
			printlnUrgent("Driver \""+getName()+"\" is started.");
		}
	}

	@Override
	public void println(String text) {
		// A null text is shown as "(null)" rather than failing.
		text = text == null ? "(null)" : text;
		log.info(text);
		if (!mute && myHost != null) {
			myHost.println(this, text);
		}
	}

	@Override
	public void print(String text) {
		text = text == null ? "(null)" : text;
		log.info(text);
		if (!mute && myHost != null) {
			myHost.print(this, text);
		}
	}

	@Override
	public void printlnUrgent(String line) {
		// Null becomes an empty line, and the host is told even while muted.
		line = line == null ? "" : line.trim();
		log.info(line);
		if (myHost != null) {
			myHost.println(this, line);
		}
	}

	@Override
	public void setMyHost(IHost myHost) {
		if (myHost != null) {
			getMyEnvironment().setUpperEnvironment(myHost.getMyEnvironment());
		}

		this.myHost = myHost;

		if (myHost != null) {

			// Periodically unregister this table from the host once it is dead.
			executorService = Executors.newSingleThreadScheduledExecutor();
			executorService.scheduleWithFixedDelay(new ScheduleDeadDetective(myHost, this), 60, 60, TimeUnit.SECONDS);

		} else {

			// Clear.
			if (executorService != null) {
				executorService.shutdown();
				executorService = null;
			}
			// Iterates keys, so a guest mapped under several flavors gets leave once per flavor.
			for (String key : guestsByFlavor.keySet()) {
				IGuest feedee = guestsByFlavor.get(key);
				feedee.leave();
			}
			guestsByFlavor.clear();

		}
	}

	@Override
	public IHost getMyHost() {
		return myHost;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void initSupply(ISupply initSupply) {
		synchronized (supplyLock) {
			supply = initSupply;
		}
	}

	@Override
	public void setMute(boolean mute) {
		this.mute = mute;
	}

	@Override
	public IGuest getFeedeeByFlavor(String cmd) {
		return guestsByFlavor.get(cmd);
	}

	@Override
	public TableStatus getStatus() {
		return status;
	}

	@Override
	public void setStatus(TableStatus status) {
		// Repeating the current status is a no-op; only moves into Hold are announced, e.g.
		// "Running-->Hold".
		if (status.equals(this.status)) {
			return; // Need no change.
		}
		if (status == TableStatus.Hold) {
			printlnUrgent("TableStatus changed: " + this.status.toString() + "-->" + status.toString());
		}
		this.status = status;
	}

	/***
	 * Cook it when no one is looking.
	 * 
	 * @throws BadSmellException
	 */
	@Override
	public void deliciousSupply(ISupply supply) throws BadSmellException {
		synchronized (supplyLock) {
			if (supply == null || supply.size() <= 0) {
				return;
			}

			if (supply.size() == 1) {
				supply.beDelicious(true);
			}

			this.supply.cutInSupply(supply, 0);
		}
	}

	@Override
	public boolean hasSupply() {
		return supply.size() > 0;
	}

	@Override
	public int countSupply() {
		return supply.size();
	}

	public String printSupply() {
		return supply.toString();
	}

	@Override
	public ISupply removeSupply(int index) {
		synchronized (supplyLock) {
			return supply.removeSupply(index);
		}
	}

	@Override
	public void cutInSupply(ISupply supply, int cutInAt) {
		synchronized (supplyLock) {
			this.supply.cutInSupply(supply, cutInAt);
		}
	}

	@Override
	public void clearSupply() {
		synchronized (supplyLock) {
			supply.clear();
		}
	}

	@Override
	public void register(IGuest guest) {
		for (String flavor : guest.getFlavors()) {
			guestsByFlavor.put(flavor, guest);
		}
	}

	@Override
	public MyEnvironment getMyEnvironment() {
		return myEnvironment;
	}

	@Override
	public void appendSupply(ISupply supply) {
		synchronized (supplyLock) {
			this.supply.appendSupply(supply);
		}
	}

	@Override
	public String toString() {
		String currentTableName = myHost.getCurrentTable().getName();
		String printingTableName = getName();
		StringBuilder sb = new StringBuilder();
		sb.append(Sys.LBR);
		sb.append("{");
		sb.append("\"tableName\":" + "\"" + printingTableName + "\""+",");
		sb.append("\"focus\":" + (printingTableName.equals(currentTableName)) + ",");
		sb.append("\"status\":" + "\"" + getStatus().toString() + "\""+",");
		sb.append("\"queue\":" + supply.size() + ",");
		sb.append("\"mute\":" + mute + "");
		sb.append("}");
		return sb.toString();
	}

	@Override
	public void printTables() {
		println(getMyHost().reportTables());
	}

	@Override
	public String dynamic(String text) {
		if (text == null) {
			return "";
		}

		String dynamic = getMyEnvironment().replaceVariables(text);
		dynamic = MyEscaper.unescape(dynamic);
		if (!dynamic.equals(text)) {
			println("Dynamic: " + dynamic);
		}
		return dynamic;
	}

	@Override
	public ISupply cloneSupply() {
		synchronized (supplyLock) {
			return supply.clone();
		}
	}
	
	@Override
	public Set<String> getFlavorsByRegex(String flavorRegex){
		return guestsByFlavor.getKeySet(flavorRegex);
	}

	/**
	 * Upper bound on serve calls while a guest answers STALE_ELEMENT; the first attempt counts, so
	 * at most 5 calls.
	 */
	private static final int RETRY_STALE_ELEMENT = 5;

	/**
	 * One step of the loop, always called from the loop thread while holding supplyLock.
	 */
	private void round() {
		if (myHost == null) {
			log.debug("The host is dead.");
			return;
		}

		// With an empty queue the host is asked for a task; if none comes, Running drops to Hold
		// and other states are left as they are.
		if (supply == null || supply.size() == 0) {
			// Try to have a feed.
			ISupply task = myHost.quest();
			if (task == null || task.size() <= 0) {
				if (status.equals(TableStatus.Running)) { // a table closed meanwhile stays closed
					setStatus(TableStatus.Hold);
				}
				return;
			}
			if (supply == null) { // started without initSupply: the host's initial queue
				initSupply(myHost.initSupply());
			}
			cutInSupply(task, 0); // The Pre-init command must run first. Consider
									// multithreading, do it before set RUNNING
									// state.
			setStatus(TableStatus.Running);
		}

		// Takes the head item; only a supply with exactly one line is dispatched, anything else
		// puts the table on Hold.
		ISupply supplyForCook = supply.removeSupply(0);

		/* Dispatch: */
		try {
			if (supplyForCook == null || supplyForCook.size() != 1) {
				setStatus(TableStatus.Hold);
				return;
			}
			Flavor flavor = supplyForCook.getFlavor(0);
			String targetTableName = dynamic(flavor.getTableName());
			// Forwards when the resolved table name is non-blank and not this table, or when the
			// flavor asks for a positive cut-in position. In the second case a blank name means
			// this table, e.g. table "t1" resupplies to itself through the host.
			if ((targetTableName != null && !targetTableName.trim().isEmpty() && !targetTableName.equals(getName()))
					|| flavor.getCutinAt() > 0) {
				if (targetTableName == null || targetTableName.trim().isEmpty()) {
					targetTableName = getName();
				}
				myHost.resupply(supplyForCook, targetTableName);
				return;
			}
			// On Hold only delicious items run; others go back to the head and wait until
			// something sets Running or marks them delicious.
			if (!flavor.isDelicious() && getStatus().equals(TableStatus.Hold)) {
				supply.cutInSupply(supplyForCook, 0);
				return;
			}
		} catch (Exception e) {
			// A dispatch failure holds the table and re-queues the single-line item undelicious at
			// the head, so it won't run again while the table stays on Hold.
			setStatus(TableStatus.Hold);
			printlnUrgent(e.getMessage());

			if (supplyForCook != null && supplyForCook.size() == 1) {
				try {
					supplyForCook.beDelicious(false);
					supply.cutInSupply(supplyForCook, 0);
				} catch (BadSmellException e1) {
					printlnUrgent(e1.getMessage());
				}
			}
			return;
		}

		/* Cook it. */
		try {
			// cook returns null when no guest handles the flavor, which leads to the alias lookup
			// below.
			IDish firstDish = cook(supplyForCook);
			List<Trace> stack = supplyForCook.getStack(0);
			if (firstDish == null) {
				String alias = supplyForCook.getFlavor(0).getFlavorName();
				// Looks up an alias first by flavor name, then by the whole line with the
				// delicious mark cleared on a clone, so the original keeps its mark. Non-blank
				// alias text is loaded by the host, inherits this item's stack and runs in its
				// place.
				String aliasOf = getMyEnvironment().getString(alias);
				if (null == aliasOf) {
					ISupply s = supplyForCook.clone();
					s.beDelicious(false);
					aliasOf = getMyEnvironment().getString(s.getLine(0));
				}
				if (null != aliasOf) {
					aliasOf = MyEscaper.unescape(aliasOf);
					if (!aliasOf.trim().isEmpty()) {
						ISupply aliasSupply = myHost.loadSupply(new Scanner(aliasOf));
						aliasSupply.addStack(stack);
						cutInSupply(aliasSupply, 0);
						return;
					}
				}
			}

			if (null == firstDish)
				throw new NGException("Invalid command: "+supplyForCook.getLine(0));
			
			println("\r\n" + supplyForCook.getLine(0));
			String firstDishFlavor = firstDish.getFlavor().getFlavorName();
			IGuest feedee = getFeedeeByFlavor(firstDishFlavor);
			if(null==feedee)
				throw new NGException("Unknown command: "+supplyForCook.getLine(0));
			
			// Serves the dish again only while the guest reports STALE_ELEMENT; each attempt's
			// message is printed.
			int retry = RETRY_STALE_ELEMENT;
			Feedback feedback = null;
			do {
				feedback = feedee.serve(firstDish);
				println("\r\n" + feedback.getMessage());
				retry--;
			} while (feedback.getStatus().equals(Feedback.EStatus.STALE_ELEMENT) && retry > 0);
			

			switch (feedback.getStatus()) {
			case YAMI:
				// On success the guest's one-stack trace, if non-empty, is appended to this item's
				// trace stack.
				String oneStack = feedback.getOneStack();
				if (!oneStack.isEmpty()) {
					stack.add(new Trace(oneStack));
				}
				log.info("History command: " + supplyForCook.toString());

				// Cut in generated supply:
				int cutInCount = feedback.getCutInCount();
				// The first cutInCount queue items receive this stack. If the stack contains an
				// "in" trace, that trace is removed and a hold item carrying "in:<stack>" goes in
				// front; the count grows by one so the hold item also gets the stack. For example,
				// with 2 generated items, 3 items receive it.
				if (cutInCount > 0) {
					
					Trace goIn = new Trace("in");
					if (stack.contains(goIn)) {
						stack.remove(goIn);
						ISupply beHold = getMyHost().getTemplateSupply();
						GuestHold.beHold(beHold, "\"in:" + stack.toString() + "\"");
						supply.cutInSupply(beHold, 0);
						cutInCount++;
					}
					
					supply.addStack(cutInCount, stack);
					return;
				} else if (stack.contains(new Trace("in"))) {
					ISupply beHold = getMyHost().getTemplateSupply();
					GuestHold.beHold(beHold, "\"in:" + stack.toString() + "\"");
					supply.cutInSupply(beHold, 1);
					return;
				}
				return;

			// FAIL, or STALE_ELEMENT after the retries run out, runs the dish's onFail script if
			// one is given, otherwise it becomes an error.
			case FAIL:
			case STALE_ELEMENT:
				String onFail = dynamic(firstDish.getStringElement("onFail"));
				if (onFail == null || onFail.isEmpty()) {
					throw new NGException("Fail... \r\n" + feedback.getMessage());
				} else {
					// The onFail script keeps the failing dish's stack plus an "onFail" marker and
					// runs next.
					ISupply supply = myHost.input(new Scanner(onFail));
					supply.addStack(firstDish.getSupply().getStack(0));
					supply.addStack("onFail");
					cutInSupply(supply, 0);
					return;
				}

			case YAKI:
				throw new NGException("Error...\r\n" + feedback.getMessage());

			default:
				throw new NGException("Unknown...\r\n" + feedback.getMessage());
			}

		} catch (Exception e) {
			// Any failure holds the table and puts the item back undelicious at the head; the
			// finally block prints the queue size on every exit, including the returns above.
			printlnUrgent(e.getMessage());
			setStatus(TableStatus.Hold);
			if (supplyForCook != null) {
				try {
					supplyForCook.beDelicious(false);
				} catch (BadSmellException e1) {
					e1.printStackTrace();
				}
				supply.cutInSupply(supplyForCook, 0);
			}
			return;
		} finally {
			promptQueueSize();
		}
	}

	/**
	 * A null supply or a flavor with no guest gives null; more than one line or a blank flavor
	 * name throws. Otherwise the guest's selfCook is tried, with defaultCook used if it throws
	 * BadSmellException.
	 */
	private IDish cook(ISupply oneSupply) throws BadSmellException {
		if (oneSupply == null) {
			return null;
		}

		if (oneSupply.size() != 1) {
			throw new BadSmellException("Too many inputs.");
		}

		String flavorName = oneSupply.getFlavor(0).getFlavorName();
		if (flavorName == null || flavorName.isEmpty()) {
			throw new BadSmellException("No command: " + oneSupply);
		}

		IGuest theHandler = getFeedeeByFlavor(flavorName);
		if (theHandler == null) {
			return null;
		}

		IDish dish = myHost.getTemplateDish();
		
		try {
			dish = theHandler.selfCook(oneSupply);
		} catch (BadSmellException e) {
			dish = defaultCook(oneSupply);
		}

		return dish;
	}

	@Override
	public void promptQueueSize() {
		if (supply != null) {
			println("\r\n" + supply.size() + " in queue.");
		}
	}

	@Override
	public Object getSupplyLock() {
		return supplyLock;
	}

	@Override
	public CronJobManager<ISupply> getCronJobManager() {
		return cronJobManager;
	}


	@Override
	public Set<IGuest> cloneGuests() {
		// Values hold one entry per flavor, so a guest registered under n flavors is cloned n
		// times.
		Collection<IGuest> guests = this.guestsByFlavor.values();
		Set<IGuest> cloneGuests = new HashSet<IGuest>(guests.size());
		for (IGuest guest : guests) {
			cloneGuests.add(guest.cloneGuest());
		}
		return cloneGuests;
	}

	@Override
	public void putAllGuests(Set<IGuest> guests) {
		if (null == guests || guests.size() <= 0) {
			return;
		}
		for (IGuest guest : guests) {
			String flavors[] = guest.getFlavors();
			for (String flavor : flavors) {
				this.guestsByFlavor.put(flavor, guest);
			}
		}
	}

	@Override
	public void broadcastStop() {
		Collection<IGuest> guests = this.guestsByFlavor.values();
		for (IGuest guest : guests) {
			guest.receiveBroadCast(IGuest.BroadCast.STOP);
		}
	}

	@Override
	public String jsonHelp() {
		// Produces an array of single-key objects, e.g. [{"a":"..."},{"b":"..."}]; the trailing
		// comma is dropped only when at least one flavor exists.
		Set<String> flavors = guestsByFlavor.keySet();
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (String flavor : flavors) {
			IGuest guest = getFeedeeByFlavor(flavor);
			sb.append("{\"" + flavor + "\":\"" + EasyJson.escapeJson(guest.help(flavor)) + "\"},");
		}
		if (flavors.size() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append("]");
		return sb.toString();
	}
	
	@Override
	public boolean seeout(String name) {
		Set<String> rm = new HashSet<String>();
		for(String f : guestsByFlavor.keySet()) {
			IGuest g = guestsByFlavor.get(f);
			if(g instanceof GuestBean) {
				GuestBean b = (GuestBean) g;
				if(name.equals(b.getName())) {
					rm.add(f);
				}
			}
		}
		if(rm.size()>0) {
			for(String f : rm) {
				IGuest g = guestsByFlavor.remove(f);
				g.setMyTable(null);
			}
			return true;
		}
		return false;
	}
	
	private final Heart heart = new Heart();

	public Heart getHeart() {
		return heart;
	}

	@Override
	public boolean stop() {
		synchronized (supplyLock) {
			try {
				setStatus(TableStatus.Expire);
				setMute(true);
				setMyHost(null);
				initSupply(null);

				if (executorService != null && !executorService.isShutdown()) {
					executorService.shutdownNow();
				}

				return true;

			} catch (Exception e) {
				e.printStackTrace();
				log.error(e.getMessage());
			}

			return false;
		}
	}
	
	/**
	 * Runs on the scheduler; it unregisters the table from the host only once the table's status
	 * is Dead.
	 */
	private class ScheduleDeadDetective implements Runnable{
		private IHost host = null;
		private ITable table = null;
		public ScheduleDeadDetective(IHost host, ITable table) {
			this.host = host;
			this.table = table;
		}
		@Override
		public void run() {
			if(table!=null && table.getStatus().equals(TableStatus.Dead) && host !=null) {
				host.unregisterTable(table);
			}
		}
	}
}
