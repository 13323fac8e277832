/*
 * Stand-in for the platform's toString builder: ClassName[name=value, ...].
 */
package com.db.tradingplus.common.util;

public class Stringifier
{
    private final StringBuffer buffer = new StringBuffer();
    private boolean first = true;

    public Stringifier(Object object)
    {
        String name = object.getClass().getName();
        buffer.append(name.substring(name.lastIndexOf('.') + 1)).append('[');
    }

    public Stringifier add(String name, Object value)
    {
        if (!first)
        {
            buffer.append(", ");
        }
        first = false;
        buffer.append(name).append('=').append(value);
        return this;
    }

    public String toString()
    {
        return buffer.toString() + "]";
    }
}
