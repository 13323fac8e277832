/*
 * Exercises swap quoting and trading against a live subscription set up by the base test case.
 * Each test builds an action and passes it to doSwapTest, which returns a Subscriber that the test
 * unsubscribes once its checks are done. setUp runs before every test and computes a date-form far
 * tenor, which is used alongside named tenors. Trading tests go through SwapTradingAction with an
 * amount ratio, and the two validate hooks make the base checks require swap results.
 */
package ratesapi.fx.test;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;

public class SwapSimpleTest extends RfdsTestCase {
    /**
     * Formats a date as year, month and day joined by hyphens, the form in which a date is passed
     * in place of a named tenor.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private String fourAndAHalfMonths;

    protected void setUp() throws Exception {
        super.setUp();
        Calendar cal = Calendar.getInstance();
        // Adding 137 days to the current date at setUp time keeps the date tenor in the future for
        // every run.
        cal.add(Calendar.DAY_OF_YEAR, 137);
        fourAndAHalfMonths = DATE_FORMAT.format(cal.getTime());
    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testSubscribe() throws InterruptedException, FxApiException {
        CaptureQuotesAction action = new CaptureQuotesAction();
        // The captured Quotes are read after doSwapTest returns, so every element checked below
        // came from this subscription.
        Subscriber subscriber = doSwapTest(action, 100);

        Quotes[] quotes = action.getCaptured();
        for (int i = 0; i < quotes.length; i++) {
            // All these should be valid
            Quote quote = quotes[i].getSwapQuote("B", "O", "T", "GBP", 100.0, 100.0);
            validateSwapQuote(quotes[i], quote, "B", "O", "T");
            quote = quotes[i].getSwapQuote("B", "T", "SPOT", "GBP", 100.0, 100.0);
            validateSwapQuote(quotes[i], quote, "B", "T", "SPOT");
            quote = quotes[i].getSwapQuote("B", "SPOT", "SN", "GBP", 100.0, 100.0);
            validateSwapQuote(quotes[i], quote, "B", "SPOT", "SN");
            quote = quotes[i].getSwapQuote("B", "SPOT", "1W", "GBP", 100.0, 100.0);
            validateSwapQuote(quotes[i], quote, "B", "SPOT", "1W");
            quote = quotes[i].getSwapQuote("S", "SPOT", "2M", "GBP", 100.0, 100.0);
            validateSwapQuote(quotes[i], quote, "S", "SPOT", "2M");
            quote = quotes[i].getSwapQuote("S", "SPOT", "IMM2", "GBP", 100.0, 100.0);
            validateSwapQuote(quotes[i], quote, "S", "SPOT", "IMM2");
            // The date string is accepted as a far tenor in the same call shape as named tenors
            // such as 1W or IMM2.
            quote = quotes[i].getSwapQuote("B", "SPOT", fourAndAHalfMonths, "GBP", 100.0, 100.0);
            validateSwapQuote(quotes[i], quote, "B", "SPOT", fourAndAHalfMonths);
        }

        subscriber.unsubscribe();
    }

    public void testLeftBuyOvernight() throws InterruptedException, FxApiException {
        doTestSuccess("O", "T", "B", "GBP", 0.3);
    }

    public void testRightSellTomNext() throws InterruptedException, FxApiException {
        doTestSuccess("T", "SPOT", "S", "GBP", 0.3);
    }

    public void testRightSellSpotNext() throws InterruptedException, FxApiException {
        doTestSuccess("SPOT", "SN", "S", "GBP", 0.3);
    }

    public void testLeftSell1w() throws InterruptedException, FxApiException {
        doTestSuccess("SPOT", "1W", "S", "GBP", 0.3);
    }

    public void testRightBuy2M() throws InterruptedException, FxApiException {
        doTestSuccess("SPOT", "2M", "B", "GBP", 0.3);
    }

    public void testLeftSellImm2() throws InterruptedException, FxApiException {
        doTestSuccess("SPOT", "IMM2", "S", "GBP", 0.3);
    }

    public void testRightBuyFourAndAHalfMonths() throws InterruptedException, FxApiException {
        doTestSuccess("SPOT", fourAndAHalfMonths, "B", "GBP", 0.3);
    }

    public void testNearAfterFar() throws InterruptedException, FxApiException {
        NearAfterFarAction action = new NearAfterFarAction();
        // The outer class can read the nested action's private flag directly because Java lets an
        // enclosing class access its nested class's private members.
        Subscriber subscriber = doSwapTest(action, 20);
        subscriber.unsubscribe();

        // The flag only becomes true if getSwapQuote returns for a near leg later than the far
        // leg, so false means every attempt threw FxApiException.
        assertFalse(action.quoteObtained);
    }

    /**
     * Both hooks ignore their string argument and accept only a result flagged as a swap and as
     * neither spot nor outright.
     */
    protected void validateTradeType(final TradeResult tradeResult, final String tradeType) {
        assertTrue(!tradeResult.isSpot());
        assertTrue(!tradeResult.isOutright());
        assertTrue(tradeResult.isSwap());
    }

    protected void validateQuoteType(final Quote quote, final String quoteType) {
        assertTrue(!quote.isSpot());
        assertTrue(!quote.isOutright());
        assertTrue(quote.isSwap());
    }

    private void doTestSuccess(String nearTenor, String farTenor, String buySell, String ccy, double amountRatio)
            throws InterruptedException, FxApiException {
        // With a ratio of 0.3, a smaller leg maximum of 1,000,000 gives floor(300000.0) = 300000
        // traded on both legs.
        SwapTradingAction action = new SwapTradingAction(buySell, nearTenor, farTenor, ccy);
        action.setAmountRatio(amountRatio);
        Subscriber subscriber = doSwapTest(action, 20);
        validateSuccessfulTrading(action);
        subscriber.unsubscribe();
    }

    /**
     * Asks for a swap whose near leg (2M) falls after its far leg (1M) and records whether a quote
     * came back anyway.
     */
    public class NearAfterFarAction extends TradingAction {
        private boolean quoteObtained = false;

        public void action(Quotes quotes) {
            try {
                quotes.getSwapQuote("B", "2M", "1M", "GBP", 10.0, 10.0);
                quoteObtained = true;
            } catch (FxApiException e) {
                // Ok
            }
        }
    }
}
