/*
 * Stand-in for the platform's currency value type: equal by ISO code, printed as the code.
 */
package com.db.tradingplus.common.domain;

import java.io.Serializable;

public class Ccy implements Serializable
{
    private final String code;

    private Ccy(String code)
    {
        this.code = code.toUpperCase();
    }

    public static Ccy createCcy(String code)
    {
        return new Ccy(code);
    }

    public String getCode()
    {
        return code;
    }

    public boolean equals(Object other)
    {
        return other instanceof Ccy && ((Ccy) other).code.equals(code);
    }

    public int hashCode()
    {
        return code.hashCode();
    }

    public String toString()
    {
        return code;
    }
}
