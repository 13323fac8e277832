package ratesapi.fx.test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import junit.framework.TestCase;

import ratesapi.fx.TradeResult;

public class SimpleTestStatsTest extends TestCase
{
    private static TradeResult result(final int status)
    {
        return (TradeResult) Proxy.newProxyInstance(TradeResult.class.getClassLoader(), new Class[] {TradeResult.class},
                                                    new InvocationHandler()
                                                    {
                                                        public Object invoke(Object proxy, Method method, Object[] args)
                                                        {
                                                            return new Integer(status);
                                                        }
                                                    });
    }

    /** FxApiStress counts each subscription's events into its own stats and the total. */
    public void testEventsAreCountedInBothStats()
    {
        SimpleTestStats total = new SimpleTestStats("total");
        SimpleTestStats s1 = new SimpleTestStats("s1");
        TestStats stats = new DualTestStats(total, s1);
        stats.subscriptionStarted();
        stats.subscriptionEnded();
        stats.subscriptionStarted();
        stats.subscriptionFailed();
        for (int i = 0; i < 3; i++)
        {
            stats.quotesReceived(null);
        }
        stats.traded(result(1));
        stats.traded(result(1));
        stats.traded(result(2));
        stats.traded(result(3));
        String counts = " subscriptions(S/E/F):2/1/1) quotes:3 trades(S/F/U):4(2/1/1)";
        assertEquals("s1" + counts, s1.toString());
        assertEquals("total" + counts, total.toString());
    }
}
