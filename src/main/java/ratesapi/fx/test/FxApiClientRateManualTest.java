package ratesapi.fx.test;

import com.db.abfx.cash.common.domain.Product;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.util.Utilities;

import junit.framework.TestCase;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;

/**
 * Test cases for the FX API.
 */
public class FxApiClientRateManualTest extends TestCase
{

    public void testSpotSellTradeClientRateInFavour() throws Exception
    {
        // Subscribe and get quotes.
        Quotes q = FxApiTestSuite.getTestHelper().receiveQuotes(Product.SPOT, FxApiTestSuite.getClientName(), FxApiTestSuite.getCcyPair());

        // Request quote on client rate in our favour.

        double clientRate = q.getQuote("S", "SPOT", q.getCurrencyPair().substring(0, 3), 1000000.0D).getNearRate() -
            10.0D * Utilities.getDecimalValue(q.getSpotPriceDecimals());
        Quote clientQuote = q.getClientQuote("S", "SPOT", q.getCurrencyPair().substring(0, 3), 1000000.0D, clientRate);

        // (Client rate should be accepted without warning/error)

        // Trade on this rate.

        TradeResult tr = clientQuote.trade(String.valueOf(System.currentTimeMillis()));

        // Check the trade result is valid.

		FxApiTestHelper.validateTradeResult(clientQuote, tr, Product.SPOT, CcyPair.createCcyPair(FxApiTestSuite.getCcyPair()));

        // Should be accepted.

        assertTrue("Trade on client rate in our favour should be accepted",
            tr.getStatus() == 1);

        // Acknowledge.

        if (tr.getStatus() == 1)
        {
            tr.acknowledge();
        }
    }

    public void testOutrightBuyTradeClientRateInFavour() throws Exception
    {
        // Subscribe and get quotes.
        Quotes q = FxApiTestSuite.getTestHelper().receiveQuotes(Product.OUTRIGHT, FxApiTestSuite.getClientName(), FxApiTestSuite.getCcyPair());

        // Request quote on client rate in our favour.
        double clientRate = q.getQuote("B", "2M", q.getCurrencyPair().substring(0, 3), 1000000.0D).getNearRate() +
            20.0D * Utilities.getDecimalValue(q.getSpotPriceDecimals());
        Quote clientQuote = q.getClientQuote("B", "2M", q.getCurrencyPair().substring(0, 3), 1000000.0D, clientRate);

        // (Client rate should be accepted without warning/error)

        // Trade on this rate.
        TradeResult tr = clientQuote.trade(String.valueOf(System.currentTimeMillis()));

        // Check the trade result is valid.
        FxApiTestHelper.validateTradeResult(clientQuote, tr, Product.OUTRIGHT, CcyPair.createCcyPair(FxApiTestSuite.getCcyPair()));

        // Should be accepted.
        assertTrue("Trade on client rate in our favour should be accepted",
            tr.getStatus() == 1);

        // Acknowledge.
        if (tr.getStatus() == 1)
        {
            tr.acknowledge();
        }
    }

    public void testOutrightBuyQuotedTradeClientRateInFavour() throws Exception
    {
        // Subscribe and get quotes.
        Quotes q = FxApiTestSuite.getTestHelper().receiveQuotes(Product.OUTRIGHT, FxApiTestSuite.getClientName(), FxApiTestSuite.getCcyPair());

        // Request quote on client rate in our favour.
        double clientRate = q.getQuote("B", "1M", q.getCurrencyPair().substring(3, 6), 1000000.0D).getNearRate() -
            30.0D * Utilities.getDecimalValue(q.getSpotPriceDecimals());
        Quote clientQuote = q.getClientQuote("B", "1M", q.getCurrencyPair().substring(3, 6), 1000000.0D, clientRate);

        // (Client rate should be accepted without warning/error)

        // Trade on this rate.
        TradeResult tr = clientQuote.trade(String.valueOf(System.currentTimeMillis()));

        // Check the trade result is valid.
        FxApiTestHelper.validateTradeResult(clientQuote, tr, Product.OUTRIGHT, CcyPair.createCcyPair(FxApiTestSuite.getCcyPair()));

        // Should be accepted.
        assertTrue("Trade on client rate in our favour should be accepted",
            tr.getStatus() == 1);

        // Acknowledge.
        if (tr.getStatus() == 1)
        {
            tr.acknowledge();
        }
    }

    public void testSpotSellTradeClientRateNotInFavour() throws Exception
    {
        // Subscribe and get quotes.
        Quotes q = FxApiTestSuite.getTestHelper().receiveQuotes(Product.SPOT, FxApiTestSuite.getClientName(), FxApiTestSuite.getCcyPair());

        // Request quote on client rate NOT in our favour.
        Quote marketQuote = q.getQuote("S", "SPOT", q.getCurrencyPair().substring(0, 3), 1000000.0D);
        // Sell rate raised by 2 units; getClientQuote must throw FxApiException, and an empty
        // catch means that rejection passes the test.
        double clientRate = marketQuote.getNearRate() +
            2.0D * Utilities.getDecimalValue(q.getSpotPriceDecimals());
        try
        {
            q.getClientQuote("S", "SPOT", q.getCurrencyPair().substring(0, 3), 1000000.0D, clientRate);
            fail("Trade on client rate NOT in our favour should be rejected");
        }
        catch (FxApiException fae)
        { }

        // Trade on this rate. -- use the "proof of client request" variant.
        TradeResult tr = marketQuote.tradeOnClientRate(clientRate, "CLIII-iii55");

        // Should NOT be accepted.
        assertTrue("Trade on client rate NOT in our favour should be rejected",
            tr.getStatus() == 2);

        // Check the trade result is valid.
        FxApiTestHelper.validateTradeResult(marketQuote, tr, Product.SPOT, CcyPair.createCcyPair(FxApiTestSuite.getCcyPair()));

        // Acknowledge.
        if (tr.getStatus() == 1)
        {
            tr.acknowledge();
        }
    }

    public void testOutrightBuyTradeClientRateNotInFavour() throws Exception
    {
        // Subscribe and get quotes.
        Quotes q = FxApiTestSuite.getTestHelper().receiveQuotes(Product.OUTRIGHT, FxApiTestSuite.getClientName(), FxApiTestSuite.getCcyPair());

        // Request quote on client rate NOT in our favour.
        Quote marketQuote = q.getQuote("B", "1M", q.getCurrencyPair().substring(0, 3), 1000000.0D);
        // Buy rate lowered by 2 units, which must also be rejected.
        double clientRate = marketQuote.getNearRate() -
            2.0D * Utilities.getDecimalValue(q.getSpotPriceDecimals());
        try
        {
            q.getClientQuote("B", "1M", q.getCurrencyPair().substring(0, 3), 1000000.0D, clientRate);
            fail("Trade on client rate NOT in our favour should be rejected");
        }
        catch (FxApiException fae)
        { }

        // Trade on this rate.
        TradeResult tr = marketQuote.tradeOnClientRate(clientRate, String.valueOf(System.currentTimeMillis()));

        // Check the trade result is valid.
        FxApiTestHelper.validateTradeResult(marketQuote, tr, Product.OUTRIGHT, CcyPair.createCcyPair(FxApiTestSuite.getCcyPair()));

        // Should NOT be accepted.
        assertTrue("Trade on client rate NOT in our favour should be rejected",
            tr.getStatus() == 2);

        // Acknowledge.
        if (tr.getStatus() == 1)
        {
            tr.acknowledge();
        }
    }
}
