/*
 * Stand-in for the FX API's rate subscriber service, registered as "RateSubscriber" at connect.
 */
package ratesapi.fx.common.services.ratesubscriber;

import ratesapi.fx.FxApiException;
import ratesapi.fx.common.domain.SspLeg;
import ratesapi.fx.mock.Session;

public class RateSubscriberImpl
{
    private final Session session;

    public RateSubscriberImpl(Session session)
    {
        this.session = session;
    }

    /** Subscribes an SSP: a custom spot of the net amount, delivered as SspQuotes with the legs. */
    public String subscribeCustomSsp(String ccyPair, String clientId, String buySell, String tradingCurrency,
                                     double amount, SspLeg[] legs) throws FxApiException
    {
        return session.subscribeSsp(ccyPair, clientId, buySell, tradingCurrency, amount, legs);
    }
}
