/*
 * Part of the FX API stand-in's simulated rates server: the pricing services the session
 * registers at connect, as views of the market: rate components and price configs, client
 * profiles (every client has one, under its own key) and spot trader spreads (the client's ladder).
 */
package ratesapi.fx.mock;

import com.db.abfx.cash.common.domain.PriceConfig;
import com.db.abfx.cash.common.domain.RateComponents;
import com.db.abfx.cash.common.domain.spread.ClientProfile;
import com.db.abfx.cash.common.domain.spread.SpotTraderSpread;
import com.db.abfx.cash.common.service.client.ClientProfileRepository;
import com.db.abfx.cash.common.service.quote.RateComponentsRepository;
import com.db.abfx.cash.common.service.spread.SpotTraderSpreadRepository;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.pk.ClientPK;

import ratesapi.fx.FxApiException;

public class PricingRepositories implements RateComponentsRepository, ClientProfileRepository,
    SpotTraderSpreadRepository
{
    private final Market market;

    PricingRepositories(Market market)
    {
        this.market = market;
    }

    public RateComponents getCurrentRateComponents(CcyPair ccyPair)
    {
        return new RateComponents(state(market, ccyPair.getCode()));
    }

    public CcyPair[] getCcyPairs()
    {
        String[] codes = market.getPairCodes();
        CcyPair[] pairs = new CcyPair[codes.length];
        for (int i = 0; i < codes.length; i++)
        {
            pairs[i] = CcyPair.createCcyPair(codes[i]);
        }
        return pairs;
    }

    public PriceConfig getPriceConfig(CcyPair ccyPair)
    {
        return new PriceConfig(state(market, ccyPair.getCode()), ccyPair.getCode());
    }

    public ClientProfile findClientProfileByClientPK(ClientPK clientPK)
    {
        return new ClientProfile(clientPK);
    }

    public SpotTraderSpread findSpotTraderSpreadByClientPk(ClientPK clientPK)
    {
        return new SpotTraderSpread(market.getClientLadder(clientPK.getClientId()));
    }

    /** The pair's state, for the pricing services, which throw no FxApiException. */
    static PairState state(Market market, String code)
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
