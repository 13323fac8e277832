/*
 * Stand-in for the pricing domain's base spot rate (the type RateComponents.getBaseSpotRate()
 * gives; its name is not in the project): the price engine's rate that a pair's quotes are priced
 * from, with the unique id of the rates it was built from. The simulated market's base rate is its
 * mid, on both sides.
 */
package com.db.abfx.cash.common.domain;

import com.db.reflex.messages.rates.ReflexSpotPrice;

import ratesapi.fx.mock.PairState;

public class BaseSpotRate
{
    private final PairState state;

    BaseSpotRate(PairState state)
    {
        this.state = state;
    }

    /** PAIR.tick for a Direct pair; the ids of the Direct rates it derives from, joined by +, otherwise. */
    public String getUniqueId()
    {
        StringBuffer id = new StringBuffer();
        String[] components = state.getComponents();
        for (int i = 0; i < components.length; i++)
        {
            String rateId = state.getBaseRateId(components[i]);
            if (rateId != null)
            {
                id.append(id.length() > 0 ? "+" : "").append(rateId);
            }
        }
        return id.toString();
    }

    public ReflexSpotPrice getReflexSpotPrice()
    {
        return new ReflexSpotPrice("REFLEX:" + getUniqueId(), state.getMid(), state.getMid());
    }
}
