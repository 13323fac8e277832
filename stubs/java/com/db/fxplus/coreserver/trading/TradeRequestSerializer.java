/*
 * Stand-in for FXplus's trade request serializer: a trade request in Java serialization.
 */
package com.db.fxplus.coreserver.trading;

import com.db.tradingplus.common.comms.callwrapper.Utils;

public class TradeRequestSerializer
{
    public static byte[] toByteArray(TradeRequest request)
    {
        return Utils.toByteArray(request);
    }
}
