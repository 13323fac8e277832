/*
 * Stand-in for the price engine's ladder rung: an amount band up to its maximum trading limit (in
 * the base currency) whose spread runs from the minimum to the maximum spread (in price units),
 * and the book its deals go to.
 */
package com.db.reflex.messages.config;

import java.io.Serializable;

public class LadderRung implements Serializable
{
    private final double maxTradingLimit;
    private final double minSpread;
    private final double maxSpread;
    private final String book;

    public LadderRung(double maxTradingLimit, double minSpread, double maxSpread, String book)
    {
        this.maxTradingLimit = maxTradingLimit;
        this.minSpread = minSpread;
        this.maxSpread = maxSpread;
        this.book = book;
    }

    public double getMaxTradingLimit()
    {
        return maxTradingLimit;
    }

    public double getMinSpread()
    {
        return minSpread;
    }

    public double getMaxSpread()
    {
        return maxSpread;
    }

    public String getBook()
    {
        return book;
    }
}
