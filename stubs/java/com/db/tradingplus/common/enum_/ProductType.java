/*
 * Stand-in for the platform's product types.
 */
package com.db.tradingplus.common.enum_;

import java.io.Serializable;

public final class ProductType implements Serializable
{
    public static final ProductType FX = new ProductType("FX");

    private final String name;

    private ProductType(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
