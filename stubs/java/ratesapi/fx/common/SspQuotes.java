/*
 * Stand-in for the FX API's SSP quotes: the quotes of a custom SSP subscription, a net spot quote
 * plus one priced quote per leg, the legs dealt at the net spot rate plus their forward points.
 */
package ratesapi.fx.common;

import java.util.Arrays;
import java.util.Comparator;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.common.domain.SspLeg;
import ratesapi.fx.mock.PairState;
import ratesapi.fx.mock.Session;
import ratesapi.fx.mock.Subscription;

public class SspQuotes extends PriceQuotes
{
    private static final Comparator BY_VALUE_DATE = new Comparator()
    {
        public int compare(Object a, Object b)
        {
            return date(a).compareTo(date(b));
        }

        private String date(Object o)
        {
            return o instanceof Quote ? ((Quote) o).getNearDate() : ((SspLeg) o).getValueDate();
        }
    };

    private final SspLeg[] legs;

    public SspQuotes(Session session, Subscription subscription, PairState state, SspLeg[] legs)
    {
        super(session, subscription, state);
        this.legs = legs;
    }

    public Quote getNetSpotQuote() throws FxApiException
    {
        Subscription subscription = getSubscription();
        return getQuote(subscription.getSide(), "SPOT", subscription.getCurrency(), subscription.getNearAmount());
    }

    /** The net spot quote first, then one quote per leg in the order given. */
    public Quote[] getSspQuote() throws FxApiException
    {
        Quote[] quotes = new Quote[legs.length + 1];
        quotes[0] = getNetSpotQuote();
        for (int i = 0; i < legs.length; i++)
        {
            String date = resolve(legs[i].getTenor());
            if (date == null)
            {
                throw new FxApiException("fxapi.quoteUnavailable", "No value date for leg " + legs[i]);
            }
            quotes[i + 1] = price(legs[i].getBuySell().substring(0, 1).toUpperCase(), legs[i].getTradingCurrency(),
                                  legs[i].getTenor(), date, legs[i].getAmount(), null, null, 0, false);
        }
        return quotes;
    }

    /** The quotes of getSspQuote by value date. */
    public Quote[] getOrderedSspQuote() throws FxApiException
    {
        Quote[] quotes = getSspQuote();
        Arrays.sort(quotes, BY_VALUE_DATE);
        return quotes;
    }

    /** The legs with their value dates and the net spot rate plus their forward points, by value date. */
    public SspLeg[] getOrderedFilledSspLegs() throws FxApiException
    {
        double spotRate = getNetSpotQuote().getNearRate();
        SspLeg[] filled = new SspLeg[legs.length];
        for (int i = 0; i < legs.length; i++)
        {
            String date = resolve(legs[i].getTenor());
            if (date == null)
            {
                throw new FxApiException("fxapi.quoteUnavailable", "No value date for leg " + legs[i]);
            }
            filled[i] = legs[i].fill(date, getState().outrightRate(spotRate, getState().forwardPoints(date)));
        }
        Arrays.sort(filled, BY_VALUE_DATE);
        return filled;
    }
}
