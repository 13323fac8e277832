/*
 * Stand-in for the FXplus applet's trade request factory: spot, outright and swap requests,
 * checked for a side (B or S), a dealt currency (L or R), positive amounts and a tenor or value
 * date on every forward leg.
 */
package com.db.fxit.fxplusimpl.gui.fxplusapplet.util;

import java.util.Set;

import com.db.fxit.fxplusimpl.coreserver.trading.DefaultTradeRequest;
import com.db.fxplus.coreserver.trading.TradeRequest;

public class TradeRequestFactory
{
    public static TradeRequest createSpotTradeRequest(String id, double traderRate, String ccyPair, char buySell,
                                                      char leftRight, double amount, String userId, String clientId,
                                                      String requestType, boolean isIntervention)
    {
        return create(id, "SPOT", traderRate, ccyPair, buySell, leftRight, amount, userId, clientId, requestType,
                      isIntervention);
    }

    public static TradeRequest createOutrightTradeRequest(String id, double traderRate, String ccyPair, char buySell,
                                                          char leftRight, double amount, String comment, String tenor,
                                                          String valueDate, double fwdRate, String userId,
                                                          String clientId, String requestType, boolean isIntervention,
                                                          Set ratesToValidate)
    {
        DefaultTradeRequest request = create(id, "OUTRIGHT", traderRate, ccyPair, buySell, leftRight, amount, userId,
                                             clientId, requestType, isIntervention);
        request.setNearLeg(comment, checkLeg("outright", tenor, valueDate, amount), valueDate, fwdRate,
                           ratesToValidate);
        return request;
    }

    public static TradeRequest createSwapTradeRequest(String id, double traderRate, String ccyPair, char buySell,
                                                      char leftRight, double amount, String comment, String nearTenor,
                                                      String nearDate, double nearRate, String farTenor,
                                                      String farDate, double farRate, double farAmount, String userId,
                                                      String clientId, String requestType, boolean isIntervention)
    {
        DefaultTradeRequest request = create(id, "SWAP", traderRate, ccyPair, buySell, leftRight, amount, userId,
                                             clientId, requestType, isIntervention);
        request.setNearLeg(comment, checkLeg("near", nearTenor, nearDate, amount), nearDate, nearRate, null);
        request.setFarLeg(checkLeg("far", farTenor, farDate, farAmount), farDate, farRate, farAmount);
        return request;
    }

    private static DefaultTradeRequest create(String id, String product, double traderRate, String ccyPair,
                                              char buySell, char leftRight, double amount, String userId,
                                              String clientId, String requestType, boolean isIntervention)
    {
        if ((buySell != 'B' && buySell != 'S') || (leftRight != 'L' && leftRight != 'R') || !(amount > 0))
        {
            throw new IllegalArgumentException("Invalid " + product + " request " + buySell + " " + leftRight + " "
                                               + amount + " " + ccyPair);
        }
        return new DefaultTradeRequest(id, product, ccyPair, buySell, leftRight, amount, traderRate, userId, clientId,
                                       requestType, isIntervention);
    }

    private static String checkLeg(String leg, String tenor, String valueDate, double amount)
    {
        if ((tenor == null && valueDate == null) || !(amount > 0))
        {
            throw new IllegalArgumentException("The " + leg + " leg needs a tenor or value date and an amount");
        }
        return tenor;
    }
}
