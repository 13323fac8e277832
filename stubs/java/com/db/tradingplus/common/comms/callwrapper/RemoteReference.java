/*
 * Stand-in for the platform's remote reference: the name of the remote object a call is for.
 */
package com.db.tradingplus.common.comms.callwrapper;

import java.io.Serializable;

public class RemoteReference implements Serializable
{
    private final String name;

    public RemoteReference(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
