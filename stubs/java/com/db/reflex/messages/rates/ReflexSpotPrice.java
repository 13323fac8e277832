/*
 * Stand-in for the price engine's spot rate message: the base spot rate of a pair, bid and ask,
 * under a header whose id names the rate (source:unique id).
 */
package com.db.reflex.messages.rates;

import java.io.Serializable;

public class ReflexSpotPrice implements Serializable
{
    /** The message header. */
    public static class Header implements Serializable
    {
        private final String id;

        Header(String id)
        {
            this.id = id;
        }

        public String getID()
        {
            return id;
        }
    }

    private final Header header;
    private final double bid;
    private final double ask;

    public ReflexSpotPrice(String id, double bid, double ask)
    {
        header = new Header(id);
        this.bid = bid;
        this.ask = ask;
    }

    public Header getHeader()
    {
        return header;
    }

    public double getBid()
    {
        return bid;
    }

    public double getAsk()
    {
        return ask;
    }

    public String toString()
    {
        return header.id + " " + bid + "/" + ask;
    }
}
