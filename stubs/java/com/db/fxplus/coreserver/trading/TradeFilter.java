/*
 * Stand-in for FXplus's trade filter: the trade date range of a blotter request.
 */
package com.db.fxplus.coreserver.trading;

import java.io.Serializable;
import java.util.Date;

public class TradeFilter implements Serializable
{
    private Date startTradeDate;
    private Date endTradeDate;

    public void setStartTradeDate(Date startTradeDate)
    {
        this.startTradeDate = startTradeDate;
    }

    public void setEndTradeDate(Date endTradeDate)
    {
        this.endTradeDate = endTradeDate;
    }
}
