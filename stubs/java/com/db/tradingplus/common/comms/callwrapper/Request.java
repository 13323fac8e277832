/*
 * Stand-in for the platform's call wrapper: a method call on a remote object, sent serialized.
 */
package com.db.tradingplus.common.comms.callwrapper;

import java.io.Serializable;

public class Request implements Serializable
{
    private final RemoteReference target;
    private final String commandId;
    private final String methodName;
    private final Class[] parameterTypes;
    private final Object[] arguments;

    public Request(RemoteReference target, String commandId, String methodName, Class[] parameterTypes,
                   Object[] arguments)
    {
        this.target = target;
        this.commandId = commandId;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.arguments = arguments;
    }

    public String toString()
    {
        return "Request[" + commandId + " " + target + "." + methodName + "(" + arguments.length + " arguments)]";
    }
}
