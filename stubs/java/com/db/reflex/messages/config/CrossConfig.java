/*
 * Stand-in for the price engine's cross config: the two pairs a cross is calculated from, and
 * whether it divides one by the other (rather than multiplying them).
 */
package com.db.reflex.messages.config;

import java.io.Serializable;

public class CrossConfig implements Serializable
{
    private final String ccyPair1;
    private final String ccyPair2;
    private final boolean division;

    public CrossConfig(String ccyPair1, String ccyPair2, boolean division)
    {
        this.ccyPair1 = ccyPair1;
        this.ccyPair2 = ccyPair2;
        this.division = division;
    }

    public String getCcyPair1()
    {
        return ccyPair1;
    }

    public String getCcyPair2()
    {
        return ccyPair2;
    }

    public boolean isDivision()
    {
        return division;
    }
}
