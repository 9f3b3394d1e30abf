/*
 * Lets a script schedule, inspect and cancel named timed jobs through the table's CronJobManager.
 * schedule with no name prints every job, and with only a name prints that one. Given parameters,
 * it builds one of three forms: a delay in milliseconds, a fixed date and time, or a time repeated
 * on days of the week. The process text is parsed into an ISupply when the job is scheduled. When
 * the timer fires the manager calls work with that supply, and leave cancels all jobs.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.common.StringTools;
import com.github.dormevel.cronjob.CronJobManager;
import com.github.dormevel.cronjob.IWorker;
import com.github.dormevel.cronjob.WorkException;
import com.github.dormevel.dish_parser.BadSmellException;
import com.github.dormevel.dish_parser.IDish;
import com.github.dormevel.dish_parser.ISupply;

import java.text.ParseException;
import java.time.DayOfWeek;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

/**
 * Schedule a filed process.
 */
public class GuestCronJob extends AbstractSimpleGuest implements IWorker<ISupply> {

	private static final String FLAVOR_SCHEDULE = "schedule";

	private static final String FLAVOR_UNSCHEDULE = "unschedule";

	private static final String FLAVOR_UNSCHEDULE_ALL = "unscheduleAll";

	private static final String KEY_SCHEDULE_NAME = "scheduleName";

	/**
	 * scheduleTime<br/>
	 * Schedule to run the task once at {scheduleTime}. Format: hh:mm:ss
	 */
	private static final String KEY_SCHEDULE_TIME = "scheduleTime";

	/**
	 * scheduleDate<br/>
	 * Schedule to run the task once at {scheduleDate}. Format: yyyy-mm-dd
	 */
	private static final String KEY_SCHEDULE_DATE = "scheduleDate";

	/**
	 * scheduleInMilliseconds<br/>
	 * Schedule to run the task once at {scheduleInMilliseconds} milliseconds from NOW.
	 */
	private static final String KEY_SCHEDULE_IN_MILLISECONDS = "scheduleInMilliseconds";

	private static final String KEY_PROCESS = "process";

	/**
	 * Repeat {process} on day of week.
	 */
	private static final String KEY_REPEAT_ON = "repeatOn";

	@Override
	public void leave() {
		// Cancels every job held by the table's manager when this guest leaves the table.
		CronJobManager<ISupply> cronJobManager = this.myTable.getCronJobManager();
		cronJobManager.cancelAll();
	}

	@Override
	public String help(String flavor) {
		// A null or blank flavor yields an empty string rather than the leading line break used
		// for known flavors.
		if (flavor == null || flavor.trim().isEmpty())
			return "";
		flavor = flavor.trim();
		String help = "\r\n";
		if (flavor.equals(FLAVOR_SCHEDULE)) {
			help += "\r\n";
			help += FLAVOR_SCHEDULE + " scheduleName " + KEY_SCHEDULE_TIME + "=15:30:00 " + KEY_SCHEDULE_DATE
					+ "=2015-07-27 " + KEY_PROCESS + "=\"!go; set a_env=AP920DVL;"
					+ " load %scriptPath%common/env/startEnv.txt;\";";

			help += "\r\n";
			help += FLAVOR_SCHEDULE + " scheduleName " + KEY_SCHEDULE_IN_MILLISECONDS + "=(count down in milliseconds) "
					+ KEY_PROCESS + "=\"!go; set a_env=AP920DVL;" + " load %scriptPath%common/env/startEnv.txt;\";";

			help += "\r\n";
			help += FLAVOR_SCHEDULE + " scheduleName " + KEY_SCHEDULE_TIME + "=15:30:00 " + KEY_REPEAT_ON
					+ "=MONDAY:TUESDAY:WEDNESDAY:THURSDAY:FRIDAY " + KEY_PROCESS + "=\"!go; set a_env=AP920DVL;"
					+ " load %scriptPath%common/env/startEnv.txt;\";";

			help += "\r\n";
			help += FLAVOR_SCHEDULE + " scheduleName; (To show details/status of a schedule.)";
		} else if (flavor.equals(FLAVOR_UNSCHEDULE)) {
			help += FLAVOR_UNSCHEDULE + " scheduleName; (To cancel a shedule.)";
		} else if (flavor.equals(FLAVOR_UNSCHEDULE_ALL)) {
			help += FLAVOR_UNSCHEDULE_ALL + "; (To cancel all shedules.)";
		}

		return help;
	}

	@Override
	public String[] getFlavors() {
		return new String[] {FLAVOR_SCHEDULE, FLAVOR_UNSCHEDULE, FLAVOR_UNSCHEDULE_ALL };
	}

