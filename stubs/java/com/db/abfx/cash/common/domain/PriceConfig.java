/*
 * Stand-in for the pricing domain's price config of a pair: the unique id of its current config,
 * whether it is a major, and its config as the price engine keeps it; a view of the simulated
 * market at one tick (ratesapi.fx.mock.PairState).
 */
package com.db.abfx.cash.common.domain;

import com.db.reflex.messages.config.CcyConfig;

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
}
