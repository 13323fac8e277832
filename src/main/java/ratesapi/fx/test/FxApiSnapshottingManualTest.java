/*
 * Manually checks rate snapshotting against the live session that FxApiTestSuite sets up. Each
 * test receives Quotes for the configured client and currency pair, trades one quote, and
 * acknowledges the trade if accepted. It then receives a fresh Quotes and asserts that a quote
 * drawn again from the first Quotes still has the same near rate. Finally it trades the "B" side
 * from the fresh Quotes. The helper, client name and pair are FxApiTestSuite statics that stay
 * null until that suite's setup has run, so these tests only work when run through it.
 */
package ratesapi.fx.test;

import com.db.abfx.cash.common.domain.Product;

import junit.framework.TestCase;

import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;

/**
 * Snapshotting manual test
 */

public class FxApiSnapshottingManualTest extends TestCase
{
    private FxApiTestHelper fxApiTestHelper = null;

    protected void setUp() throws Exception
    {
        fxApiTestHelper = FxApiTestSuite.getTestHelper();
    }

    public void testSpotSnapshotting() throws Exception
    {
        // Uses the suite's shared helper rather than the field, so the result does not depend on
        // this class's setUp having run.
        Quotes quotes = FxApiTestSuite.getTestHelper().receiveQuotes(Product.SPOT,
                FxApiTestSuite.getClientName(),
                FxApiTestSuite.getCcyPair());

        // The dealt currency is the first three characters of the pair (for example "EURUSD" gives
        // "EUR"), and 1e7 requests an amount of 10,000,000.
        Quote quote = quotes.getQuote("S", "SPOT", quotes.getCurrencyPair().substring(0, 3), 1e7);

        // The current time in milliseconds is passed as the trade's string argument, so two trades
        // made in the same millisecond would get the same value.
        TradeResult tradeResult = quote.trade(String.valueOf(System.currentTimeMillis()));


        // status 1 means the trade was accepted
        if (tradeResult.getStatus() == 1)
        {
            tradeResult.acknowledge();
        }

        // A second receive after the trade gives the Quotes that the later "B" trade is taken
        // from.
        Quotes newQuotes = FxApiTestSuite.getTestHelper().receiveQuotes(Product.SPOT,
                FxApiTestSuite.getClientName(),
                FxApiTestSuite.getCcyPair());

        // This quote is taken again from the first Quotes, not from newQuotes, so the assertion
        // checks that an earlier Quotes keeps its rates after a trade and a newer receive.
        Quote newQuote = quotes.getQuote("S", "SPOT", quotes.getCurrencyPair().substring(0, 3), 1e7);

        // Near rates are compared with a tolerance of 1e-9.
        assertEquals("Rates taken from the same Quotes should be the same ",
                quote.getNearRate(),
                newQuote.getNearRate(), 1e-9);

        // The opposite side is traded from the fresh Quotes, with the currency still taken from
        // the first Quotes' pair.
        TradeResult newTradeResult = newQuotes.getQuote("B", "SPOT", quotes.getCurrencyPair().substring(0, 3), 1e7)
                .trade(String.valueOf(System.currentTimeMillis()));

        if (newTradeResult.getStatus() == 1)
        {
            newTradeResult.acknowledge();
        }
    }

    public void testForwardingSnapshotting() throws Exception
    {
        // This is the same sequence as the spot test, but for the OUTRIGHT product at the "1M"
        // tenor.
        Quotes quotes = FxApiTestSuite.getTestHelper().receiveQuotes(Product.OUTRIGHT,
                FxApiTestSuite.getClientName(),
                FxApiTestSuite.getCcyPair());

        Quote quote = quotes.getQuote("S", "1M", quotes.getCurrencyPair().substring(0, 3), 1e7);

        TradeResult tradeResult = quote.trade(String.valueOf(System.currentTimeMillis()));


        if (tradeResult.getStatus() == 1)
        {
            tradeResult.acknowledge();
        }

        Quotes newQuotes = FxApiTestSuite.getTestHelper().receiveQuotes(Product.OUTRIGHT,
                FxApiTestSuite.getClientName(),
                FxApiTestSuite.getCcyPair());

        Quote newQuote = quotes.getQuote("S", "1M", quotes.getCurrencyPair().substring(0, 3), 1e7);

        assertEquals("Rates taken from the same Quotes should be the same ",
                quote.getNearRate(),
                newQuote.getNearRate(), 1e-9);

        TradeResult newTradeResult = newQuotes.getQuote("B", "1M", quotes.getCurrencyPair().substring(0, 3), 1e7)
                .trade(String.valueOf(System.currentTimeMillis()));

        if (newTradeResult.getStatus() == 1)
        {
            newTradeResult.acknowledge();
        }
    }

    public void testForwardingSnapshottingCustom() throws Exception
    {
        // receiveCustomQuotes takes the side, tenor, dealt currency and amount up front. Here it
        // asks for "S" 1M; the second request below asks for "B".
        Quotes quotes = FxApiTestSuite.getTestHelper().receiveCustomQuotes(Product.OUTRIGHT,
                FxApiTestSuite.getClientName(),
                FxApiTestSuite.getCcyPair(), "S", "1M", FxApiTestSuite.getCcyPair().substring(0, 3), 1e7);

        Quote quote = quotes.getQuote("S", "1M", quotes.getCurrencyPair().substring(0, 3), 1e7);

        TradeResult tradeResult = quote.trade(String.valueOf(System.currentTimeMillis()));


        if (tradeResult.getStatus() == 1)
        {
            tradeResult.acknowledge();
        }

        Quotes newQuotes = FxApiTestSuite.getTestHelper().receiveCustomQuotes(Product.OUTRIGHT,
                FxApiTestSuite.getClientName(),
                FxApiTestSuite.getCcyPair(), "B", "1M", FxApiTestSuite.getCcyPair().substring(0, 3), 1e7);

        // This is again taken from the first Quotes, with the same "S" 1M parameters as the
        // original quote, so the rates should match.
        Quote newQuote = quotes.getQuote("S", "1M", quotes.getCurrencyPair().substring(0, 3), 1e7);

        assertEquals("Rates taken from the same Quotes should be the same ",
                quote.getNearRate(),
                newQuote.getNearRate(), 1e-9);

        TradeResult newTradeResult = newQuotes.getQuote("B", "1M", quotes.getCurrencyPair().substring(0, 3), 1e7)
                .trade(String.valueOf(System.currentTimeMillis()));

        if (newTradeResult.getStatus() == 1)
        {
            newTradeResult.acknowledge();
        }
    }

    public static void main(String args[])
    {
        try
        {
            // The "test" system property is what FxApiTestSuite.suite reads to pick test classes.
            System.setProperty("test", "");
            // Exceptions from building the suite, including its RuntimeException for an unknown
            // class name, are caught below and printed.
            FxApiTestSuite.suite();                    
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
