/*
 * Stand-in for the platform's client GUI types.
 */
package com.db.tradingplus.common.enum_;

import java.io.Serializable;

public final class GuiType implements Serializable
{
    public static final GuiType RICH_CLIENT = new GuiType("RICH_CLIENT");

    private final String name;

    private GuiType(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
