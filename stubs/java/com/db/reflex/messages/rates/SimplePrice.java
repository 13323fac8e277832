/*
 * Stand-in for the price engine's simple price: bid and ask of one amount, and whether it deals.
 */
package com.db.reflex.messages.rates;

public class SimplePrice
{
    private final double bid;
    private final double ask;
    private final boolean tradeable;

    public SimplePrice(double bid, double ask, boolean tradeable)
    {
        this.bid = bid;
        this.ask = ask;
        this.tradeable = tradeable;
    }

    public double getBid()
    {
        return bid;
    }

    public double getAsk()
    {
        return ask;
    }

    public boolean isTradeable()
    {
        return tradeable;
    }
}
