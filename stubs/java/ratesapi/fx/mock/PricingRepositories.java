/*
 * Part of the FX API stand-in's simulated rates server: the pricing services the session
 * registers at connect, as views of the market.
 */
package ratesapi.fx.mock;

import com.db.abfx.cash.common.domain.RateComponents;
import com.db.abfx.cash.common.service.quote.RateComponentsRepository;
import com.db.tradingplus.common.domain.CcyPair;

import ratesapi.fx.FxApiException;

public class PricingRepositories implements RateComponentsRepository
{
    private final Market market;

    PricingRepositories(Market market)
    {
        this.market = market;
    }

    public RateComponents getCurrentRateComponents(CcyPair ccyPair)
    {
        return new RateComponents(state(ccyPair.getCode()));
    }

    private PairState state(String code)
    {
        try
        {
            return market.getPairState(code);
        }
        catch (FxApiException e)
        {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
