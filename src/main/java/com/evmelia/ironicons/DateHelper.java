/*
 * Turns epoch-millisecond timestamps into display strings relative to the current clock, and
 * answers same-day, same-year and recency questions. The formatting methods share one cascade of
 * checks: today, then yesterday, then within the last seven days, then (in some methods) the
 * current calendar year, and finally a full date. The first check that matches decides the result.
 * Each call reads System.currentTimeMillis() again, so the same timestamp formats differently as
 * time passes.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateHelper {

	private static final int MILLIS_IN_MINUTE = 60 * 1000;
	/**
	 * Counted in seconds, not milliseconds; only isRecent uses it.
	 */
	private static final long SECONDS_IN_WEEK = 604800L;
	static final int MILLIS_IN_HOUR = 3600 * 1000;
	static final long MILLIS_IN_TWO_MINUTES = 2 * MILLIS_IN_MINUTE;
	static final long MILLIS_IN_FIVE_MINUTES = 5 * MILLIS_IN_MINUTE;
	static final long MILLIS_IN_THREE_HOURS = 3 * MILLIS_IN_HOUR;
	/**
	 * 24*3600*1000 = 86,400,000 is computed as an int and fits, then widens to long. The constants
	 * below multiply this long value, so MILLIS_IN_YEAR (31,536,000,000) does not overflow.
	 */
	static final long MILLIS_IN_DAY = 24 * 3600 * 1000;
	static final long MILLIS_IN_WEEK = MILLIS_IN_DAY * 7;
	/**
	 * A month is a fixed 30 days and a year a fixed 365 days; calendar lengths are not consulted.
	 */
	static final long MILLIS_IN_MONTH = MILLIS_IN_DAY * 30;
	static final long MILLIS_IN_NINETY_DAYS = MILLIS_IN_DAY * 90;
	static final long MILLIS_IN_YEAR = MILLIS_IN_DAY * 365;


    private DateHelper() {
	}

	/**
	 * Example: an event three days ago at 15:05 is neither today nor yesterday. Its age,
	 * 259,200,000 ms, is below one week, so the result is the abbreviated weekday, " at ", and the
	 * short time. A future timestamp that is not today or tomorrow-as-yesterday has a negative age
	 * and also takes the weekday branch.
	 */
	static String getAccurateFormattedDate(Context context, long timestamp) {

		long currentTimestamp = System.currentTimeMillis();

		// Days are matched by comparing formatted date strings in the default time zone, not by
		// elapsed time. An event at 23:59 seen at 00:01 is only two minutes old but still counts
		// as yesterday.
		String eventDate = DateFormat.getDateInstance().format(timestamp);
		String today = DateFormat.getDateInstance().format(new Date());
		// Yesterday is the calendar date that was current exactly 24 hours before now.
		String yesterday = DateFormat.getDateInstance().format(currentTimestamp - MILLIS_IN_DAY);
		Locale locale = Locale.getDefault();
		String result;

		if (today.equals(eventDate)) {
			result = "Today at " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, locale).format(timestamp);
		} else if (yesterday.equals(eventDate)) {
			result = "Yesterday at " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, locale).format(timestamp);
		} else if (currentTimestamp - timestamp < MILLIS_IN_WEEK) {
			result = new SimpleDateFormat("E", locale).format(timestamp) + " at " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, locale).format(timestamp);
		} else if (isSameYear(timestamp)) {
			result = getShortDateInstanceWithoutYears(context, timestamp);
		} else {
			result = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, locale).format(timestamp);
		}
		return result;
	}

	/**
	 * Follows the same cascade as getAccurateFormattedDate, except that today shows the bare time
	 * and there is no same-year branch. Older events always show both date and time.
	 */
	static String getFormattedDate(long timestamp) {

		long currentTimestamp = System.currentTimeMillis();

		String eventDate = DateFormat.getDateInstance().format(timestamp);
		String today = DateFormat.getDateInstance().format(new Date());
		String yesterday = DateFormat.getDateInstance().format(currentTimestamp - MILLIS_IN_DAY);
		Locale locale = Locale.getDefault();
		String result;

		if (today.equals(eventDate)) {
			result = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, locale).format(timestamp);
		} else if (yesterday.equals(eventDate)) {
			result = "Yesterday at " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, locale).format(timestamp);
		} else if (currentTimestamp - timestamp < MILLIS_IN_WEEK) {
			result = new SimpleDateFormat("E", locale).format(timestamp) + " at " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, locale).format(timestamp);
		} else {
			result = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT, locale).format(timestamp);
		}
		return result;
	}

	/**
	 * Uses the context's time format and localized strings. The same-year branch returns directly,
	 * skipping the builder.
	 */
	static String getHeaderDate(Context context, long timestamp) {

		long currentTimestamp = System.currentTimeMillis();

		String eventDate = DateFormat.getDateInstance().format(timestamp);
		String today = DateFormat.getDateInstance().format(new Date());
		String yesterday = DateFormat.getDateInstance().format(currentTimestamp - MILLIS_IN_DAY);
		Locale locale = Locale.getDefault();
		StringBuilder result = new StringBuilder();

		if (today.equals(eventDate)) {
			result.append(android.text.format.DateFormat.getTimeFormat(context).format(timestamp));
		} else if (yesterday.equals(eventDate)) {
			result.append(context.getResources().getString(R.string.yesterday));
		} else if (currentTimestamp - timestamp < MILLIS_IN_WEEK) {
			result.append(new SimpleDateFormat("EEEE", locale).format(timestamp));
		} else if (isSameYear(timestamp)) {
			return getShortDateInstanceWithoutYears(context, timestamp);
		} else {
			result.append(android.text.format.DateFormat.getLongDateFormat(context).format(new Date(timestamp)));
		}
		return result.toString();
	}

	/**
	 * Formats the timestamp with the date format from the context's settings, with no today or
	 * yesterday wording.
	 */
	static String getRelativeFormattedDate(Context context, long timestamp) {
		return android.text.format.DateFormat.getDateFormat(context).format(new Date(timestamp));
	}

	private static String getShortDateInstanceWithoutYears(Context context, long timestamp) {
		return DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
	}

	static String getTime(long timestamp) {
		return SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, Locale.getDefault()).format(timestamp);
	}

	public static long getYesterday() {
		return System.currentTimeMillis() - MILLIS_IN_DAY;
	}

	/**
	 * The argument must be in epoch seconds, because the current millis are divided by 1000 before
	 * subtracting. Math.abs accepts up to a week on either side: one day ahead gives |86,400| <
	 * 604,800, which is true.
	 */
	static boolean isRecent(long timestamp) {
		return Math.abs(timestamp - System.currentTimeMillis() / 1000) < SECONDS_IN_WEEK;
	}

	/**
	 * Compares year and day-of-year in the default time zone, so the two instants may be up to
	 * almost 48 hours apart and still match.
	 */
	static boolean isSameDay(long date1, long date2) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(date1);

		Calendar someDay = Calendar.getInstance();
		someDay.setTimeInMillis(date2);

		return now.get(Calendar.YEAR) == someDay.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == someDay.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Tests if the provided date is in the same year as the current calendar year
	 *
	 * @param date Date in epoch milliseconds
	 * @return true if same year, else false.
	 */
	private static boolean isSameYear(long date) {
		// Locale.US keeps both year strings in the same digit form, so equals() compares only the
		// year.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy", Locale.US);
		return formatter.format(date).equals(formatter.format(new Date()));
	}

	/**
	 * Same check as isSameDay, with the current time as the first date.
	 */
	static boolean isToday(long date) {
		Calendar today = Calendar.getInstance();
		Calendar timeCalendar = Calendar.getInstance();
		timeCalendar.setTimeInMillis(date);

		return today.get(Calendar.YEAR) == timeCalendar.get(Calendar.YEAR)
				&& today.get(Calendar.DAY_OF_YEAR) == timeCalendar.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Returns localized "today" or "yesterday" words, then the full weekday name within a week,
	 * then month and day without the year for the current year. Anything older falls back to the
	 * context's medium date format.
	 */
	static String getFormattedDate(Context context, long timestamp) {

		long currentTimestamp = System.currentTimeMillis();

		String eventDate = DateFormat.getDateInstance().format(timestamp);
		String today = DateFormat.getDateInstance().format(new Date());
		String yesterday = DateFormat.getDateInstance().format(currentTimestamp - MILLIS_IN_DAY);
		Locale locale = Locale.getDefault();

		if (today.equals(eventDate)) {
			return context.getResources().getString(R.string.today);
		} else if (yesterday.equals(eventDate)) {
			return context.getResources().getString(R.string.yesterday);
		} else if (currentTimestamp - timestamp < MILLIS_IN_WEEK) {
			return new SimpleDateFormat("EEEE", locale).format(timestamp);
		} else if (isSameYear(timestamp)) {
			return getShortDateInstanceWithoutYears(context, timestamp);
		}
		return android.text.format.DateFormat.getMediumDateFormat(context).format(new Date(timestamp));
	}
}
