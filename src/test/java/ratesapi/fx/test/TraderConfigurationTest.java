/*
 * Connects the shared FxApi to the simulated server in fast mock mode and keeps the first Quotes
 * of each subscription id. Those quotes are fed to a StressTrader built from a
 * TraderConfiguration, and the test checks the amounts it deals. Without a factor it deals the set
 * near amount. With an amount factor it deals the floor of that share of the max tradable, and a
 * swap takes the smaller leg's max for both legs. setUp must connect before quotes can arrive, and
 * tearDown disconnects.
 */
package ratesapi.fx.test;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import ratesapi.fx.FxApi;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;

/** The amounts a StressTrader deals for its TraderConfiguration, on the simulated server. */
public class TraderConfigurationTest extends TestCase
{
    /**
     * Keyed by subscription id and guarded by its own monitor: the listener thread puts into it
     * and the test thread waits on it.
     */
    private final Map firstQuotes = new HashMap();
    private FxApi api;

    protected void setUp()
    {
        api = FxApi.getInstance();
        api.setProperty("fxapi.mock", "TRUE");
        api.setProperty("fxapi.mock.market.speed", "FAST");
        api.setProperty("user.name", "TRADER.TEST");
        assertEquals(0, api.connect(new FxApiTestListener()
        {
            public void onQuotes(Quotes quotes)
            {
                synchronized (firstQuotes)
                {
                    // Only the first quotes are kept, so every later lookup of an id gets the same
                    // quotes.
                    if (!firstQuotes.containsKey(quotes.getSubscriptionId()))
                    {
                        firstQuotes.put(quotes.getSubscriptionId(), quotes);
                    }
                    // Each quote wakes any waiter, even one waiting for another id; quotes()
                    // rechecks its own id.
                    firstQuotes.notifyAll();
                }
            }
        }));
    }

    protected void tearDown()
    {
        api.disconnect();
    }

    /**
     * Waits up to 5 s, in waits of 100 ms that release the lock to the listener, for the first
     * quotes of the id.
     */
    private Quotes quotes(String subscriptionId) throws Exception
    {
        synchronized (firstQuotes)
        {
            long end = System.currentTimeMillis() + 5000;
            while (!firstQuotes.containsKey(subscriptionId) && System.currentTimeMillis() < end)
            {
                firstQuotes.wait(100);
            }
            assertTrue(firstQuotes.containsKey(subscriptionId));
            return (Quotes) firstQuotes.get(subscriptionId);
        }
    }

    /**
     * Builds trader "t" of a fresh subscription "s". A null farTenor leaves the far tenor unset.
     */
    private static TraderConfiguration trader(String buySell, String nearTenor, String farTenor, String currency)
    {
        TraderConfiguration trader = new SubscriptionConfiguration("s").getTrader("t");
        trader.setBuySell(buySell);
        trader.setNearTenor(nearTenor);
        if (farTenor != null)
        {
            trader.setFarTenor(farTenor);
        }
        trader.setCurrency(currency);
        return trader;
    }

    private static TradeResult trade(TraderConfiguration trader, Quotes quotes)
    {
        // A one-element array lets the anonymous stats class store the result it receives.
        final TradeResult[] traded = new TradeResult[1];
        StressTrader stressTrader = new StressTrader(trader, new SimpleTestStats("t")
        {
            public void traded(TradeResult result)
            {
                traded[0] = result;
            }
        }, null);
        // The quotes must be given by action before trade is called.
        stressTrader.action(quotes);
        stressTrader.trade();
        // The message shows the result, or "null" if no result was recorded.
        assertEquals(String.valueOf(traded[0]), 1, traded[0].getStatus());
        return traded[0];
    }

    public void testWithoutFactorTheNearAmountIsDealt() throws Exception
    {
        TraderConfiguration trader = trader("B", "1M", null, "USD");
        trader.setNearAmount(2500000);
        assertEquals(2500000, trade(trader, quotes(api.subscribeForward("USDJPY", ""))).getNearLeftAmount(), 0);
    }

    /** An amount factor deals that share of the max tradable, rounded down to a whole amount. */
    public void testFactorDealsAShareOfTheMaxTradable() throws Exception
    {
        TraderConfiguration trader = trader("S", "1M", null, "JPY");
        trader.setAmountFactor(0.00001);
        Quotes quotes = quotes(api.subscribeForward("USDJPY", ""));
        // For example, a max tradable of 123456789 times 0.00001 is 1234.56789, which floors to
        // 1234. The amount is read from the near right amount.
        double amount = Math.floor(quotes.getMaxTradable("S", "1M", "JPY") * 0.00001);
        assertEquals(amount, trade(trader, quotes).getNearRightAmount(), 0);
    }

    /** A swap trader with a factor deals the share of the smaller leg's max tradable on both legs. */
    public void testSwapFactorTakesTheSmallerLegForBoth() throws Exception
    {
        TraderConfiguration trader = trader("B", "SPOT", "1M", "EUR");
        trader.setAmountFactor(0.001);
        Quotes quotes = quotes(api.subscribeSwap("EURUSD", ""));
        double far = quotes.getMaxTradable("B", "1M", "EUR");
        // The far leg must be the smaller one for the test to show which leg the factor uses.
        assertTrue(far < quotes.getMaxTradable("B", "SPOT", "EUR"));
        TradeResult result = trade(trader, quotes);
        assertEquals(Math.floor(far * 0.001), result.getNearLeftAmount(), 0);
        // Both legs get the same floored share of the far leg's max.
        assertEquals(Math.floor(far * 0.001), result.getFarLeftAmount(), 0);
    }
}
