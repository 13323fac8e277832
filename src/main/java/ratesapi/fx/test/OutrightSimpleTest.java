/*
 * Tests outright and spot quotes and trades on the base class's subscription. testSubscribe
 * captures quotes from a subscription with an empty near tenor. It then checks quotes for many
 * tenors, requiring each forward quote's points to match its rate's distance from a spot quote.
 * Each trading test trades one tenor and side at 30% of the maximum tradable amount. The base
 * class validates those trades and calls back into validateTradeType and validateQuoteType here.
 * setUp computes a date 137 days ahead, which serves as an explicit-date tenor.
 */
package ratesapi.fx.test;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;

/**
 * Tests that we receive good quote prices.
 * This does not test the interaction between sides when simultaneously traded.
 */
public class OutrightSimpleTest
        extends RfdsTestCase {
    /**
     * Formats the explicit forward date as year-month-day, the form in which it is passed as a
     * tenor string.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private String fourAndAHalfMonths;

    protected void setUp() throws Exception {
        super.setUp();
        Calendar now = Calendar.getInstance();
        // 137 days is about four and a half months. It is recomputed in each setUp, so the date
        // follows the day the test runs.
        now.add(Calendar.DAY_OF_YEAR, 137);
        fourAndAHalfMonths = DATE_FORMAT.format(now.getTime());
    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testSubscribe() throws InterruptedException, FxApiException {
        CaptureQuotesAction action = new CaptureQuotesAction();
        // Empty near tenor and a count of 100, which doTest hands to subscribe.
        Subscriber subscriber = doTest(action, "", 100);

        Quotes[] quotes = action.getCaptured();

        for (int i = 0; i < quotes.length; i++) {
            Quotes qs = quotes[i];
            // Spot
            Quote leftBuySpot = qs.getQuote("B", "SPOT", "GBP", 0);
            Quote rightSellSpot = qs.getQuote("S", "SPOT", "GBP", 0);
            // With no points argument, the spot quote must report zero forward points.
            validateQuote(leftBuySpot, "B", "SPOT");
            // O/N & T/N
            Quote leftBuyToday = qs.getQuote("B", "O", "GBP", 0);
            Quote rightSellTomorrow = qs.getQuote("S", "T", "GBP", 0);
            Quote rightSellSn = qs.getQuote("S", "SN", "GBP", 0);
            // 1W - normal forward
            Quote leftSell1w = qs.getQuote("S", "1W", "GBP", 0);
            // 2M
            Quote rightBuy2m = qs.getQuote("B", "2M", "GBP", 0);
            // IMM2
            Quote leftSellImm2 = qs.getQuote("S", "IMM2", "GBP", 0);
            // 4.5M - forward to an explicit date
            Quote rightBuyFourAndAHalfMonths = qs.getQuote("B", fourAndAHalfMonths, "GBP", 0);
            // Each forward quote must report points equal to its own near rate minus the chosen
            // spot quote's near rate, scaled by the tick size.
            validateQuote(leftBuyToday, "B", "O", calcPoints(leftBuyToday, leftBuySpot, qs));
            validateQuote(rightSellTomorrow, "S", "T", calcPoints(rightSellTomorrow,
                                                                  rightSellSpot,
                                                                  qs));
            validateQuote(rightSellSn, "S", "SN", calcPoints(rightSellSn,
                                                             rightSellSpot,
                                                             qs));
            validateQuote(leftSell1w, "S", "1W", calcPoints(leftSell1w,
                                                            leftBuySpot,
                                                            qs));
            validateQuote(rightBuy2m, "B", "2M", calcPoints(rightBuy2m,
                                                            rightSellSpot,
                                                            qs));
            validateQuote(leftSellImm2, "S", "IMM2", calcPoints(leftSellImm2,
                                                                leftBuySpot,
                                                                qs));
            validateQuote(rightBuyFourAndAHalfMonths, "B", fourAndAHalfMonths, calcPoints(rightBuyFourAndAHalfMonths,
                                                                                          leftBuySpot,
                                                                                          qs));
        }

        subscriber.unsubscribe();
    }

    /**
     * Converts a rate difference into points. With tick size 4, an outright at 1.2530 against spot
     * 1.2500 gives 0.0030 × 10^4 = 30.
     */
    private double calcPoints(Quote outright, Quote spot, Quotes qs) {
        int forwardPointsTickSize = qs.getForwardPointsTickSize();
        return (outright.getNearRate() - spot.getNearRate()) * Math.pow(10, forwardPointsTickSize);
    }

    public void testLeftBuyToday() throws InterruptedException, FxApiException {
        doTestSuccess("O", "B", "GBP", 0.3);
    }

    public void testRightSellTom() throws InterruptedException, FxApiException {
        doTestSuccess("T", "S", "GBP", 0.3);
    }

    public void testLeftBuySpot() throws InterruptedException, FxApiException {
        doTestSuccess("SPOT", "B", "GBP", 0.3);
    }

    public void testRightSellSn() throws InterruptedException, FxApiException {
        doTestSuccess("SN", "S", "GBP", 0.3);
    }

    public void testLeftSell1w() throws InterruptedException, FxApiException {
        doTestSuccess("1W", "S", "GBP", 0.3);
    }

    public void testRightBuy2M() throws InterruptedException, FxApiException {
        doTestSuccess("2M", "B", "GBP", 0.3);
    }

    public void testLeftSellImm2() throws InterruptedException, FxApiException {
        doTestSuccess("IMM2", "S", "GBP", 0.3);
    }

    public void testRightBuyFourAndAHalfMonths() throws InterruptedException, FxApiException {
        doTestSuccess(fourAndAHalfMonths, "B", "GBP", 0.3);
    }

    /**
     * Called by the base class for each traded quote, with that quote's near tenor. Only "SPOT"
     * counts as spot. Every other tenor, dates included, must be an outright, and no trade may be
     * a swap.
     */
    protected void validateTradeType(TradeResult tradeResult, String nearTenor) {
        assertTrue(!tradeResult.isSwap());
        if (nearTenor.equals("SPOT")) {
            assertTrue(tradeResult.isSpot());
            assertTrue(!tradeResult.isOutright());
        }
        else {
            assertTrue(!tradeResult.isSpot());
            assertTrue(tradeResult.isOutright());
        }
    }

    /**
     * Called from validateQuote before its validity check, so even invalid quotes must carry the
     * right type.
     */
    protected void validateQuoteType(Quote quote, String nearTenor) {
        assertTrue(!quote.isSwap());
        if (nearTenor.equals("SPOT")) {
            assertTrue(quote.isSpot());
            assertTrue(!quote.isOutright());
        }
        else {
            assertTrue(!quote.isSpot());
            assertTrue(quote.isOutright());
        }
    }

    /**
     * The amount ratio makes the action trade a fraction of the maximum tradable amount instead of
     * a fixed amount. The tenor goes only to the subscription, while side and currency go to the
     * action. The base validation then requires more than one successful trade.
     */
    private void doTestSuccess(String tenor,
                               String buySell,
                               String tradedCurrency,
                               double maxAmountRatio) throws InterruptedException, FxApiException {
        SpotTradingAction action = new SpotTradingAction(buySell, tradedCurrency);
        action.setAmountRatio(maxAmountRatio);
        Subscriber subscriber = doTest(action, tenor, 20);
        validateSuccessfulTrading(action);
        subscriber.unsubscribe();
    }
}
