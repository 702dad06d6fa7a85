/*
 * Formats and parses dates for server exchange and for display. Server strings use a fixed UTC
 * pattern with a literal Z at second precision, and a millisecond variant is only produced, never
 * parsed. Display helpers build the device's localized date and time patterns and format a Date
 * with them. The String overloads parse first and then reuse the Date overloads.
 */
package com.lanravo.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
	/**
	 * Server format at second precision; the quoted Z is literal text, not a zone field.
	 */
	private static final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * Same as DATEFORMAT plus milliseconds; used only for output by getPreciseUtcDatetimeAsString.
	 */
	private static final String DATEFORMAT_PRECISE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat(DateUtils.DATEFORMAT, Locale.US);


	static {
		DateUtils.ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Calendar.getInstance uses the default time zone and locale, so fields reflect local time.
	 */
	public static Calendar dateToCalendar(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	/**
	 * Takes the application context and reads the pattern back from the formatter Android returns,
	 * cast to SimpleDateFormat.
	 */
	public static String getDateFormatPattern(Context context) {
		SimpleDateFormat dateFormat = (SimpleDateFormat) (android.text.format.DateFormat
				.getDateFormat(context.getApplicationContext()));
		return dateFormat.toLocalizedPattern();
	}

	public static String getPreciseUtcDatetimeAsString() {
		return getUtcDateString(DateUtils.DATEFORMAT_PRECISE);
	}

	/**
	 * Returns null when the string does not match DATEFORMAT, for example when it carries
	 * milliseconds.
	 */
	public static Date getServerDate(String date) {
		return stringDateToDate(date);
	}

	private static String getTimeFormatPattern(Context context) {
		SimpleDateFormat timeFormat = (SimpleDateFormat) (android.text.format.DateFormat.getTimeFormat(context));
		return timeFormat.toLocalizedPattern();
	}

	/**
	 * Get time zone offset from UTC (e.g. -08:00 or +02:00)
	 */
	public static String getTimeZoneOffset(Date time) {
		// Use simple date-time-format in order to get offset as a string
		SimpleDateFormat time_zone_format = new SimpleDateFormat("Z", Locale.US);
		// The "Z" pattern yields a form like "-0800"; splitting after three characters gives "-08"
		// + ":" + "00" = "-08:00".
		String timezoneOffset = time_zone_format.format(time);
		// Add colon to match standard offset format
		timezoneOffset = timezoneOffset.substring(0, 3) + ":"
				+ timezoneOffset.substring(3);

		return timezoneOffset;
	}

	/**
	 * A new formatter on each call means no formatter state is shared between callers.
	 */
	private static String getUtcDateString(String format) {
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		String result = df.format(new Date());
		return result;
	}

	/**
	 * Formatting and then parsing drops milliseconds, so the result is the current time truncated
	 * to the second.
	 */
	public static Date getUtcDatetimeAsDate() {
		// note: doesn't check for null
		return stringDateToDate(getUtcDatetimeAsString());
	}

	public static String getUtcDatetimeAsString() {
		return getUtcDateString(DateUtils.DATEFORMAT);
	}

	private static Date stringDateToDate(String dateInString) {
		Date resultDate = null;
		// 'Z' is matched as literal text only, so the parser's time zone is set to UTC
		// explicitly. A string carrying milliseconds does not match this pattern.
		SimpleDateFormat parser = new SimpleDateFormat(DateUtils.DATEFORMAT, Locale.US);
		parser.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			resultDate = parser.parse(dateInString);
		} catch (ParseException ex) {
			ContraUtils.log("DateUtils", "e", ex, "Wrong DateFormat or Date is null");
		}
		// Null when parsing failed; callers receive it unchanged.
		return resultDate;
	}

	public static String toCurrentSystemDateAndTimeFormat(Context context, Date date, String dateAndTimeSeparator) {
		String separator;
		// A null or empty separator falls back to a single space, e.g. "3/4/25" + " " + "10:05".
		if (null == dateAndTimeSeparator || dateAndTimeSeparator.length() == 0) {
			separator = " ";
		} else {
			separator = dateAndTimeSeparator;
		}

		return toCurrentSystemDateFormat(context, date) + separator + toCurrentSystemTimeFormat(context, date);
	}

	public static String toCurrentSystemDateFormat(Context context, Date date) {
		return android.text.format.DateFormat.format(getDateFormatPattern(context), date).toString();
	}

	public static String toCurrentSystemTimeFormat(Context context, Date date) {
		return android.text.format.DateFormat.format(getTimeFormatPattern(context), date).toString();
	}

	/**
	 * Parses with the server pattern, then formats with the device's date pattern.
	 */
	public static String toCurrentSystemDateFormat(Context context, String date) {
		Date resultDate = stringDateToDate(date);
		return toCurrentSystemDateFormat(context, resultDate);
	}

	public static String toCurrentSystemDateAndTimeFormat(Context context, String date, String dateAndTimeSeparator) {
		Date resultDate = stringDateToDate(date);
		return toCurrentSystemDateAndTimeFormat(context, resultDate, dateAndTimeSeparator);
	}

}
