/*
 * Part of the FX API stand-in's simulated rates server: the pricing services the session
 * registers at connect ("PriceFactory", "SpotPricer", "FwdPricer", "FwdComponentsRepository").
 * A laddered price is built from a pair's state at one tick: its legs get the ladder's spot rates
 * at the price's amount and forward points from the interest rates, like the API's quotes.
 */
package ratesapi.fx.mock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.PriceLeg;
import com.db.abfx.cash.common.domain.RateComponents;
import com.db.abfx.cash.common.domain.liquidity.SpotLiquidity;
import com.db.abfx.cash.common.service.fwdcomponentsrepository.FwdComponentsRepository;
import com.db.abfx.cash.common.service.fwdcomponentsrepository.QuoteSet;
import com.db.abfx.cash.common.service.fwdpricer.FwdPricer;
import com.db.abfx.cash.common.service.pricefactory.PriceFactory;
import com.db.abfx.cash.common.service.spotpricer.SpotPricer;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.system.Registry;


public class PriceServices implements PriceFactory, FwdComponentsRepository
{
    private final Market market;

    PriceServices(Market market)
    {
        this.market = market;
    }

    void register(Registry registry)
    {
        registry.register("PriceFactory", this);
        registry.register("FwdComponentsRepository", this);
        registry.register("SpotPricer", new SpotPricer()
        {
            public void price(Price price)
            {
                priceSpot(price);
            }
        });
        registry.register("FwdPricer", new FwdPricer()
        {
            public void price(Price price)
            {
                priceForward(price);
            }
        });
    }

    public Price createLadderedSpotPrice(CcyPair ccyPair, ClientPK clientPK, Ccy dealtCcy, double amount)
    {
        return create(ccyPair, clientPK, dealtCcy, amount, null, null, null);
    }

    public Price createLadderedOutrightPrice(CcyPair ccyPair, ClientPK clientPK, Ccy dealtCcy, double amount)
    {
        return create(ccyPair, clientPK, dealtCcy, amount, new PriceLeg(null, null, amount), null, null);
    }

    public Price createLadderedSwapPrice(CcyPair ccyPair, ClientPK clientPK, Ccy dealtCcy, double nearAmount,
                                         double farAmount)
    {
        return create(ccyPair, clientPK, dealtCcy, nearAmount, null, new PriceLeg(null, null, nearAmount),
                      new PriceLeg(null, null, farAmount));
    }

    /**
     * Every leg's amount is in (0, max tradable], spot or forward; a swap's far date is after its
     * near date.
     */
    public void validatePrice(Price price)
    {
        PairState state = stateOf(price);
        String ccy = price.getDealtCcy().getCode();
        PriceLeg[] legs = legs(price);
        for (int i = 0; i < legs.length; i++)
        {
            boolean forward = legs[i] != price.getSpotLeg();
            double max = state.maxTradable(ccy, forward);
            if (!(legs[i].getAmount() > 0) || legs[i].getAmount() > max)
            {
                throw new IllegalArgumentException("Amount " + legs[i].getAmount() + " " + ccy + " of the "
                                                   + name(price, legs[i]) + " leg is not in (0, " + max + "]");
            }
        }
        if (price.getFarSwapLeg() != null
            && valueDate(price, price.getFarSwapLeg()).compareTo(valueDate(price, price.getNearSwapLeg())) <= 0)
        {
            throw new IllegalArgumentException("Far value date " + valueDate(price, price.getFarSwapLeg())
                                               + " is not after the near value date " + valueDate(price, price.getNearSwapLeg()));
        }
    }

    public QuoteSet getQuoteSet(CcyPair ccyPair)
    {
        return new QuoteSet(PricingRepositories.state(market, ccyPair.getCode()).getDates());
    }

    /** The ladder's spot rates at the price's base amount on every leg: BID the client sells the base, ASK it buys. */
    void priceSpot(Price price)
    {
        PairState state = stateOf(price);
        double base = state.toBase(price.getSpotLeg().getAmount(), price.getDealtCcy().getCode());
        PriceLeg[] legs = legs(price);
        for (int i = 0; i < legs.length; i++)
        {
            legs[i].setTraderSpot(state.spotRate(false, base), MarketSide.BID);
            legs[i].setTraderSpot(state.spotRate(true, base), MarketSide.ASK);
        }
    }

    /** The forward points to each forward leg's value date, in rate units, on both sides. */
    void priceForward(Price price)
    {
        PairState state = stateOf(price);
        PriceLeg[] legs = legs(price);
        for (int i = 1; i < legs.length; i++)
        {
            double points = new BigDecimal(Double.toString(state.forwardPoints(valueDate(price, legs[i]))))
                .movePointLeft(state.getTickSize()).doubleValue();
            legs[i].setTraderSwapPoints(points, MarketSide.BID);
            legs[i].setTraderSwapPoints(points, MarketSide.ASK);
        }
    }

    private Price create(CcyPair ccyPair, ClientPK clientPK, Ccy dealtCcy, double amount, PriceLeg outrightLeg,
                         PriceLeg nearSwapLeg, PriceLeg farSwapLeg)
    {
        PairState state = PricingRepositories.state(market, ccyPair.getCode());
        if (!state.isInPair(dealtCcy.getCode()))
        {
            throw new IllegalArgumentException(dealtCcy + " is not a currency of " + ccyPair);
        }
        RateComponents components = new RateComponents(state);
        double base = state.toBase(amount, dealtCcy.getCode());
        PriceLeg spotLeg = new PriceLeg("SPOT", components.getPriceConfig().getSpotDate(), amount);
        return new LadderedPrice(state, new SpotLiquidity(base, base), components, clientPK, dealtCcy, spotLeg,
                                 outrightLeg, nearSwapLeg, farSwapLeg);
    }

    /** The spot leg, then the forward legs in order. */
    private static PriceLeg[] legs(Price price)
    {
        List legs = new ArrayList();
        PriceLeg[] all = {price.getSpotLeg(), price.getOutrightLeg(), price.getNearSwapLeg(), price.getFarSwapLeg()};
        for (int i = 0; i < all.length; i++)
        {
            if (all[i] != null)
            {
                legs.add(all[i]);
            }
        }
        return (PriceLeg[]) legs.toArray(new PriceLeg[legs.size()]);
    }

    private static String name(Price price, PriceLeg leg)
    {
        return leg == price.getSpotLeg() ? "spot" : leg == price.getOutrightLeg() ? "outright"
            : leg == price.getNearSwapLeg() ? "near swap" : "far swap";
    }

    private static String valueDate(Price price, PriceLeg leg)
    {
        if (leg.getValueDate() == null)
        {
            throw new IllegalArgumentException("The " + name(price, leg) + " leg has no value date");
        }
        return leg.getValueDate().format();
    }

    private static PairState stateOf(Price price)
    {
        if (!(price instanceof LadderedPrice))
        {
            throw new IllegalArgumentException("Not a laddered price of this server");
        }
        return ((LadderedPrice) price).state;
    }

    /** A price made here, with the pair state it is priced from. */
    private static class LadderedPrice extends Price
    {
        private final transient PairState state;

        LadderedPrice(PairState state, SpotLiquidity spotLiquidity, RateComponents rateComponents, ClientPK clientPK,
                      Ccy dealtCcy, PriceLeg spotLeg, PriceLeg outrightLeg, PriceLeg nearSwapLeg, PriceLeg farSwapLeg)
        {
            super(spotLiquidity, rateComponents, clientPK, dealtCcy, spotLeg, outrightLeg, nearSwapLeg, farSwapLeg);
            this.state = state;
        }
    }
}
