/*
 * Stand-in for the price engine's calculated price of a pair: its mid, calculated from the base
 * spot rates it was built from, and its config; priced for an amount on a client's ladder with the
 * same code as the FX API's spot quotes (ratesapi.fx.mock.PairState.spotRate).
 */
package com.db.reflex.crosscalculator;

import java.util.Map;

import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.config.LadderGroup;
import com.db.reflex.messages.config.LadderRung;
import com.db.reflex.messages.rates.SimplePrice;

import ratesapi.fx.mock.PairState;

public class CalculatedPrice
{
    private final CcyConfig config;
    private final double mid;

    CalculatedPrice(CcyConfig config, double mid)
    {
        this.config = config;
        this.mid = mid;
    }

    public String getCcyPair()
    {
        return config.getCcyPair();
    }

    /**
     * Bid and ask for an amount of ccy, on the ladder that ladderNameByCcyPair names for this pair;
     * not tradeable without such a ladder, for another currency, or beyond the ladder's last rung.
     */
    public SimplePrice getPrice(String ccy, double amount, Map ladderNameByCcyPair)
    {
        String pair = config.getCcyPair();
        String name = (String) ladderNameByCcyPair.get(pair);
        LadderGroup ladder = name == null ? null : config.getLadder(name);
        if (ladder == null || !(pair.startsWith(ccy) || pair.endsWith(ccy)))
        {
            return new SimplePrice(0, 0, false);
        }
        LadderRung[] rungs = ladder.getActiveSubLadder().getRungs();
        double[] amounts = new double[rungs.length + 1];
        double[] spreads = new double[rungs.length + 1];
        spreads[0] = Math.round(rungs[0].getMinSpread() / config.getTicksize());
        for (int i = 0; i < rungs.length; i++)
        {
            amounts[i + 1] = rungs[i].getMaxTradingLimit();
            spreads[i + 1] = Math.round(rungs[i].getMaxSpread() / config.getTicksize());
        }
        double baseAmount = pair.startsWith(ccy) ? amount : amount / mid;
        int decimals = config.getDispayDecimals();
        return new SimplePrice(PairState.spotRate(mid, decimals, amounts, spreads, false, baseAmount),
                               PairState.spotRate(mid, decimals, amounts, spreads, true, baseAmount),
                               config.getManualTradeable() && amount > 0 && baseAmount <= amounts[rungs.length]);
    }
}
