/*
 * Manual JUnit 3 tests that check which kinds of quote a received Quotes object hands out,
 * depending on the Product the subscription was made for. Each test gets its Quotes through the
 * shared suite helper, using the suite's client name and currency pair, so every test needs the
 * connection that FxApiTestSuite sets up. Allowed combinations (spot from a spot or outright
 * subscription, outright from outright, swap from swap) must return a quote of the right kind. The
 * rest must throw FxApiException, with code fxapi.quoteUnavailable for single-date requests or
 * fxapi.swapQuoteUnavailable for swap requests. The last test checks the arithmetic that links
 * spot rate, forward points and swap points.
 */
package ratesapi.fx.test;

import com.db.abfx.cash.common.domain.Product;

import junit.framework.TestCase;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;

public class FxApiQuotesManualTest extends TestCase {

    /**
     * Amount multiplier: 1 * MIO is 1,000,000 in the dealt currency passed with each request.
     */
    static final double MIO = 1e6;

    /**
     * A spot subscription must answer a request for the SPOT tenor and also a request keyed by the
     * concrete date that this quote reports, and both answers must carry the same near rate within
     * 1e-9.
     */
    public void testSpotQuoteFromSpotSubscription()  throws Exception {
        final Quotes quotes = 
                FxApiTestSuite.getTestHelper().receiveQuotes(Product.SPOT, 
                                                             FxApiTestSuite.getClientName(), 
                                                             FxApiTestSuite.getCcyPair());
        // The dealt currency is the first three characters of the pair, e.g. EUR for EURUSD.
        final Quote q = quotes.getQuote("S", "SPOT", quotes.getCurrencyPair().substring(0, 3), 1 * MIO);
        assertTrue(q.isSpot());

        // Requests again with the date string read back from the first quote, so a tenor and its
        // resolved date have to select the same spot quote.
        final Quote q1 = quotes.getQuote("S", q.getNearDate(), quotes.getCurrencyPair().substring(0, 3), 1 * MIO);
        assertTrue(q1.isSpot());

        assertEquals(q.getNearRate(), q1.getNearRate(), 0.000000001);
    }

    /**
     * A spot subscription must refuse a 1M single-date quote; reaching fail() means no exception
     * was thrown.
     */
    public void testOutrightQuoteFromSpotSubscription()  throws Exception {
        final Quotes quotes = 
                FxApiTestSuite.getTestHelper().receiveQuotes(Product.SPOT, 
                                                             FxApiTestSuite.getClientName(), 
                                                             FxApiTestSuite.getCcyPair());
        try {
            quotes.getQuote("S", "1M", quotes.getCurrencyPair().substring(0, 3), 1 * MIO);
            fail("Attempt to get OUTRIGHT quote from SPOT subscription should fail");
        } catch (FxApiException e) {
            // Only the error code is compared, so a change to the exception message does not break
            // this test.
            assertEquals("fxapi.quoteUnavailable", e.getCode());
        } 
    }

    /**
     * Swap requests take a near and a far tenor plus a near and a far amount; a spot subscription
     * must reject them with the swap-specific code.
     */
    public void testSwapQuoteFromSpotSubscription()   throws Exception {
        final Quotes quotes = 
                FxApiTestSuite.getTestHelper().receiveQuotes(Product.SPOT, 
                                                             FxApiTestSuite.getClientName(), 
                                                             FxApiTestSuite.getCcyPair());
        try {
            quotes.getSwapQuote("S", "SPOT", "1M", quotes.getCurrencyPair().substring(0, 3), 1 * MIO, 1 * MIO);
            fail("Attempt to get SWAP quote from SPOT subscription should fail");
        } catch (FxApiException e) {
            assertEquals("fxapi.swapQuoteUnavailable", e.getCode());
        } 
    }