	@Override
	protected Feedback have(IDish dish) {
		CronJobManager<ISupply> cronJobManager = this.myTable.getCronJobManager();

		String cmd = dish.getFlavor().getFlavorName();

		// The schedule name may come from scheduleName or from the main element.
		String name = dish.getStringElement(KEY_SCHEDULE_NAME, "main");
		if (cmd.equals(FLAVOR_SCHEDULE)) {
			// show scheduler
			if (name.isEmpty()) {
				// show all
				myTable.println(cronJobManager.toString());
			} else {
				String sInMilliseconds = dish.getStringElement(KEY_SCHEDULE_IN_MILLISECONDS);
				String sTime = dish.getStringElement(KEY_SCHEDULE_TIME);
				String sDate = dish.getStringElement(KEY_SCHEDULE_DATE);
				String sRepeatOn = dish.getStringElement(KEY_REPEAT_ON);
				String sProcess = dish.getStringElement(KEY_PROCESS);

				// With a name and none of the five parameters, the command is a query for that
				// schedule, not a new job.
				if (sInMilliseconds.isEmpty() && sTime.isEmpty() && sDate.isEmpty() && sRepeatOn.isEmpty()
						&& sProcess.isEmpty()) {
					// show scheduler
					if (cronJobManager.contains(name)) {
						myTable.println(cronJobManager.toString(name));
					} else
						return new Feedback(Feedback.EStatus.FAIL, "No such schedule: " + name);
				} else {
					// add schedulers
					if (cronJobManager.contains(name))
						return new Feedback(Feedback.EStatus.FAIL, "Duplicated schedule: " + name);

					try {
						// Checked in this order: the millisecond form wins whenever delay and
						// process are both given, ignoring time, date and repeatOn. The date form
						// needs repeatOn empty and the repeat form needs date empty, so time, date
						// and repeatOn together fall to the wrong-parameters reply.
						if (!sInMilliseconds.isEmpty() && !sProcess.isEmpty()) {
							// a one shot job in milliseconds
							oneShot(cronJobManager, name, sInMilliseconds, sProcess);
						} else if (!sTime.isEmpty() && !sDate.isEmpty() && sRepeatOn.isEmpty() && !sProcess.isEmpty()) {
							// a one shot job according scheduleTime and scheduleDate
							oneShot(cronJobManager, name, sTime, sDate, sProcess);
						} else if (!sTime.isEmpty() && sDate.isEmpty() && !sRepeatOn.isEmpty() && !sProcess.isEmpty()) {
							// a repeat job
							repeatJob(cronJobManager, name, sTime, sRepeatOn, sProcess);
						} else
							return new Feedback(Feedback.EStatus.FAIL,
									"Wrong parameters! Please type \"help schedule\" for help.");
					} catch (ParseException e) {
						return new Feedback(Feedback.EStatus.FAIL,
								"Date or Time format error! Please type \"help schedule\" for help.");
					} catch (IllegalArgumentException e) {
						return new Feedback(Feedback.EStatus.FAIL,
								"Day of week format error! Please type \"help schedule\" for help.");
					} catch (BadSmellException e) {
						return new Feedback(Feedback.EStatus.FAIL,
								"Bad dish_parser! Please type \"help schedule\" for help.");
					} catch (Exception e) {
						return new Feedback(Feedback.EStatus.FAIL,
								"Unknown error! Please type \"help schedule\" for help.");
					}
				}
			}
		} else if (cmd.equals(FLAVOR_UNSCHEDULE)) {
			if (name.isEmpty())
				return new Feedback(Feedback.EStatus.FAIL, "Missing parameter: " + KEY_SCHEDULE_NAME);
			cronJobManager.cancel(name);
		} else if (cmd.equals(FLAVOR_UNSCHEDULE_ALL)) {
			cronJobManager.cancelAll();
		}
		return Feedback.yami();
	}

	private void repeatJob(CronJobManager<ISupply> cronJobManager, String name, String sTime,
			String sRepeatOnDaysOfWeek, String sProcess) throws ParseException, BadSmellException {
		// Only the time-of-day part is parsed here; the days come from repeatOn.
		Date time = CronJobManager.formatTime.parse(sTime);
		Set<DayOfWeek> repeatOnDaysOfWeek = CronJobManager.parseDaysOfWeek(sRepeatOnDaysOfWeek);
		Set<Integer> repeatOn = new HashSet<>();
		for (DayOfWeek dayOfWeek : repeatOnDaysOfWeek) {
			// Shift to Sunday-first numbering: 1 (Sunday) ~ 7 (Saturday)
			int on = dayOfWeek.getValue();
			on = on + 1;
			if (on > Calendar.SATURDAY)
				on = Calendar.SUNDAY;
			repeatOn.add(on);
		}
		// Parsing the process here means a malformed process throws BadSmellException before
		// anything is scheduled.
		ISupply subject = myTable.getMyHost().loadSupply(new Scanner(sProcess));
		cronJobManager.addTimerTask(this, name, true, true, repeatOn, null, time, subject);
	}

	private void oneShot(CronJobManager<ISupply> cronJobManager, String name, String sInMilliseconds, String sProcess)
			throws ParseException, BadSmellException {
		// Fires once at now plus the delay, e.g. 5000 means five seconds from now; the same
		// instant is passed as both date and time.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.MILLISECOND, StringTools.parsePositiveInteger(sInMilliseconds));
		Date date = cal.getTime();
		Date time = cal.getTime();
		ISupply subject = myTable.getMyHost().loadSupply(new Scanner(sProcess));
		cronJobManager.addTimerTask(this, name, true, false, /* repeatOn */null, date, time,
				subject);
	}

	private void oneShot(CronJobManager<ISupply> cronJobManager, String name, String sTime, String sDate,
			String sProcess) throws ParseException, BadSmellException {
		// Both strings are parsed with the manager's shared formats; either mismatch throws
		// ParseException and nothing is scheduled.
		Date date = CronJobManager.formatDate.parse(sDate);
		Date time = CronJobManager.formatTime.parse(sTime);
		ISupply subject = myTable.getMyHost().loadSupply(new Scanner(sProcess));
		cronJobManager.addTimerTask(this, name, true, false, /* repeatOn */null, date, time,
				subject);
	}

	/**
	 * Index 0 puts the job's steps ahead of whatever the table already has queued.
	 */
	@Override
	public void work(ISupply subject) throws WorkException {
		// The whole process goes in once, in its order; a repeating schedule hands over the same
		// subject every time, so a copy goes in.
		myTable.cutInSupply(subject.clone(), 0);
	}

}
