/*
 * Stand-in for the pricing domain's rate components: what one pair's price is built from at one
 * tick of the simulated market (ratesapi.fx.mock.PairState).
 */
package com.db.abfx.cash.common.domain;

import ratesapi.fx.mock.PairState;

public class RateComponents
{
    private final PairState state;

    public RateComponents(PairState state)
    {
        this.state = state;
    }

    public BaseSpotRate getBaseSpotRate()
    {
        return new BaseSpotRate(state);
    }

    public PriceConfig getPriceConfig()
    {
        return new PriceConfig(state);
    }
}
