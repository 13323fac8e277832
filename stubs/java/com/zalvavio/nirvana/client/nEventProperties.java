/*
 * Stand-in for the messaging client's event properties: named string and int values.
 */
package com.zalvavio.nirvana.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class nEventProperties
{
    private final Map values = new LinkedHashMap();

    public void put(String name, String value)
    {
        values.put(name, value);
    }

    public void put(String name, int value)
    {
        values.put(name, new Integer(value));
    }

    public String toString()
    {
        return values.toString();
    }
}
