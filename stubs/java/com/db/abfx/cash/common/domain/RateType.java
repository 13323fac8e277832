/*
 * Stand-in for the pricing domain's rate types: where a trade request's rate comes from.
 */
package com.db.abfx.cash.common.domain;

import java.io.Serializable;

public final class RateType implements Serializable
{
    public static final RateType SERVER_SUPPLIED = new RateType("SERVER_SUPPLIED");

    private final String name;

    private RateType(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
