/*
 * Stand-in for the price engine's calculated price cache: on every update of a pair's ARM
 * shade or base spot rate, it calculates the price of the pair and of the pairs calculated from it
 * (crosses and reciprocals from their legs, with the FX API's own derivation) and puts each.
 */
package com.db.reflex.crosscalculator;

import org.apache.log4j.Logger;

import com.db.reflex.cache.ArmCache;
import com.db.reflex.cache.Cache;
import com.db.reflex.cache.CacheListener;
import com.db.reflex.cache.CrossDependenciesCache;
import com.db.reflex.cache.OutputSpotRateCache;
import com.db.reflex.cache.SpotAdminConfigCache;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.rates.ReflexSpotPrice;
import com.db.reflex.reflexIIutils.Utils;

import ratesapi.fx.mock.Market;

public class CalculatedPriceCacheImpl extends Cache
{
    private static Logger log = Utils.getLogger(CalculatedPriceCacheImpl.class);

    private final SpotAdminConfigCache configs;
    private final OutputSpotRateCache rates;
    private final CrossDependenciesCache dependencies;

    /** The publishing flag and the publisher are accepted; the stand-in publishes nowhere. */
    public CalculatedPriceCacheImpl(SpotAdminConfigCache configs, ArmCache shades, OutputSpotRateCache rates,
                                    CrossDependenciesCache dependencies, boolean publish, Object publisher)
        throws Exception
    {
        super(1);
        this.configs = configs;
        this.rates = rates;
        this.dependencies = dependencies;
        CacheListener recalculate = new CacheListener()
        {
            public void onCacheUpdate(Object key, Object value, Object oldValue)
            {
                recalculate((String) key);
            }
        };
        shades.addCacheListener(recalculate);
        rates.addCacheListener(recalculate);
    }

    public CalculatedPrice getPrice(String ccyPair)
    {
        return (CalculatedPrice) get(0, ccyPair);
    }

    private void recalculate(String ccyPair)
    {
        if (configs.getCcyConfig(ccyPair) == null)
        {
            return;
        }
        calculate(ccyPair);
        String[] dependents = dependencies.getDependents(ccyPair);
        for (int i = 0; i < dependents.length; i++)
        {
            calculate(dependents[i]);
        }
    }

    private void calculate(String ccyPair)
    {
        CcyConfig config = configs.getCcyConfig(ccyPair);
        try
        {
            double mid = mid(config);
            if (!Double.isNaN(mid))
            {
                put(0, ccyPair, new CalculatedPrice(config, mid));
            }
        }
        catch (Exception e)
        {
            log.error("Cannot calculate " + ccyPair, e);
        }
    }

    /** The mid of a Direct pair's base spot rate, or calculated from the legs; NaN while a rate is missing. */
    private double mid(CcyConfig config) throws Exception
    {
        String pair = config.getCcyPair();
        if (!config.isCalculated())
        {
            ReflexSpotPrice rate = rates.getPrice(pair);
            return rate == null ? Double.NaN : (rate.getBid() + rate.getAsk()) / 2;
        }
        String[] legs = CrossDependenciesCache.legsOf(config);
        double[] legMids = new double[legs.length];
        for (int i = 0; i < legs.length; i++)
        {
            legMids[i] = mid(configs.getCcyConfig(legs[i]));
            if (Double.isNaN(legMids[i]))
            {
                return Double.NaN;
            }
        }
        return Market.derivedMid(pair, config.getSource(), legs, legMids, config.getDispayDecimals());
    }
}
