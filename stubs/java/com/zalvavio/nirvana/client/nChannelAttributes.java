/*
 * Stand-in for the messaging client's channel attributes: the channel name.
 */
package com.zalvavio.nirvana.client;

public class nChannelAttributes
{
    private String name;

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
