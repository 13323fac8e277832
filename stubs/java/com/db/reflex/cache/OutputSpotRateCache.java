/*
 * Stand-in for the price engine's output spot rate cache: the last base spot rate of each Direct
 * pair, as the simulated server publishes them each tick (ratesapi.fx.mock.ReflexFeed).
 */
package com.db.reflex.cache;

import java.util.SortedMap;

import com.db.reflex.messages.rates.ReflexSpotPrice;

import ratesapi.fx.mock.MockServer;
import ratesapi.fx.mock.ReflexFeed;

public class OutputSpotRateCache extends Cache
{
    public OutputSpotRateCache() throws Exception
    {
        super(1);
        MockServer.getInstance().getMarket().getFeed().addRateListener(new ReflexFeed.RateListener()
        {
            public void ratesReceived(SortedMap rates)
            {
                putAll(0, rates);
            }
        });
    }

    public ReflexSpotPrice getPrice(String ccyPair)
    {
        return (ReflexSpotPrice) get(0, ccyPair);
    }
}
