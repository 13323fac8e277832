/*
 * Stand-in for the pricing domain's product: SPOT, OUTRIGHT or SWAP; valueOf ignores case.
 */
package com.db.abfx.cash.common.domain;

import java.io.Serializable;

public final class Product implements Serializable
{
    public static final Product SPOT = new Product("SPOT");
    public static final Product OUTRIGHT = new Product("OUTRIGHT");
    public static final Product SWAP = new Product("SWAP");

    private final String name;

    private Product(String name)
    {
        this.name = name;
    }

    public static Product valueOf(String name)
    {
        if (SPOT.name.equalsIgnoreCase(name))
        {
            return SPOT;
        }
        if (OUTRIGHT.name.equalsIgnoreCase(name))
        {
            return OUTRIGHT;
        }
        if (SWAP.name.equalsIgnoreCase(name))
        {
            return SWAP;
        }
        throw new IllegalArgumentException("Unknown product: " + name);
    }

    public String toString()
    {
        return name;
    }
}
