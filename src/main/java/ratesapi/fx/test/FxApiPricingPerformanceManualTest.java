/*
 * Manual JUnit timing runs that make 100000 quote lookups on a received spot, outright or swap
 * subscription for the suite's pair. Each iteration asserts the returned product type. The
 * profiler is reset just before each loop, and tearDown prints and resets it after every test.
 */
package ratesapi.fx.test;

import com.db.abfx.cash.common.domain.Product;
import com.db.tradingplus.server.services.profiler.Profiler;

import junit.framework.TestCase;

import ratesapi.fx.Quotes;

public class FxApiPricingPerformanceManualTest extends TestCase
{

    /**
     * Lookups per test.
     */
    private static final int TIMES = 100000;
    static final double MIO = 1000000.0;

    protected void tearDown() throws Exception
    {
        // Printed after each test and then reset, so the next test's output does not include this
        // test's figures.
        System.out.println(Profiler.getInstance().format());
        Profiler.getInstance().reset();
    }

    public void testSpotPricingPerformance() throws Exception
    {
        Quotes quotes = FxApiTestSuite.getTestHelper().receiveQuotes(Product.SPOT,
                FxApiTestSuite.getClientName(), FxApiTestSuite.getCcyPair());

        // Reset after the quotes arrive, so the printed profile starts from the lookup loop.
        Profiler.getInstance().reset();
        for (int i = 0; i < TIMES; i++)
        {
            // The base currency is the first three characters of the pair, and 1 MIO is the
            // amount.
            assertTrue(quotes.getQuote("S", "SPOT", quotes.getCurrencyPair().substring(0, 3), MIO)
                    .isSpot());
        }
    }

    public void testOutrightQuoteFromOutrightSubscription() throws Exception
    {
        Quotes quotes = FxApiTestSuite.getTestHelper().receiveQuotes(Product.OUTRIGHT,
                FxApiTestSuite.getClientName(), FxApiTestSuite.getCcyPair());

        Profiler.getInstance().reset();
        for (int i = 0; i < TIMES; i++)
        {
            assertTrue(quotes.getQuote("S", "1M", quotes.getCurrencyPair().substring(0, 3), MIO)
                    .isOutright());
        }
    }

    public void testSwapQuoteFromSwapSubscription() throws Exception
    {
        Quotes quotes = FxApiTestSuite.getTestHelper().receiveQuotes(Product.SWAP,
                FxApiTestSuite.getClientName(), FxApiTestSuite.getCcyPair());

        Profiler.getInstance().reset();
        for (int i = 0; i < TIMES; i++)
        {
            // Swap with near leg SPOT and far leg 1M, both for 1 MIO in the base currency.
            assertTrue(quotes.getSwapQuote("S", "SPOT", "1M", quotes.getCurrencyPair().substring(0,
                                                                                                 3),
                                          MIO, MIO).isSwap());
        }
    }

}
