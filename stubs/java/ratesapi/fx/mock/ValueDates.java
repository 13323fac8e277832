/*
 * Part of the FX API stand-in's simulated rates server: the value dates of one currency pair on
 * one trade date, skipping weekends and both currencies' holidays.
 */
package ratesapi.fx.mock;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class ValueDates
{
    private final Set holidays;
    private final Calendar tradeDate;
    private final Calendar spotDate;

    public ValueDates(Set holidays, Date today)
    {
        this.holidays = holidays;
        tradeDate = Calendar.getInstance();
        tradeDate.setTime(today);
        tradeDate.set(Calendar.HOUR_OF_DAY, 12);
        tradeDate.set(Calendar.MINUTE, 0);
        tradeDate.set(Calendar.SECOND, 0);
        tradeDate.set(Calendar.MILLISECOND, 0);
        roll(tradeDate);
        spotDate = addBusinessDays(tradeDate, 2);
    }

    public String getSpotDate()
    {
        return format(spotDate);
    }

    public boolean isBusinessDay(Calendar day)
    {
        int weekday = day.get(Calendar.DAY_OF_WEEK);
        return weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY && !holidays.contains(format(day));
    }

    /**
     * The yyyy-MM-dd value date of a tenor (O, T, SPOT, SN, nD, nW, nM, nY, IMMn) or of an
     * explicit date, or null when the tenor is not known or the date is before the trade date.
     */
    public String resolve(String tenor)
    {
        if (tenor == null || tenor.length() == 0)
        {
            return null;
        }
        String upper = tenor.toUpperCase();
        if (upper.matches("\\d{4}-\\d{2}-\\d{2}"))
        {
            Calendar date = parse(tenor);
            return date == null || date.before(tradeDate) ? null : format(date);
        }
        if (upper.equals("O") || upper.equals("ON") || upper.equals("TOD"))
        {
            return format(tradeDate);
        }
        if (upper.equals("T") || upper.equals("TN") || upper.equals("TOM"))
        {
            return format(addBusinessDays(tradeDate, 1));
        }
        if (upper.equals("SPOT") || upper.equals("SP"))
        {
            return format(spotDate);
        }
        if (upper.equals("SN"))
        {
            return format(addBusinessDays(spotDate, 1));
        }
        if (upper.matches("IMM[1-9]\\d*"))
        {
            return format(imm(Integer.parseInt(upper.substring(3))));
        }
        if (!upper.matches("[1-9]\\d*[DWMY]"))
        {
            return null;
        }
        int count = Integer.parseInt(upper.substring(0, upper.length() - 1));
        Calendar date = (Calendar) spotDate.clone();
        switch (upper.charAt(upper.length() - 1))
        {
            case 'D':
                date.add(Calendar.DAY_OF_MONTH, count);
                break;
            case 'W':
                date.add(Calendar.DAY_OF_MONTH, 7 * count);
                break;
            case 'M':
                date.add(Calendar.MONTH, count);
                break;
            default:
                date.add(Calendar.YEAR, count);
        }
        roll(date);
        return format(date);
    }

    /** Calendar days from spot to the date: negative before spot. */
    public int daysFromSpot(String date)
    {
        Calendar day = parse(date);
        long millis = day.getTimeInMillis() - spotDate.getTimeInMillis();
        return (int) Math.round(millis / 86400000.0);
    }

    /** The n-th third Wednesday of March, June, September or December after spot. */
    private Calendar imm(int n)
    {
        Calendar date = (Calendar) spotDate.clone();
        int found = 0;
        while (true)
        {
            date.set(Calendar.DAY_OF_MONTH, 1);
            if (date.get(Calendar.MONTH) % 3 == 2)
            {
                Calendar wednesday = (Calendar) date.clone();
                while (wednesday.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY)
                {
                    wednesday.add(Calendar.DAY_OF_MONTH, 1);
                }
                wednesday.add(Calendar.DAY_OF_MONTH, 14);
                if (wednesday.after(spotDate) && ++found == n)
                {
                    roll(wednesday);
                    return wednesday;
                }
            }
            date.add(Calendar.MONTH, 1);
        }
    }

    private Calendar addBusinessDays(Calendar from, int days)
    {
        Calendar date = (Calendar) from.clone();
        for (int i = 0; i < days; i++)
        {
            date.add(Calendar.DAY_OF_MONTH, 1);
            roll(date);
        }
        return date;
    }

    private void roll(Calendar date)
    {
        while (!isBusinessDay(date))
        {
            date.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private static Calendar parse(String text)
    {
        try
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setLenient(false);
            Calendar date = Calendar.getInstance();
            date.setTime(format.parse(text));
            date.set(Calendar.HOUR_OF_DAY, 12);
            return date;
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    public static String format(Calendar date)
    {
        return new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
    }
}
