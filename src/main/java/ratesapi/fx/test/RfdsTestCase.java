/*
 * Base for tests on a GBPUSD subscription. setUp sets the mock's minimum and maximum quote counts.
 * doTest and doSwapTest connect and build a subscription for both sides. They attach the action
 * only while subscribe runs and return the subscriber without unsubscribing it. The validate
 * methods check quotes, trades and overall trading success. Each check first calls
 * validateQuoteType or validateTradeType, which subclasses define.
 */
package ratesapi.fx.test;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;

public abstract class RfdsTestCase
        extends FxApiTestCase {
    protected static final String LEFT_CURRENCY = "GBP";
    protected static final String RIGHT_CURRENCY = "USD";
    protected static final String REQUEST_PAIR = LEFT_CURRENCY + RIGHT_CURRENCY;
    /**
     * 1,000,000 × 1000 = 1,000,000,000, which fits in an int (maximum about 2.147 × 10^9). A
     * larger factor would overflow.
     */
    protected static final int REQUEST_AMOUNT = 1000000 * 1000;
    protected static final int WRONG_AMOUNT = 1000000;

    protected void setUp() throws Exception {
        super.setUp();
        // Must follow super.setUp, because it uses api. The two properties give the mock's minimum
        // and maximum quote counts for a standard subscription.
        api.setProperty("fxapi.mock.standard.subscribe.minimum.quotes", "100");
        api.setProperty("fxapi.mock.standard.subscribe.maximum.quotes", "200");
    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }


    protected Subscriber doTest(Action action, String nearTenor, int quotesCount) throws InterruptedException, FxApiException {
        FxApiTestListener listener = new FxApiTestListener();
        // A return of 1 from connect counts as failure. Any other value lets the test go on.
        if (api.connect(listener) == 1) {
            fail("Connect failed");
        }

        // "BS" asks for both sides. The near tenor comes from the caller and is empty in
        // testSubscribe.
        Subscriber subscriber = new SubscriberBuilder()
                .setFxApi(api)
                .setCurrencyPair(REQUEST_PAIR)
                .setBuySell("BS")
                .setNearTenor(nearTenor)
                .getSubscriber();

        subscriber.addAction(action);

        // The action sees only quotes delivered while subscribe runs. After subscribe returns it
        // is removed, so later quotes never reach it.
        subscribe(subscriber, quotesCount);

        subscriber.removeAction(action);

        return subscriber;
    }

    protected Subscriber doSwapTest(Action action, int quotesCount) throws InterruptedException, FxApiException {
        FxApiTestListener listener = new FxApiTestListener();
        if (api.connect(listener) == 1) {
            fail("Connect failed");
        }

        // Both tenors are left empty for the swap subscription.
        Subscriber subscriber = new SubscriberBuilder()
                .setFxApi(api)
                .setCurrencyPair(REQUEST_PAIR)
                .setBuySell("BS")
                .setNearTenor("")
                .setFarTenor("")
                .getSubscriber();

        subscriber.addAction(action);

        subscribe(subscriber, quotesCount);

        subscriber.removeAction(action);

        return subscriber;
    }

    protected void validateQuote(Quote quote, String buySell, String nearTenor) {
        validateQuote(quote, buySell, nearTenor, 0);
    }

    /**
     * The id and type are always checked. The remaining fields are checked only for valid quotes,
     * with forward points compared to within 1e-6. For spot, the near date and rate must equal the
     * spot date and rate. Otherwise only a spot date and a positive spot rate are required.
     */
    protected void validateQuote(Quote quote, String buySell, String nearTenor, double nearForwardPoints) {
        assertTrue(quote.getId().length() > 0);

        validateQuoteType(quote, nearTenor);

        if (!quote.isValid()) {
            return;
        }

        assertEquals(nearTenor, quote.getNearTenor());
        assertEquals(buySell, quote.getBuySell());
        assertEquals(LEFT_CURRENCY, quote.getTradingCurrency());
        assertEquals(nearForwardPoints, quote.getNearForwardPoints(), 0.000001);
        if (nearTenor.equals("SPOT")) {
            assertEquals(quote.getNearDate(), quote.getSpotDate());
            assertEquals(quote.getNearRate(), quote.getSpotRate(), 0.000001);
        }
        else {
            assertNotNull(quote.getSpotDate());
            assertTrue(quote.getSpotRate() > 0);
        }
    }

    protected void validateSwapQuote(Quotes quotes, Quote quote, String buySell, String nearTenor, String farTenor) {
        assertTrue(quote.getId().length() > 0);

        // The type check receives "near:far", for example "SPOT:1M", so overrides see a combined
        // tenor here, never "SPOT" alone.
        validateQuoteType(quote, nearTenor + ":" + farTenor);

        if (!quote.isValid()) {
            return;
        }

        assertEquals(nearTenor, quote.getNearTenor());
        assertEquals(farTenor, quote.getFarTenor());
        assertEquals(buySell, quote.getBuySell());
        assertEquals(LEFT_CURRENCY, quote.getTradingCurrency());
        if (nearTenor.equals("SPOT")) {
            assertEquals(quote.getNearDate(), quote.getSpotDate());
            assertEquals(quote.getNearRate(), quote.getSpotRate(), 0.000001);
        }
        else if (farTenor.equals("SPOT")) {
            assertEquals(quote.getFarDate(), quote.getSpotDate());
            if (quote.getFarRate() != quote.getSpotRate()) {
                // Prints the quote before the assertion, so the mismatching quote appears in the
                // output when it fails.
                System.out.println(quote);
            }
            assertEquals(quote.getFarRate(), quote.getSpotRate(), 0.000001);
        }
        else {
            assertNotNull(quote.getSpotDate());
            assertTrue(quote.getSpotRate() > 0);
        }

        // Swap points must be the far-minus-near rate difference in ticks. Tick size 4, far 1.2530
        // and near 1.2500 give 30.
        double tickFactor = Math.pow(10, quotes.getForwardPointsTickSize());
        assertEquals((quote.getFarRate() - quote.getNearRate()) * tickFactor, quote.getSwapPoints(), 0.000001);
    }

    /**
     * For a left-currency trade, the left amount may not exceed the requested amount, and the
     * right amount must equal left × rate to within 1. For example, 1,000,000 GBP at 1.25 needs
     * 1,250,000 USD ± 1. Otherwise the right amount is capped and left must equal right / rate.
     * For swaps, the far legs are checked the same way.
     */
    protected void validateSuccessfulTrade(TradedQuote tradedQuote) {
        TradeResult tradeResult = tradedQuote.getTradeResult();
        Quote quote = tradedQuote.getQuote();

        if (tradedQuote.getCurrency().equals(LEFT_CURRENCY)) {
            assertTrue(tradeResult.getNearLeftAmount() <= tradedQuote.getNearAmount());
            assertEquals(tradeResult.getNearLeftAmount() * quote.getNearRate(),
                         tradeResult.getNearRightAmount(),
                         1.0);
        }
        else {
            assertTrue(tradeResult.getNearRightAmount() <= tradedQuote.getNearAmount());
            assertEquals(tradeResult.getNearRightAmount() / quote.getNearRate(),
                         tradeResult.getNearLeftAmount(),
                         1.0);
        }
        if (tradedQuote.isSwap()) {
            if (tradedQuote.getCurrency().equals(LEFT_CURRENCY)) {
                assertTrue(tradeResult.getFarLeftAmount() <= tradedQuote.getFarAmount());
                assertEquals(tradeResult.getFarLeftAmount() * quote.getFarRate(),
                             tradeResult.getFarRightAmount(),
                             1.0);
            }
            else {
                assertTrue(tradeResult.getFarRightAmount() <= tradedQuote.getFarAmount());
                assertEquals(tradeResult.getFarRightAmount() / quote.getFarRate(),
                             tradeResult.getFarLeftAmount(),
                             1.0);
            }
        }
        assertTrue(tradeResult.getTradeId().length() > 0);
        assertTrue(tradeResult.getTradeDateTime().length() > 0);
        assertTrue(tradeResult.getDealerUserId().length() > 0);
        assertTrue(tradeResult.getCounterpartyName().length() > 0);
        // Forward points are nonzero exactly when the trade is an outright. Swap points are
        // nonzero exactly when it is a swap.
        assertEquals(tradeResult.getForwardPoints() != 0, tradeResult.isOutright());
        assertEquals(tradeResult.isSwap(), tradeResult.getSwapPoints() != 0);
    }

    /**
     * The type is checked for every traded quote, including failed ones. The full checks run only
     * for status 1.
     */
    protected void validateSuccessfulTrading(TradingAction tradingAction) {
        int numSucceeded = 0;
        TradedQuote[] tradedQuotes = tradingAction.getTradedQuotes();
        for (int i = 0; i < tradedQuotes.length; i++) {
            validateTradeType(tradedQuotes[i].getTradeResult(), tradedQuotes[i].getQuote().getNearTenor());
            if (tradedQuotes[i].getTradeResult().getStatus() == 1) {
                numSucceeded++;
                validateSuccessfulTrade(tradedQuotes[i]);
            }
        }
        // More than one trade must succeed, so a single successful trade still fails the test.
        assertTrue("succeeded", numSucceeded > 1);
    }
}
