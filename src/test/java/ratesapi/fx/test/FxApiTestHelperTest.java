/*
 * Checks FxApiTestHelper's parsing and validation rules by feeding it hand-built Avalon
 * configurations and, for the receive tests, a mock connection. trade() and leg() build the
 * attribute sets the helper reads, and mockConnection() builds a config whose connection sets the
 * property fxapi.mock to TRUE. The connected tests disconnect in a finally block, so a failed
 * assertion does not leave the helper connected. assertUnsubscribed takes an FxApiException from
 * refreshQuotes as proof that an id is closed.
 */
package ratesapi.fx.test;

import java.lang.reflect.Field;

import junit.framework.TestCase;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfiguration;

import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.trade.FboInstruction;
import com.db.tradingplus.common.domain.CcyPair;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;
import ratesapi.fx.common.RateSubscription;

/**
 * The FxApiTestHelper rules that the demos rest on.
 */
public class FxApiTestHelperTest extends TestCase
{
    private final FxApiTestHelper helper = new FxApiTestHelper();

    public void testClientRateForcesANonCustomClientQuote() throws Exception
    {
        // clientRate overrides custom: the subscription becomes a client quote at 1.25 and is not
        // custom.
        DefaultConfiguration trade = trade("spot", "B", "EUR");
        trade.setAttribute("custom", "true");
        trade.setAttribute("clientRate", "1.25");
        RateSubscription subscription = helper.parseRateSubscription(trade);
        assertFalse(subscription.isCustom());
        assertTrue(subscription.isClientQuote());
        assertEquals(1.25, subscription.getClientRate(), 1e-9);
    }

    public void testSwapKeepsCustomAndIgnoresClientRate() throws Exception
    {
        DefaultConfiguration trade = trade("swap", "S", "USD");
        trade.setAttribute("custom", "true");
        trade.setAttribute("clientRate", "1.25");
        trade.setAttribute("tenor", "SPOT");
        trade.setAttribute("farTenor", "1M");
        trade.setAttribute("farAmount", "2000000");
        // For a swap, custom stays set and clientRate is ignored; the far tenor and far amount
        // come from their own attributes.
        RateSubscription subscription = helper.parseRateSubscription(trade);
        assertSame(Product.SWAP, subscription.getProduct());
        assertTrue(subscription.isCustom());
        assertFalse(subscription.isClientQuote());
        assertEquals("1M", subscription.getFarTenor().getMnemonic());
        assertEquals(2000000, subscription.getFarAmount(), 0);
    }

    public void testNetSpotAddsBuysAndSubtractsSells() throws Exception
    {
        // 1000000 − 250000 − 50000 = 700000; the lowercase "sell" counts as a sell just as "S"
        // does.
        Configuration[] legs = {leg("B", "1000000"), leg("S", "250000"), leg("sell", "50000")};
        assertEquals(700000, helper.parseNetSpot(legs), 0);
    }

    public void testFboAmountsGoToTheSideOfTheTradingCurrency() throws Exception
    {
        DefaultConfiguration allocation = new DefaultConfiguration("allocation");
        allocation.setAttribute("clientName", "CL0000001");
        allocation.setAttribute("buySell", "Buy");
        // isFar is true, so the far amount of 200 is also parsed.
        allocation.setAttribute("nearAmount", "100");
        allocation.setAttribute("isFar", "true");
        allocation.setAttribute("farAmount", "200");
        Configuration[] allocations = {allocation};

        // EUR is the left currency of EURUSD, so the amounts go to the left side and the right
        // side stays 0.
        FboInstruction base = helper.parseFboInstructions(allocations, helper.parseRateSubscription(trade("spot", "B", "EUR")))[0];
        assertEquals(100, base.getNearLeftAmount(), 0);
        assertEquals(200, base.getFarLeftAmount(), 0);
        assertEquals(0, base.getNearRightAmount(), 0);

        // With USD as the trading currency the same allocation lands on the right side.
        FboInstruction quoted = helper.parseFboInstructions(allocations, helper.parseRateSubscription(trade("spot", "B", "USD")))[0];
        assertEquals(100, quoted.getNearRightAmount(), 0);
        assertEquals(200, quoted.getFarRightAmount(), 0);
        assertEquals(0, quoted.getNearLeftAmount(), 0);
    }

