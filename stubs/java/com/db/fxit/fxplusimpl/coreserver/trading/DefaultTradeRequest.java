/*
 * Stand-in for FXplus's trade request implementation: a spot, outright or swap request of a
 * user for a client, with its legs' tenors, value dates and rates.
 */
package com.db.fxit.fxplusimpl.coreserver.trading;

import java.util.Date;
import java.util.Set;

import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.RateType;
import com.db.fxplus.coreserver.trading.TradeRequest;

public class DefaultTradeRequest implements TradeRequest
{
    private final String id;
    private final String product;
    private final String ccyPair;
    private final char buySell;
    private final char leftRight;
    private final double amount;
    private final double spotRate;
    private String userId;
    private final String clientId;
    private final String requestType;
    private final boolean intervention;
    private String comment;
    private String nearTenor;
    private String nearDate;
    private double nearRate;
    private String farTenor;
    private String farDate;
    private double farRate;
    private double farAmount;
    private Set ratesToValidate;
    private RateType rateType;
    private String requestRef;
    private long timestamp;
    private Price price;
    private Date tradeDate;

    public DefaultTradeRequest(String id, String product, String ccyPair, char buySell, char leftRight, double amount,
                               double spotRate, String userId, String clientId, String requestType, boolean intervention)
    {
        this.id = id;
        this.product = product;
        this.ccyPair = ccyPair;
        this.buySell = buySell;
        this.leftRight = leftRight;
        this.amount = amount;
        this.spotRate = spotRate;
        this.userId = userId;
        this.clientId = clientId;
        this.requestType = requestType;
        this.intervention = intervention;
    }

    /** The outright's leg, or a swap's near leg. */
    public void setNearLeg(String comment, String tenor, String valueDate, double rate, Set ratesToValidate)
    {
        this.comment = comment;
        nearTenor = tenor;
        nearDate = valueDate;
        nearRate = rate;
        this.ratesToValidate = ratesToValidate;
    }

    public void setFarLeg(String tenor, String valueDate, double rate, double amount)
    {
        farTenor = tenor;
        farDate = valueDate;
        farRate = rate;
        farAmount = amount;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public void setRateType(RateType rateType)
    {
        this.rateType = rateType;
    }

    public void setRequestRef(String requestRef)
    {
        this.requestRef = requestRef;
    }

    public String getRequestRef()
    {
        return requestRef;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setPrice(Price price)
    {
        this.price = price;
    }

    public void setTradeDate(Date tradeDate)
    {
        this.tradeDate = tradeDate;
    }
}
