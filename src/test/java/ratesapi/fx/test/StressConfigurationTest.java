/*
 * Checks how StressConfiguration reads a properties resource. An unknown key at the top level,
 * inside a subscription or inside a trader is refused with an IllegalStateException naming the
 * full key. The default resource yields five subscriptions, and the test looks them up by name to
 * check their swap, RFDS and resubscribe settings.
 */
package ratesapi.fx.test;

import junit.framework.TestCase;

public class StressConfigurationTest extends TestCase
{
    /**
     * Finds a subscription by a linear scan over its name. fail throws, so the return null is
     * never reached; the compiler still needs it.
     */
    private static SubscriptionConfiguration subscription(StressConfiguration configuration, String name)
    {
        SubscriptionConfiguration[] subscriptions = configuration.getSubscriptionConfigurations();
        for (int i = 0; i < subscriptions.length; i++)
        {
            if (subscriptions[i].getName().equals(name))
            {
                return subscriptions[i];
            }
        }
        fail("no subscription " + name);
        return null;
    }

    public void testUnknownKeyIsRefused()
    {
        String[] resources = {"stress-unknown-key.txt", "stress-unknown-subscription-key.txt",
                              "stress-unknown-trader-key.txt"};
        // keys[i] is the property the message must name for resources[i], so both arrays must keep
        // the same length and order.
        String[] keys = {"logging.action", "subscribe.s1.tenor", "subscribe.s1.trader.t1.amount"};
        for (int i = 0; i < resources.length; i++)
        {
            try
            {
                new StressConfiguration(resources[i]);
                // This is reached only if the constructor accepted the resource. fail throws
                // AssertionFailedError, which the IllegalStateException catch below does not take.
                fail(resources[i]);
            }
            catch (IllegalStateException e)
            {
                assertEquals("Unknown property: " + keys[i], e.getMessage());
            }
        }
    }

    /** fartenor makes a swap, amountcurrency a custom subscription; the shipped file has one of each. */
    public void testSwapAndCustomSubscriptions()
    {
        StressConfiguration configuration = new StressConfiguration(StressConfiguration.DEFAULT_RESOURCE_NAME);
        assertEquals("TRUE", configuration.getProperties().getProperty("fxapi.mock"));
        assertEquals(5, configuration.getSubscriptionConfigurations().length);

        SubscriptionConfiguration spot = subscription(configuration, "s1");
        assertFalse(spot.isSwap());
        assertTrue(spot.isRfds());
        SubscriptionConfiguration swap = subscription(configuration, "s3");
        assertTrue(swap.isSwap());
        assertTrue(swap.isRfds());
        // The swap setting also shows on the subscription's first trader.
        assertTrue(swap.getTraders()[0].isSwap());
        SubscriptionConfiguration custom = subscription(configuration, "s4");
        assertFalse(custom.isSwap());
        assertFalse(custom.isRfds());
        assertTrue(custom.isResubscribeOnEnded());
        assertEquals(1000, custom.getResubscribeDelayMillis());
        SubscriptionConfiguration customSwap = subscription(configuration, "s5");
        assertTrue(customSwap.isSwap());
        assertFalse(customSwap.isRfds());
    }
}
