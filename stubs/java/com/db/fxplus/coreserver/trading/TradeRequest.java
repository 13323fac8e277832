/*
 * Stand-in for FXplus's trade request: what a client asks the trade requester to deal, with the
 * price it was quoted from.
 */
package com.db.fxplus.coreserver.trading;

import java.io.Serializable;
import java.util.Date;

import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.RateType;

public interface TradeRequest extends Serializable
{
    void setRateType(RateType rateType);

    void setRequestRef(String requestRef);

    String getRequestRef();

    void setTimestamp(long timestamp);

    void setPrice(Price price);

    void setTradeDate(Date tradeDate);
}
