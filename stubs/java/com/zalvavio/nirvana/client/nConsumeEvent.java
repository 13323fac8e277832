/*
 * Stand-in for the messaging client's event: properties and a byte payload.
 */
package com.zalvavio.nirvana.client;

public class nConsumeEvent
{
    private final nEventProperties properties;
    private final byte[] data;

    public nConsumeEvent(nEventProperties properties, byte[] data)
    {
        this.properties = properties;
        this.data = data;
    }

    public nEventProperties getProperties()
    {
        return properties;
    }

    public byte[] getData()
    {
        return data;
    }
}
