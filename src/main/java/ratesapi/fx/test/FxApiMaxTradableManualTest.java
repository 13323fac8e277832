/*
 * Manual JUnit checks of the max tradable amount reported by quote subscriptions of different
 * products, all taken from the shared suite's helper, client and currency pair. setUp splits the
 * pair into its base and quoted currencies. Each test then receives quotes for spot, swap or
 * outright subscriptions, or for custom subscriptions with set side, tenor and amount. It compares
 * getMaxTradable results by tenor, value date and currency, with a tolerance of 1e-9.
 */
package ratesapi.fx.test;

import com.db.abfx.cash.common.domain.Product;
import com.db.tradingplus.common.util.Utilities;

import junit.framework.TestCase;

import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;

public class FxApiMaxTradableManualTest extends TestCase
{

    /**
     * One million. It is used as the quote amount and as the unit for expected custom amounts.
     */
    static final double MIO = 1000000.0;

    /**
     * Taken from the first three and the characters at positions 3–5 of the suite's pair, which
     * must have at least six characters.
     */
    String baseCcy, quotedCcy;

    protected void setUp() throws Exception
    {
        baseCcy = FxApiTestSuite.getCcyPair().substring(0, 3);
        quotedCcy = FxApiTestSuite.getCcyPair().substring(3, 6);
    }

    public void testMaxTradableFromSpotSubscription() throws Exception
    {
        Quotes quotes = FxApiTestSuite.getTestHelper().receiveQuotes(Product.SPOT, FxApiTestSuite.getClientName(),
                FxApiTestSuite.getCcyPair());

        // A spot-only subscription is expected to report zero liquidity for forward tenors such as
        // 1M.
        assertEquals("should be zero for all non-spot tenors/dates", 0.0, quotes.getMaxTradable("S", "1M", baseCcy), 1.0E-9);

        assertFalse("Spot liquidity should be set up non-null", Utilities.equals(quotes.getMaxTradable("S", "SPOT", baseCcy), 0.0));
        assertFalse("Spot liquidity should be set up non-null", Utilities.equals(quotes.getMaxTradable("S", "SPOT", quotedCcy), 0.0));
        // The same spot liquidity is expected to give different figures when expressed in base and
        // in quoted currency.
        assertFalse("Liquidity in quoted currency should differ from liquidity in base currency", Utilities.equals(quotes.getMaxTradable("S", "SPOT", baseCcy), quotes.getMaxTradable("S", "SPOT",
                quotedCcy)));
        
        Quote quote = quotes.getQuote("S", "SPOT", baseCcy, MIO);
        // Spot liquidity must give the same figure whether looked up by the tenor name or by the
        // near value date of a spot quote.
        assertEquals(quotes.getMaxTradable("S", "SPOT", baseCcy), quotes.getMaxTradable("S", quote.getNearDate(), baseCcy), 1.0E-9);
    }

    public void testFwdMaxTradableFromSwapSubscription() throws Exception
    {
        Quotes quotes = FxApiTestSuite.getTestHelper().receiveQuotes(Product.SPOT, FxApiTestSuite.getClientName(),
                FxApiTestSuite.getCcyPair());

        Quotes swapQuotes = FxApiTestSuite.getTestHelper().receiveQuotes(Product.SWAP, FxApiTestSuite.getClientName(),
                FxApiTestSuite.getCcyPair());

        // Spot liquidity from the spot subscription is compared with 1M liquidity from the swap
        // subscription.
        double maxTradable = quotes.getMaxTradable("S", "SPOT", baseCcy);
        double swapMaxTradable = swapQuotes.getMaxTradable("S", "1M", baseCcy);

        assertFalse("1M fwd liquidity should be set up non-null", Utilities.equals(swapMaxTradable, 0.0));
        
        assertFalse("Fwd liquidity usually differs from spot liquidity", Utilities.equals(maxTradable, swapMaxTradable));
    }

    public void testMaxTradableFromOutrightSubscription() throws Exception
    {
        Quotes quotes = FxApiTestSuite.getTestHelper().receiveQuotes(Product.SPOT, FxApiTestSuite.getClientName(),
                FxApiTestSuite.getCcyPair());

        Quotes outrightQuotes = FxApiTestSuite.getTestHelper().receiveQuotes(Product.OUTRIGHT,
                FxApiTestSuite.getClientName(), FxApiTestSuite.getCcyPair());

        Quotes swapQuotes = FxApiTestSuite.getTestHelper().receiveQuotes(Product.SWAP, FxApiTestSuite.getClientName(),
                FxApiTestSuite.getCcyPair());

        // An outright is expected to report the smaller of spot liquidity and 1M swap liquidity.
        // For example, spot 5 MIO and 1M swap 3 MIO give an outright 1M value of 3 MIO.
        assertEquals(Math.min(quotes.getMaxTradable("S", "SPOT", baseCcy), swapQuotes.getMaxTradable("S", "1M",
                baseCcy)), outrightQuotes.getMaxTradable("S", "1M", baseCcy), 1.0E-9);
    }

