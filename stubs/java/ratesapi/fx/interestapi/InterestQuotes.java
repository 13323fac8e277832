/*
 * Stand-in for the interest API's quotes: the quotes of a spot subscription, which also carry the
 * price rungs of both sides in the base currency.
 */
package ratesapi.fx.interestapi;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.common.PriceQuotes;
import ratesapi.fx.mock.PairState;
import ratesapi.fx.mock.Session;
import ratesapi.fx.mock.Subscription;

public class InterestQuotes extends PriceQuotes
{
    public InterestQuotes(Session session, Subscription subscription, PairState state)
    {
        super(session, subscription, state);
    }

    /** Bid rungs then offer rungs at SPOT; none for a pair that is not a major. */
    public Quote[] getInterestRungs()
    {
        try
        {
            Quote[] bid = getPriceRungs("S", "SPOT", getState().getBaseCcy());
            Quote[] offer = getPriceRungs("B", "SPOT", getState().getBaseCcy());
            Quote[] rungs = new Quote[bid.length + offer.length];
            System.arraycopy(bid, 0, rungs, 0, bid.length);
            System.arraycopy(offer, 0, rungs, bid.length, offer.length);
            return rungs;
        }
        catch (FxApiException e)
        {
            return new Quote[0];
        }
    }
}
