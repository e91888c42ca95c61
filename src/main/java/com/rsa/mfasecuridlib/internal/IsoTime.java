/*
 * Holds a point in time as epoch milliseconds and splits it into public year, month, day, hour,
 * minute, second and millisecond fields with no zone offset applied, so the fields read as UTC.
 * setNow and alignToInterval change timeMillis and then call computeFields to refresh the fields;
 * code that assigns timeMillis directly must call computeFields itself. get reads those fields
 * through Calendar constants, and toBcdBytes packs them as BCD bytes.
 */
package com.rsa.mfasecuridlib.internal;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * Simple UTC substitute for java.util.Calendar that derives the date and time
 * fields from epoch milliseconds.
 */
public class IsoTime
{
	/**
	 * Zero-offset zone named UTC; computeFields applies no offset of its own either.
	 */
	public static final SimpleTimeZone UTC_ZONE = new SimpleTimeZone(0, "UTC");
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;
	public int millisecond;
	public long timeMillis;

	public IsoTime()
	{
		setNow();
	}

	/**
	 * Answers only the seven Calendar fields below; any other field, such as Calendar.DAY_OF_WEEK,
	 * returns 0.
	 */
	public final int get(int field)
	{
		switch (field)
		{
			case Calendar.YEAR:
				return year;
			// Month is 0-based as in Calendar, 0 for January, which is why toBcdBytes adds 1.
			case Calendar.MONTH:
				return month;
			case Calendar.DATE:
				return day;
			case Calendar.HOUR_OF_DAY:
				return hour;
			case Calendar.MINUTE:
				return minute;
			case Calendar.SECOND:
				return second;
			case Calendar.MILLISECOND:
				return millisecond;
			default:
				return 0;
		}
	}

	@Override
	public IsoTime clone()
	{
		// The constructor reads the clock, but every field is overwritten next, so the copy keeps
		// this object's time.
		IsoTime t = new IsoTime();
		t.timeMillis = timeMillis;
		t.year = year;
		t.month = month;
		t.day = day;
		t.hour = hour;
		t.minute = minute;
		t.second = second;
		t.millisecond = millisecond;
		return t;
	}

	public final void setNow()
	{
		timeMillis = new Date().getTime();
		computeFields();
	}

	public void alignToInterval(int intervalSeconds)
	{
		// Rounds down to a multiple of the interval: 1000 s with an interval of 30 gives 990 s,
		// stored as 990000 ms; an interval of 0 throws ArithmeticException.
		timeMillis = (getEpochSeconds() / intervalSeconds) * intervalSeconds * 1000L;
		computeFields();
		computeFields();
	}

	public final void computeFields()
	{
		long tempMilli = timeMillis;
		millisecond = (int) (tempMilli % 1000L);
		long sec = tempMilli / 1000L;
		second = (int) (sec % 60L);
		long min = sec / 60L;
		minute = (int) (min % 60L);
		long hr = min / 60L;
		hour = (int) (hr % 24L);
		// Day of month is 1-based
		long days = 1 + hr / 24L;
		month = 0;
		// Subtracts whole years from 1970 on, counting 366 days when year % 4 == 0, until the
		// remaining days fit the current year; one day of millis (86400000) gives hr 24 and days
		// 2, so 2 January 1970.
		for (year = 1970; days > (365 + ((year % 4 == 0) ? 1 : 0)); year++)
		{
			days -= 365 + ((year % 4 == 0) ? 1 : 0);
		}
		// Walks the months in order while days exceeds each month's length, February taking 29
		// when year % 4 == 0; days 32 becomes month 1, day 1, which is 1 February.
		if (days > 31)
		{
			days -= 31;
			month = 1;
			if (days > (28 + ((year % 4 == 0) ? 1 : 0)))
			{
				days -= (28 + ((year % 4 == 0) ? 1 : 0));
				month = 2;
				if (days > 31)
				{
					days -= 31;
					month = 3;
					if (days > 30)
					{
						days -= 30;
						month = 4;
						if (days > 31)
						{
							days -= 31;
							month = 5;
							if (days > 30)
							{
								days -= 30;
								month = 6;
								if (days > 31)
								{
									days -= 31;
									month = 7;
									if (days > 31)
									{
										days -= 31;
										month = 8;
										if (days > 30)
										{
											days -= 30;
											month = 9;
											if (days > 31)
											{
												days -= 31;
												month = 10;
												if (days > 30)
												{
													days -= 30;
													month = 11;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		day = (int) days;
	}

	public byte[] toBcdBytes(int maxLength)
	{
		byte[] bytes;
		if (maxLength <= 1)
		{
			throw new IllegalArgumentException("must request at least 1 digits");
		}
		bytes = new byte[maxLength];

		// Year takes two bytes, century then year of century, so 2024 gives 0x20 and 0x24; later
		// bytes are filled only while maxLength allows.
		bytes[0] = toBcd(get(Calendar.YEAR) / 100);
		bytes[1] = toBcd(get(Calendar.YEAR) % 100);
		if (maxLength < 3)
		{
			return bytes;
		}
		bytes[2] = toBcd(get(Calendar.MONTH) + 1);
		if (maxLength < 4)
		{
			return bytes;
		}
		bytes[3] = toBcd(get(Calendar.DATE));
		if (maxLength < 5)
		{
			return bytes;
		}
		bytes[4] = toBcd(get(Calendar.HOUR_OF_DAY));
		if (maxLength < 6)
		{
			return bytes;
		}
		bytes[5] = toBcd(get(Calendar.MINUTE));
		if (maxLength < 7)
		{
			return bytes;
		}
		bytes[6] = toBcd(get(Calendar.SECOND));
		if (maxLength < 8)
		{
			return bytes;
		}
		// Milliseconds are cut to hundredths, so 987 ms gives 98, packed as 0x98.
		bytes[7] = toBcd(get(Calendar.MILLISECOND) / 10);
		return bytes;
	}

	/**
	 * Packs tens into the high nibble and units into the low one, so 59 becomes 0x59; values
	 * outside 0 to 255 give -1.
	 */
	public final byte toBcd(int val)
	{
		if (val < 0 || val > 255)
		{
			return -1;
		}
		return (byte) ((byte) (val / 10 * 16) + (byte) (val % 10));
	}

	public int getEpochSeconds()
	{
		// Whole seconds since the epoch, truncated to int.
		return (int) (timeMillis / 1000L);
	}
}
