/*
 * Stand-in for the platform's client key: a client id within a node.
 */
package com.db.tradingplus.common.domain.pk;

import java.io.Serializable;

public class ClientPK implements Serializable
{
    private final String clientId;
    private final String nodeId;

    private ClientPK(String clientId, String nodeId)
    {
        this.clientId = clientId;
        this.nodeId = nodeId;
    }

    public static ClientPK valueOf(String clientId, String nodeId)
    {
        return new ClientPK(clientId, nodeId);
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getNodeId()
    {
        return nodeId;
    }

    public String format()
    {
        return nodeId + "/" + clientId;
    }

    public boolean equals(Object other)
    {
        return other instanceof ClientPK && format().equals(((ClientPK) other).format());
    }

    public int hashCode()
    {
        return format().hashCode();
    }

    public String toString()
    {
        return format();
    }
}