    public void testSpotMaxTradableFromAllSubscriptions() throws Exception
    {
        Quotes quotes = FxApiTestSuite.getTestHelper().receiveQuotes(Product.SPOT, FxApiTestSuite.getClientName(),
                FxApiTestSuite.getCcyPair());

        Quotes outrightQuotes = FxApiTestSuite.getTestHelper().receiveQuotes(Product.OUTRIGHT,
                FxApiTestSuite.getClientName(), FxApiTestSuite.getCcyPair());

        Quotes swapQuotes = FxApiTestSuite.getTestHelper().receiveQuotes(Product.SWAP, FxApiTestSuite.getClientName(),
                FxApiTestSuite.getCcyPair());
        
        // The spot near date lets spot liquidity be looked up by date as well as by tenor on the
        // outright and swap subscriptions.
        String nearDate = quotes.getQuote("S", "SPOT", baseCcy, MIO).getNearDate();
        
        double maxTradable = quotes.getMaxTradable("S", "SPOT", baseCcy);
        
        assertFalse("Spot liquidity should be set up non-null", Utilities.equals(maxTradable, 0.0));
        assertEquals(maxTradable, outrightQuotes.getMaxTradable("S", "SPOT", baseCcy), 1.0E-9);
        assertEquals(maxTradable, outrightQuotes.getMaxTradable("S", nearDate, baseCcy), 1.0E-9);
        assertEquals(maxTradable, swapQuotes.getMaxTradable("S", "SPOT", baseCcy), 1.0E-9);
        assertEquals(maxTradable, swapQuotes.getMaxTradable("S", nearDate, baseCcy), 1.0E-9);
    }

    public void testMaxTradableFromCustomSpotSubscription() throws Exception
    {
        // A custom spot request to buy 1 MIO is expected to report exactly that amount as max
        // tradable on the buy side.
        Quotes quotes = FxApiTestSuite.getTestHelper().receiveCustomQuotes(Product.SPOT,
                FxApiTestSuite.getClientName(), FxApiTestSuite.getCcyPair(), "B", "SPOT",
                baseCcy, MIO);

        assertEquals(MIO, quotes.getMaxTradable("B", "SPOT", baseCcy), 1.0E-9);
    }

    public void testMaxTradableFromCustomOutrightSubscription() throws Exception
    {
        // Side "BS" requests both sides, so buy and sell at 1M each report the requested 2 MIO.
        Quotes quotes = FxApiTestSuite.getTestHelper().receiveCustomQuotes(Product.OUTRIGHT,
                FxApiTestSuite.getClientName(), FxApiTestSuite.getCcyPair(), "BS", "1M",
                baseCcy, 2 * MIO);

        assertEquals(2 * MIO, quotes.getMaxTradable("B", "1M", baseCcy), 1.0E-9);
        assertEquals(2 * MIO, quotes.getMaxTradable("S", "1M", baseCcy), 1.0E-9);
    }

    public void testMaxTradableFromCustomSwapSubscription() throws Exception
    {
        // Custom swap with near leg 1M at 2 MIO and far leg 2M at 3 MIO. Each leg's tenor reports
        // its own amount, and other tenors report zero.
        Quotes quotes = FxApiTestSuite.getTestHelper().receiveCustomSwapQuotes(Product.SWAP,
                FxApiTestSuite.getClientName(), FxApiTestSuite.getCcyPair(), "BS", "1M", "2M",
                baseCcy, 2 * MIO, 3 * MIO);

        assertEquals(2 * MIO, quotes.getMaxTradable("B", "1M", baseCcy), 1.0E-9);
        assertEquals(3 * MIO, quotes.getMaxTradable("S", "2M", baseCcy), 1.0E-9);
        assertEquals(0.0, quotes.getMaxTradable("S", "4M", baseCcy), 1.0E-9);
        assertEquals(0.0, quotes.getMaxTradable("S", "SPOT", baseCcy), 1.0E-9);
        // With SPOT as the near leg, a spot buy lookup returns the near amount of 2 MIO.
        assertEquals(2 * MIO, FxApiTestSuite.getTestHelper().receiveCustomSwapQuotes(Product.SWAP,
                FxApiTestSuite.getClientName(), FxApiTestSuite.getCcyPair(), "BS", "SPOT", "2M",
                baseCcy, 2 * MIO, 3 * MIO).getMaxTradable("B", "SPOT", baseCcy), 1.0e-9);
    }

}
