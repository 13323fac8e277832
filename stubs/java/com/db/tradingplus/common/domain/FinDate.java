/*
 * Stand-in for the platform's financial date: a calendar day, printed as yyyy-MM-dd.
 */
package com.db.tradingplus.common.domain;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class FinDate implements Serializable
{
    private final int year;
    private final int month;
    private final int day;

    private FinDate(int year, int month, int day)
    {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /** The day of a year, month (1 to 12) and day of month. */
    public static FinDate forYMD(int year, int month, int day)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setLenient(false);
        calendar.clear();
        calendar.set(year, month - 1, day);
        calendar.getTime();
        return new FinDate(year, month, day);
    }

    /** The GMT day of a moment. */
    public static FinDate forGmtDate(Date date)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(date);
        return new FinDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                           calendar.get(Calendar.DAY_OF_MONTH));
    }

    public String format()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    public boolean equals(Object other)
    {
        return other instanceof FinDate && format().equals(((FinDate) other).format());
    }

    public int hashCode()
    {
        return format().hashCode();
    }

    public String toString()
    {
        return format();
    }
}
