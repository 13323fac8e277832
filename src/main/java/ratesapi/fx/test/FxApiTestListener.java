/*
 * Acts as the default listener for the tests. It logs connection states 0, 1 and 2 and fails on
 * any other state. Quotes and subscription-end events are routed to the Subscriber registered
 * under the subscription id, and ids with no subscriber are ignored. Debug, info, warning and
 * error messages are discarded. FxApiStress extends it to add reconnect handling.
 */
package ratesapi.fx.test;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;

import junit.framework.Assert;

import ratesapi.fx.FxApiListener;
import ratesapi.fx.Quotes;

/**
 * Base listener for the tester.
 */
public class FxApiTestListener implements FxApiListener
{
    private Log log = LogFactory.getLog(FxApiTestListener.class);


    public void onDebug(String message)
    {
    }


    public void onInfo(String message)
    {
    }


    public void onWarning(String message)
    {
    }


    public void onError(String message)
    {
    }


    public void onConnectionChanged(int state)
    {
        if (state == 0)
        {
            log.info("Connected");
        }
        else if (state == 1)
        {
            log.info("Disconnected");
        }
        else if (state == 2)
        {
            log.info("Unavailable");
        }
        else
        {
            // Assert.fail throws AssertionFailedError on whichever thread delivered the callback.
            Assert.fail("Connection: UNKNOWN - " + state);
        }
    }


    public void onQuotes(Quotes quotes)
    {
        // When no Subscriber is registered for this id, the lookup gives null and the quotes are
        // dropped.
        Subscriber subscriber = Subscriber.forSubscriptionId(quotes.getSubscriptionId());
        if (subscriber != null)
        {
            subscriber.onQuotes(quotes);
        }
    }


    public void onSubscriptionEnded(String subscriptionId)
    {
        Subscriber subscriber = Subscriber.forSubscriptionId(subscriptionId);
        if (subscriber != null)
        {
            subscriber.onSubscriptionEnded();
        }
    }
}
