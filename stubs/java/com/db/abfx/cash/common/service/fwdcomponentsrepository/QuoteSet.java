/*
 * Stand-in for the forward components' quote set of one pair (the type getQuoteSet gives; its
 * name is not in the project): the maturity of each tenor id, from the simulated market's value
 * dates (ratesapi.fx.mock.ValueDates).
 */
package com.db.abfx.cash.common.service.fwdcomponentsrepository;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ratesapi.fx.mock.ValueDates;

public class QuoteSet
{
    private final ValueDates dates;

    public QuoteSet(ValueDates dates)
    {
        this.dates = dates;
    }

    /** Midnight GMT of the value date of a tenor id (SPOT, 1W, 3M, IMM1, ...). */
    public Date getMaturityDateFromTenorId(String tenorId) throws ParseException
    {
        String date = dates.resolve(tenorId);
        if (date == null)
        {
            throw new IllegalArgumentException("Unknown tenor id " + tenorId);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.parse(date);
    }
}
