/*
 * Stand-in for the pricing domain's price config of a pair: the unique id of its current config,
 * whether it is a major, its config as the price engine keeps it, and its spot date; a view of
 * the simulated market at one tick (ratesapi.fx.mock.PairState).
 */
package com.db.abfx.cash.common.domain;

import com.db.reflex.messages.config.CcyConfig;
import com.db.tradingplus.common.domain.FinDate;

import ratesapi.fx.mock.PairState;

public class PriceConfig
{
    private final PairState state;
    private final String ccyPair;

    public PriceConfig(PairState state, String ccyPair)
    {
        this.state = state;
        this.ccyPair = ccyPair;
    }

    /** The change id of the config. */
    public String getUniqueId()
    {
        return String.valueOf(state.getConfigChangeId(ccyPair));
    }

    public boolean isMajor()
    {
        return state.isMajor(ccyPair);
    }

    public CcyConfig getCcyConfig()
    {
        return state.getCcyConfig(ccyPair);
    }

    public FinDate getSpotDate()
    {
        String[] ymd = state.getDates().getSpotDate().split("-");
        return FinDate.forYMD(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
    }
}
