/*
 * Stand-in for the platform's currency pair value type: a six-letter code, base then quoted.
 */
package com.db.tradingplus.common.domain;

import java.io.Serializable;

public class CcyPair implements Serializable
{
    private final String code;

    private CcyPair(String code)
    {
        if (code == null || code.length() != 6)
        {
            throw new IllegalArgumentException("Not a currency pair: " + code);
        }
        this.code = code.toUpperCase();
    }

    public static CcyPair createCcyPair(String code)
    {
        return new CcyPair(code);
    }

    public String getCode()
    {
        return code;
    }

    public Ccy getBaseCcy()
    {
        return Ccy.createCcy(code.substring(0, 3));
    }

    public Ccy getQuotedCcy()
    {
        return Ccy.createCcy(code.substring(3, 6));
    }

    public boolean equals(Object other)
    {
        return other instanceof CcyPair && ((CcyPair) other).code.equals(code);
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
