/*
 * Stand-in for the platform's product login command: who logs in from which realm, and the
 * channel the client's commands come on.
 */
package com.db.tradingplus.server.command.login;

import java.io.Serializable;

import com.db.tradingplus.common.enum_.GuiType;

public class ProductLoginCommand implements Serializable
{
    private final long sessionNumber;
    private final byte[] credentials;
    private final String realm;
    private final String channelName;
    private String userCommsSessionId;
    private GuiType guiType;
    private String clientVersion;
    private String clientSystemInfo;

    public ProductLoginCommand(long sessionNumber, byte[] credentials, String realm, String channelName)
    {
        this.sessionNumber = sessionNumber;
        this.credentials = credentials;
        this.realm = realm;
        this.channelName = channelName;
    }

    public void setUserCommsSessionId(String userCommsSessionId)
    {
        this.userCommsSessionId = userCommsSessionId;
    }

    public void setGuiType(GuiType guiType)
    {
        this.guiType = guiType;
    }

    public void setClientVersion(String clientVersion)
    {
        this.clientVersion = clientVersion;
    }

    public void setClientSystemInfo(String clientSystemInfo)
    {
        this.clientSystemInfo = clientSystemInfo;
    }
}
