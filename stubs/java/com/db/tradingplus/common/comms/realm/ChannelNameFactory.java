/*
 * Stand-in for the platform's channel names on the messaging realm.
 */
package com.db.tradingplus.common.comms.realm;

import com.db.tradingplus.common.enum_.ProductType;

public class ChannelNameFactory
{
    public static String createClientCommandsChannel(String node, String clientId)
    {
        return "/" + node + "/client/" + clientId + "/commands";
    }

    public static String createProductCommandChannel(String node, ProductType productType)
    {
        return "/" + node + "/product/" + productType + "/commands";
    }
}
