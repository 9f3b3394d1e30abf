/*
 * Named schedules, each run by its own Timer thread. addTimerTask works out the first run and
 * registers a Job, and a one-shot removes itself once it fires. Every access to the map is
 * synchronized on the manager, and Job.run takes the same lock.
 */
package com.github.dormevel.cronjob;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Named schedules, each run by its own Timer: once at a day and time, or every day at a time on
 * some days of the week.
 */
public class CronJobManager<T> {

	/**
	 * Not lenient, so parsing rejects values such as 25:00:00 instead of rolling them over.
	 */
	public static final SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
	public static final SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
	static {
		formatTime.setLenient(false);
		formatDate.setLenient(false);
	}

	private static final long ONE_DAY = 24L * 60 * 60 * 1000;

	/**
	 * A TreeMap, so toString lists the schedules by name.
	 */
	private final Map<String, Job> jobs = new TreeMap<String, Job>();

	/**
	 * "MONDAY:FRIDAY"; IllegalArgumentException on a bad day.
	 */
	public static Set<DayOfWeek> parseDaysOfWeek(String days) {
		Set<DayOfWeek> daysOfWeek = new LinkedHashSet<DayOfWeek>();
		for (String day : days.split(":")) {
			// Each part is trimmed and upper-cased, so " monday: friday" gives {MONDAY, FRIDAY}.
			daysOfWeek.add(DayOfWeek.valueOf(day.trim().toUpperCase()));
		}
		return daysOfWeek;
	}

	/**
	 * @param repeatOn the Calendar.DAY_OF_WEEK of the days that a repeating schedule runs on
	 * @param date     the day of a one shot
	 * @param time     the clock time of the runs
	 */
	public synchronized void addTimerTask(IWorker<T> worker, String name, boolean daemon, boolean repeat,
			Set<Integer> repeatOn, Date date, Date time, T subject) {
		// Only a repeating job keeps its days; Job.run treats a null repeatOn as a one-shot.
		Job job = new Job(worker, name, new Timer(name, daemon), repeat ? repeatOn : null, subject);
		Calendar first = Calendar.getInstance();
		first.setTime(repeat ? new Date() : date);
		Calendar clock = Calendar.getInstance();
		clock.setTime(time);
		// The date comes from first and the clock fields from time, so the date part of time is
		// ignored.
		for (int field : new int[] { Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND }) {
			first.set(field, clock.get(field));
		}
		if (repeat) {
			// If today's time has already passed, the first run moves to tomorrow. The timer then
			// fires every 24 hours, and Job.run skips days that are not in repeatOn.
			if (first.getTimeInMillis() < System.currentTimeMillis()) {
				first.add(Calendar.DATE, 1);
			}
			job.timer.scheduleAtFixedRate(job, first.getTime(), ONE_DAY);
		} else {
			// java.util.Timer runs a one-shot at once when its time is already past.
			job.timer.schedule(job, first.getTime());
		}
		job.next = first.getTime();
		jobs.put(name, job);
	}

	public synchronized boolean contains(String name) {
		return jobs.containsKey(name);
	}

	public synchronized void cancel(String name) {
		Job job = jobs.remove(name);
		if (job != null) {
			job.timer.cancel();
		}
	}

	public synchronized void cancelAll() {
		for (Job job : jobs.values()) {
			job.timer.cancel();
		}
		jobs.clear();
	}

	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		for (String name : jobs.keySet()) {
			sb.append(toString(name)).append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * The schedule's name, next run, days and process.
	 */
	public synchronized String toString(String name) {
		Job job = jobs.get(name);
		if (job == null) {
			return "";
		}
		Set<DayOfWeek> days = new LinkedHashSet<DayOfWeek>();
		if (job.repeatOn != null) {
			for (int day : job.repeatOn) {
				// Sunday 1 gives (1+5)%7+1 = 7 (DayOfWeek.SUNDAY); Monday 2 gives (2+5)%7+1 = 1
				// (MONDAY).
				days.add(DayOfWeek.of((day + 5) % 7 + 1)); // 1 (Sunday) ~ 7 (Saturday)
			}
		}
		String next = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(job.next);
		return name + ": next=" + next + " repeatOn=" + days + " process=" + job.subject;
	}

	private class Job extends TimerTask {
		private final IWorker<T> worker;
		private final String name;
		private final Timer timer;
		private final Set<Integer> repeatOn;
		private final T subject;
		private Date next;

		Job(IWorker<T> worker, String name, Timer timer, Set<Integer> repeatOn, T subject) {
			this.worker = worker;
			this.name = name;
			this.timer = timer;
			this.repeatOn = repeatOn;
			this.subject = subject;
		}

		@Override
		public void run() {
			// The map and next are updated under the manager's lock, but the worker is called
			// outside it, so a long job does not block the other calls.
			synchronized (CronJobManager.this) {
				if (repeatOn == null) {
					jobs.remove(name);
					timer.cancel(); // this run goes on
				} else {
					next = new Date(scheduledExecutionTime() + ONE_DAY);
				}
			}
			if (repeatOn == null || repeatOn.contains(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))) {
				try {
					worker.work(subject);
				} catch (WorkException e) {
					System.err.println(name + ": " + e.getMessage());
				}
			}
		}
	}
}
