/*
 * Stand-in for the pricing domain's rate components: what one pair's price is built from at one
 * tick of the simulated market (ratesapi.fx.mock.PairState).
 */
package com.db.abfx.cash.common.domain;

import com.db.tradingplus.common.domain.CcyPair;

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
        return new PriceConfig(state, state.getCode());
    }

    /** The pair and the pairs its price derives from, in code order. */
    public CcyPair[] getCcyPairs()
    {
        String[] codes = state.getComponents();
        CcyPair[] pairs = new CcyPair[codes.length];
        for (int i = 0; i < codes.length; i++)
        {
            pairs[i] = CcyPair.createCcyPair(codes[i]);
        }
        return pairs;
    }

    public PriceConfig getPriceConfig(CcyPair ccyPair)
    {
        return new PriceConfig(state, ccyPair.getCode());
    }
}
