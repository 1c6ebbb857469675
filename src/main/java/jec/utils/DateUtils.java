package jec.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils
{

	/**
	 * This method works in the opposite direction to {@link #addTimeZoneOffset(Date, String)}.
	 * <p>
	 * See the method {@link #subtractTimeZoneOffset(Date, String)} for a complete explanation of the
	 * usage.
	 * 
	 * @param time The date.
	 * @param timeZoneId The time zone id, or null for the OS time zone.
	 * @return The date converted from the Time zone to a GMT time.
	 */
	public static Date fromTimeZone(Date time, String timeZoneId)
	{
		return subtractTimeZoneOffset(time, timeZoneId);
	}

	/**
	 * This method is used for converting a GMT date to a time in the given time zone by adding the
	 * zone's raw offset and its day light savings.
	 * <p>
	 * Keep in mind that this operation should be used very carefully because of day light savings,
	 * which is always added regardless of the date.
	 * 
	 * @param rawdate The date.
	 * @param timeZoneId The time zone id, or null for the OS time zone.
	 * @return The date converted to the time zone.
	 */

	public static Date addTimeZoneOffset(Date rawdate, String timeZoneId)
	{

		TimeZone timeZone;

		if (timeZoneId == null)
			{
				DateFormat df = DateFormat.getInstance();
				timeZone = df.getTimeZone();
				AppLogger.getLogger().debug("null timeZone, using OS locale timeZone: " + timeZone);
			}
		else
			{
				// An unknown id gives the GMT zone rather than an error, so a misspelled id shifts
				// by zero.
				timeZone = TimeZone.getTimeZone(timeZoneId);
			}

		// this value represent day light savings in milisecs
		int daySavings = timeZone.getDSTSavings();

		AppLogger.getLogger().debug("dayLightSavings: " + daySavings);

		// For GMT+01:00 with a one hour daylight saving, offset is 3600000 + 3600000 = 7200000 ms, so
		// two hours are added.
		int offset = daySavings + timeZone.getRawOffset();

		long ms = rawdate.getTime() + offset;

		return new Date(ms);

	}

	/**
	 * This method is used for converting a date which is not in GMT to a time in GMT. The conversion
	 * is possible if we know the date's original time zone.
	 * <p>
	 * For example, we have the date '10/02/2001 12:00 PM', this date was created in the GMT+01:00
	 * time zone. if we subtract the time zone offset from the date we get the following date
	 * '10/02/2001 11:00 AM' which is the same date in the GMT time zone.
	 * <p>
	 * Keep in mind that this operation should be used very carefully because of day light savings.
	 * In the Europe zone for example when winter turns to summer our clock is adjusted 1 hour
	 * forward. (thus bring in an extra hour into our day). By doing this we also damage day light
	 * savings because we basically turned it off...
	 * 
	 * @param rawdate The date.
	 * @param timeZoneId The time zone id, or null for the OS time zone.
	 * @return The date converted to GMT time.
	 */

	public static Date subtractTimeZoneOffset(Date rawdate, String timeZoneId)
	{

		TimeZone timeZone = null;

		if (timeZoneId == null)
			{
				DateFormat df = DateFormat.getInstance();
				timeZone = df.getTimeZone();
				AppLogger.getLogger().debug("null timeZone, using OS locale timeZone: " + timeZone);
			}
		else
			{
				try
				{
					// TimeZone.getTimeZone does not throw for unknown ids; it returns GMT.
					timeZone = TimeZone.getTimeZone(timeZoneId);

				}
				catch (Exception e1)
				{
					AppLogger.getLogger().warn(e1.getMessage());
				}
			}

		// this value represent day light savings in milisecs
		int daySavings = timeZone.getDSTSavings();

		AppLogger.getLogger().debug("dayLightSavings: " + daySavings);

		int offset = daySavings + timeZone.getRawOffset();

		// Same offset as addTimeZoneOffset, subtracted, so the two methods undo each other for the
		// same zone.
		long ms = rawdate.getTime() - offset;

		return new Date(ms);

	}

	/**
	 * convertTimeZone, in this method we first format the date in one TimeZone then switch the
	 * TimeZone (while keeping the formatted date as it was...) and then parse the date back into a
	 * fresh new Date.
	 * 
	 * @param rawDate The Date
	 * @param toTimeZone The time zone the formatted date is parsed in.
	 * @param fromTimeZone The time zone the date is formatted in.
	 * @return Date
	 */

	public static Date convertTimeZone(Date rawDate, TimeZone toTimeZone, TimeZone fromTimeZone)
	{

		DateFormat df = DateFormat.getDateTimeInstance();
		Date parsedDate = null;

		df.setTimeZone(fromTimeZone);
		// The wall clock text from fromTimeZone is reread as if in toTimeZone; for example 12:00
		// in GMT+01:00 reread in GMT gives an instant one hour later.
		String sDate = df.format(rawDate);
		// Formatting uses the default locale's date time style, which drops milliseconds, so they
		// are lost in the result.
		df.setTimeZone(toTimeZone);

		try
		{
			// Dates that fall in a daylight gap of toTimeZone are resolved leniently by the
			// parser.
			parsedDate = df.parse(sDate);
		}
		catch (ParseException ex)
		{
			AppLogger.getLogger().error("convertDateTimeZone() " + ex.getMessage());
			throw new RuntimeException("Cannot parse date " + sDate);
		}

		return parsedDate;
	}

	/**
	 * Sets hour, minute and second of the date to zero in the default time zone.
	 * 
	 * @param d The date.
	 * @return The truncated date, or null on failure.
	 */
	public static Date truncateToDay(Date d)
	{
		Date ret = null;
		try
		{
			// Milliseconds are left as they were, so the result can be up to 999 ms past midnight.
			Calendar time = Calendar.getInstance();
			time.setTime(d);
			time.set(Calendar.HOUR_OF_DAY, 0);
			time.set(Calendar.MINUTE, 0);
			time.set(Calendar.SECOND, 0);
			ret = time.getTime();

		}
		catch (Exception e)
		{
			// Any failure, including a null date, is printed and null is returned.
			e.printStackTrace();
		}
		return ret;

	}

	public static void main(String[] args)
	{
		System.out.println(new Date());

	}

}
