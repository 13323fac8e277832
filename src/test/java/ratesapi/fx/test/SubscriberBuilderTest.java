/*
 * Pins the checks in SubscriberBuilder.getSubscriber. Each missing or inconsistent setting is
 * refused with an IllegalStateException whose exact message is asserted. A complete builder yields
 * a subscriber and is reset afterwards. The static subscription-id registry on Subscriber must
 * find every id registered from four threads at once.
 */
package ratesapi.fx.test;

import junit.framework.TestCase;

import ratesapi.fx.FxApi;

public class SubscriberBuilderTest extends TestCase
{
    /**
     * A builder with the API, pair and buy/sell set but no tenor; each test adds the rest.
     */
    private static SubscriberBuilder builder()
    {
        return new SubscriberBuilder().setFxApi(FxApi.getInstance()).setCurrencyPair("EURUSD").setBuySell("BS");
    }

    /**
     * The expected message is also fail's text, so a builder that wrongly succeeds shows which
     * check should have refused it.
     */
    private static void assertRefused(SubscriberBuilder builder, String message)
    {
        try
        {
            builder.getSubscriber();
            fail(message);
        }
        catch (IllegalStateException e)
        {
            assertEquals(message, e.getMessage());
        }
    }

    public void testIncompleteSettingsAreRefused()
    {
        assertRefused(new SubscriberBuilder().setCurrencyPair("EURUSD").setBuySell("BS").setNearTenor("SPOT"),
                      "fxApi must be assigned");
        assertRefused(new SubscriberBuilder().setFxApi(FxApi.getInstance()).setBuySell("BS").setNearTenor("SPOT"),
                      "currencyPair must be assigned");
        // With API, pair and buy/sell present, the missing tenor is the check that fires.
        assertRefused(builder(), "nearTenor must be assigned");
        assertRefused(builder().setNearTenor("SPOT").setNearAmount(1000000), "Cannot specify nearAmount without currency");
        assertRefused(builder().setNearTenor("SPOT").setFarTenor("1M").setFarAmount(1000000),
                      "Cannot specify farAmount without currency");
        assertRefused(builder().setNearTenor("SPOT").setCurrency("EUR"), "Cannot specify currency without nearAmount");
        // An empty nearTenor gets past the assigned check but fails the currency rule, so the two
        // checks treat an empty string differently.
        assertRefused(builder().setNearTenor("").setCurrency("EUR").setNearAmount(1000000),
                      "Cannot specify currency without nearTenor");
        // Once a far tenor is set, a currency also needs a far amount.
        assertRefused(builder().setNearTenor("SPOT").setFarTenor("1M").setCurrency("EUR").setNearAmount(1000000),
                      "Cannot specify currency without farAmount for swap");
    }

    /** Each subscriber is handed over once; the builder then starts afresh. */
    public void testCompleteSettingsGiveASubscriberAndResetTheBuilder()
    {
        SubscriberBuilder builder = builder().setNearTenor("SPOT").setFarTenor("1M").setCurrency("EUR")
            .setNearAmount(1000000).setFarAmount(1000000);
        Subscriber subscriber = builder.getSubscriber();
        assertNotNull(subscriber);
        // A successful getSubscriber clears the builder, so the first check fires again.
        assertRefused(builder, "fxApi must be assigned");
        // A second build gives a different instance.
        assertNotSame(subscriber, builder().setNearTenor("1M").getSubscriber());
    }

    /** Subscribers registered from several threads at once are all found by their ids. */
    public void testSubscribersRegisteredConcurrentlyAreAllFound() throws InterruptedException
    {
        final Subscriber subscriber = builder().setNearTenor("SPOT").getSubscriber();
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++)
        {
            final String prefix = "concurrent" + i + "-";
            threads[i] = new Thread()
            {
                public void run()
                {
                    for (int n = 0; n < 50000; n++)
                    {
                        // Each thread registers 50000 ids under its own prefix, 200000 in all, all
                        // mapped to the same subscriber.
                        subscriber.setSubscriberForSubscriptionId(prefix + n, subscriber);
                    }
                }
            };
            threads[i].start();
        }
        int missing = 0;
        for (int i = 0; i < threads.length; i++)
        {
            // join waits at most 20 s. If a thread is still running, its unregistered ids count as
            // missing.
            threads[i].join(20000);
            for (int n = 0; n < 50000; n++)
            {
                // Looks up each id through the static forSubscriptionId, then removes it, so the
                // registry ends as it began.
                missing += Subscriber.forSubscriptionId("concurrent" + i + "-" + n) == subscriber ? 0 : 1;
                subscriber.removeSubscriberForSubscriptionId("concurrent" + i + "-" + n);
            }
        }
        assertEquals(0, missing);
    }
}