    /**
     * An outright subscription must still serve spot, both by tenor and by the resolved near date,
     * with equal rates.
     */
    public void testSpotQuoteFromOutrightSubscription()  throws Exception {
        final Quotes quotes = 
                FxApiTestSuite.getTestHelper().receiveQuotes(Product.OUTRIGHT, 
                                                             FxApiTestSuite.getClientName(), 
                                                             FxApiTestSuite.getCcyPair());
        final Quote q = quotes.getQuote("S", "SPOT", quotes.getCurrencyPair().substring(0, 3), 1 * MIO);
        assertTrue(q.isSpot());

        final Quote q1 = quotes.getQuote("S", q.getNearDate(), quotes.getCurrencyPair().substring(0, 3), 1 * MIO);
        assertTrue(q1.isSpot());

        assertEquals(q.getNearRate(), q1.getNearRate(), 0.000000001);
    }
    
    /**
     * The 1M quote from an outright subscription must report itself as outright.
     */
    public void testOutrightQuoteFromOutrightSubscription()  throws Exception {
        final Quotes quotes = 
                FxApiTestSuite.getTestHelper().receiveQuotes(Product.OUTRIGHT, 
                                                             FxApiTestSuite.getClientName(), 
                                                             FxApiTestSuite.getCcyPair());
        assertTrue(quotes.getQuote("S", "1M", quotes.getCurrencyPair().substring(0, 3), 1 * MIO).isOutright());
    }

    /**
     * Even an outright subscription cannot produce a swap, and the expected code differs from the
     * single-date refusal.
     */
    public void testSwapQuoteFromOutrightSubscription()   throws Exception {
        final Quotes quotes = 
                FxApiTestSuite.getTestHelper().receiveQuotes(Product.OUTRIGHT, 
                                                             FxApiTestSuite.getClientName(), 
                                                             FxApiTestSuite.getCcyPair());
        try {
            quotes.getSwapQuote("S", "SPOT", "1M", quotes.getCurrencyPair().substring(0, 3), 1 * MIO, 1 * MIO);
            fail("Attempt to get SWAP quote from OUTRIGHT subscription should fail");
        } catch (FxApiException e) {
            assertEquals("fxapi.swapQuoteUnavailable", e.getCode());
        } 
    }

    /**
     * A swap subscription serves neither single-date kind, so the SPOT and 1M requests both end in
     * fxapi.quoteUnavailable.
     */
    public void testSpotQuoteFromSwapSubscription()  throws Exception {
        final Quotes quotes = 
                FxApiTestSuite.getTestHelper().receiveQuotes(Product.SWAP, 
                                                             FxApiTestSuite.getClientName(), 
                                                             FxApiTestSuite.getCcyPair());
        try {
            quotes.getQuote("S", "SPOT", quotes.getCurrencyPair().substring(0, 3), 1 * MIO);
            fail("Attempt to get SPOT quote from SWAP subscription should fail");
        } catch (FxApiException e) {
            assertEquals("fxapi.quoteUnavailable", e.getCode());
        } 
    }

    public void testOutrightQuoteFromSwapSubscription()  throws Exception {
        final Quotes quotes = 
                FxApiTestSuite.getTestHelper().receiveQuotes(Product.SWAP, 
                                                             FxApiTestSuite.getClientName(), 
                                                             FxApiTestSuite.getCcyPair());
        try {
            quotes.getQuote("S", "1M", quotes.getCurrencyPair().substring(0, 3), 1 * MIO);
            fail("Attempt to get OUTRIGHT quote from SWAP subscription should fail");
        } catch (FxApiException e) {
            assertEquals("fxapi.quoteUnavailable", e.getCode());
        } 
    }

    /**
     * The SPOT/1M pair requested from a swap subscription must come back flagged as a swap.
     */
    public void testSwapQuoteFromSwapSubscription() throws Exception {
        final Quotes quotes = 
                FxApiTestSuite.getTestHelper().receiveQuotes(Product.SWAP, 
                                                             FxApiTestSuite.getClientName(), 
                                                             FxApiTestSuite.getCcyPair());
        assertTrue(quotes.getSwapQuote("S", 
                                       "SPOT", 
                                       "1M", 
                                       quotes.getCurrencyPair().substring(0, 3), 
                                       1 * MIO, 
                                       1 * MIO).isSwap());
    }