    /** A base-currency trade is checked on its left amount, a quoted-currency one on its right. */
    public void testValidateTradeResultComparesTheTradingCurrencyLeg() throws Exception
    {
        helper.connect(mockConnection());
        try
        {
            Quotes quotes = helper.receiveQuotes(Product.SPOT, "", "EURUSD");
            CcyPair pair = CcyPair.createCcyPair("EURUSD");
            Quote euros = quotes.getQuote("B", "SPOT", "EUR", 1000000);
            Quote dollars = quotes.getQuote("B", "SPOT", "USD", 1000000);
            TradeResult euroTrade = euros.trade("base");
            TradeResult dollarTrade = dollars.trade("quoted");
            FxApiTestHelper.validateTradeResult(euros, euroTrade, Product.SPOT, pair);
            FxApiTestHelper.validateTradeResult(dollars, dollarTrade, Product.SPOT, pair);
            try
            {
                // A base-currency trade checked against a quoted-currency quote must throw.
                FxApiTestHelper.validateTradeResult(dollars, euroTrade, Product.SPOT, pair);
                fail("A base-currency trade does not match a quoted-currency quote");
            }
            catch (RuntimeException expected)
            {
            }
        }
        finally
        {
            helper.disconnect();
        }
    }

    /**
     * A receive that gives up on a stream, and a swap receive, leave no subscription of theirs open.
     */
    public void testReceivesLeaveNoSubscriptionOpen() throws Exception
    {
        helper.connect(mockConnection());
        try
        {
            // No quote above the pair's maximum tradable amount is tradable, so the wait times out.
            Field timeout = FxApiTestHelper.class.getDeclaredField("timeoutInMillis");
            timeout.setAccessible(true);
            timeout.setLong(helper, 1000);
            // 1e12 EUR is the amount that no quote covers.
            RateSubscription tooLarge = helper.createSpotRateSubscription(false, "EURUSD", "B", "EUR", 1e12, "");
            try
            {
                helper.receiveQuote(tooLarge);
                fail("No tradable quote arrives");
            }
            catch (RuntimeException expected)
            {
            }
            // The subscription that the failed receive opened must be closed again.
            assertUnsubscribed(tooLarge.getId());

            // The simulated server numbers its subscriptions SUB1, SUB2, ...
            FxApi fxApi = helper.getFxApi();
            // The swap receive is placed between two plain subscriptions. Every id strictly
            // between them was opened by that receive and must now be closed: with SUB4 before and
            // SUB7 after, SUB5 and SUB6 are checked.
            String before = fxApi.subscribeSpot("EURUSD", "");
            fxApi.unsubscribe(before);
            assertNotNull(helper.receiveSwapQuote(Product.SWAP, "", "EURUSD", "B", "SPOT", "1M", "EUR", 1000000, 1000000));
            String after = fxApi.subscribeSpot("EURUSD", "");
            fxApi.unsubscribe(after);
            for (int id = Integer.parseInt(before.substring(3)) + 1; id < Integer.parseInt(after.substring(3)); id++)
            {
                assertUnsubscribed("SUB" + id);
            }
        }
        finally
        {
            helper.disconnect();
        }
    }

    private void assertUnsubscribed(String id)
    {
        try
        {
            // An id that is still open answers without an FxApiException and fails the test.
            helper.getFxApi().refreshQuotes(id);
            fail(id + " is still subscribed");
        }
        catch (FxApiException expected)
        {
        }
    }

    private static Configuration mockConnection()
    {
        // The tree is config > connection > property with name fxapi.mock and value TRUE.
        DefaultConfiguration connection = new DefaultConfiguration("config");
        DefaultConfiguration connectionProperties = new DefaultConfiguration("connection");
        DefaultConfiguration mock = new DefaultConfiguration("property");
        mock.setAttribute("name", "fxapi.mock");
        mock.setAttribute("value", "TRUE");
        connectionProperties.addChild(mock);
        connection.addChild(connectionProperties);
        return connection;
    }

    private static DefaultConfiguration trade(String product, String buySell, String currency)
    {
        DefaultConfiguration trade = new DefaultConfiguration("trade");
        trade.setAttribute("product", product);
        trade.setAttribute("currencyPair", "EURUSD");
        trade.setAttribute("buySell", buySell);
        trade.setAttribute("tradingCurrency", currency);
        trade.setAttribute("amount", "1000000");
        // Callers change any of these defaults with setAttribute, as the swap test does with
        // tenor.
        trade.setAttribute("clientName", "");
        trade.setAttribute("tenor", "SPOT");
        return trade;
    }

    private static Configuration leg(String buySell, String amount)
    {
        DefaultConfiguration leg = new DefaultConfiguration("trade");
        leg.setAttribute("buySell", buySell);
        leg.setAttribute("amount", amount);
        return leg;
    }
}
