/*
 * Stand-in for the pricing domain's price configuration of one pair: here its spot date, from the
 * simulated market's value dates (ratesapi.fx.mock.ValueDates).
 */
package com.db.abfx.cash.common.domain;

import com.db.tradingplus.common.domain.FinDate;

import ratesapi.fx.mock.PairState;

public class PriceConfig
{
    private final PairState state;

    PriceConfig(PairState state)
    {
        this.state = state;
    }

    public FinDate getSpotDate()
    {
        String[] ymd = state.getDates().getSpotDate().split("-");
        return FinDate.forYMD(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
    }
}