    /**
     * Checks three identities on five near/far tenor pairs, all within 1e-9: far rate minus near
     * rate equals swap points times tick size, and for each leg, spot rate plus that leg's forward
     * points times tick size equals that leg's rate.
     */
    public void testSwapQuotePointsFromSwapSubscription() throws Exception {
        final Quotes quotes = 
                FxApiTestSuite.getTestHelper().receiveQuotes(Product.SWAP, 
                                                             FxApiTestSuite.getClientName(), 
                                                             FxApiTestSuite.getCcyPair());
        // The helper reports the tick size as a decimal exponent. With 4 this gives 10^-4 =
        // 0.0001, so 12.5 swap points mean a rate difference of 0.00125.
        final double tickSize = Math.pow(10., -quotes.getForwardPointsTickSize());

        final Quote q = quotes.getSwapQuote("S", 
                                            "SPOT", 
                                            "1M", 
                                            quotes.getCurrencyPair().substring(0, 3), 1 * MIO, 1 * MIO);
        assertEquals(q.getFarRate() - q.getNearRate(), q.getSwapPoints() * tickSize, 0.000000001);
        assertEquals(q.getSpotRate() + q.getNearForwardPoints() * tickSize, q.getNearRate(), 0.000000001);
        assertEquals(q.getSpotRate() + q.getFarForwardPoints() * tickSize, q.getFarRate(), 0.000000001);

        // Repeats the checks for other tenor pairs, including ones with SPOT as the far leg or as
        // neither leg, so the identities must hold whichever leg sits at SPOT.
        final Quote q1 = quotes.getSwapQuote("S", 
                                             "T", 
                                             "SPOT", 
                                             quotes.getCurrencyPair().substring(0, 3), 1 * MIO, 1 * MIO);
        assertEquals(q1.getFarRate() - q1.getNearRate(), q1.getSwapPoints() * tickSize, 0.000000001);
        assertEquals(q1.getSpotRate() + q1.getNearForwardPoints() * tickSize, q1.getNearRate(), 0.000000001);
        assertEquals(q1.getSpotRate() + q1.getFarForwardPoints() * tickSize, q1.getFarRate(), 0.000000001);

        final Quote q2 = quotes.getSwapQuote("S", 
                                             "O", 
                                             "T", 
                                             quotes.getCurrencyPair().substring(0, 3), 1 * MIO, 1 * MIO);
        assertEquals(q2.getFarRate() - q2.getNearRate(), q2.getSwapPoints() * tickSize, 0.000000001);
        assertEquals(q2.getSpotRate() + q2.getNearForwardPoints() * tickSize, q2.getNearRate(), 0.000000001);
        assertEquals(q2.getSpotRate() + q2.getFarForwardPoints() * tickSize, q2.getFarRate(), 0.000000001);

        final Quote q3 = quotes.getSwapQuote("S", 
                                             "O", 
                                             "SPOT", 
                                             quotes.getCurrencyPair().substring(0, 3), 1 * MIO, 1 * MIO);
        assertEquals(q3.getFarRate() - q3.getNearRate(), q3.getSwapPoints() * tickSize, 0.000000001);
        assertEquals(q3.getSpotRate() + q3.getNearForwardPoints() * tickSize, q3.getNearRate(), 0.000000001);
        assertEquals(q3.getSpotRate() + q3.getFarForwardPoints() * tickSize, q3.getFarRate(), 0.000000001);

        // The last pair puts SPOT as the near leg and SN as the far leg.
        final Quote q4 = quotes.getSwapQuote("S", 
                                             "SPOT", 
                                             "SN", 
                                             quotes.getCurrencyPair().substring(0, 3), 1 * MIO, 1 * MIO);
        assertEquals(q4.getFarRate() - q4.getNearRate(), q4.getSwapPoints() * tickSize, 0.000000001);
        assertEquals(q4.getSpotRate() + q4.getNearForwardPoints() * tickSize, q4.getNearRate(), 0.000000001);
        assertEquals(q4.getSpotRate() + q4.getFarForwardPoints() * tickSize, q4.getFarRate(), 0.000000001);
    }
}
