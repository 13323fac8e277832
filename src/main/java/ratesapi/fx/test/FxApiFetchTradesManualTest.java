/*
 * Manual JUnit check that trades booked moments earlier show up in fetchTrades. It takes the
 * currency pair and a connected helper from FxApiTestSuite, books an accepted spot sell and an
 * accepted 2M outright buy, and then looks up both trade ids among today's fetched trades.
 */
package ratesapi.fx.test;

import com.db.abfx.cash.common.domain.Product;

import java.util.Date;

import junit.framework.TestCase;

import ratesapi.fx.TradeQuery;
import ratesapi.fx.TradeResult;
import ratesapi.fx.common.FxApiUtilities;

/**
 * Manual test: books two trades and checks that both are returned by fetchTrades
 */
public class FxApiFetchTradesManualTest extends TestCase {
    /**
     * Worked out once when the class loads, so both query bounds are the same date; a run that
     * goes past midnight still queries the date the class loaded.
     */
    static final String TODAY = FxApiUtilities.dateTimeToIso8601(new Date());
    static final double MIO = 1e6;

    String baseCcy;
    String quotedCcy;

    protected void setUp() throws Exception {
        // The pair is expected to be six letters, base first: "EURUSD" gives EUR and USD.
        baseCcy = FxApiTestSuite.getCcyPair().substring(0, 3);
        quotedCcy = FxApiTestSuite.getCcyPair().substring(3, 6);
    }

    /**
    * Just booked trades should be returned by fetchTrades
    * @throws Exception when something goes wrong
    */
    public void testFetchTwoJustBookedTrades() throws Exception {
        TradeResult firstTradeResult = FxApiTestSuite.getTestHelper()
                .receiveQuote(Product.SPOT, "", FxApiTestSuite.getCcyPair(), "S", "SPOT", baseCcy, MIO)
                .trade(String.valueOf(System.currentTimeMillis()));
        assertTrue("Spot trade should be accepted", firstTradeResult.getStatus() == 1);
        firstTradeResult.acknowledge();

        TradeResult secondTradeResult = FxApiTestSuite.getTestHelper()
                .receiveQuote(Product.OUTRIGHT, "", FxApiTestSuite.getCcyPair(), "B", "2M", quotedCcy, 2*MIO)
                .trade(String.valueOf(System.currentTimeMillis()));
        assertTrue("Outright trade should be accepted", secondTradeResult.getStatus() == 1);
        secondTradeResult.acknowledge();

            
        //try fetching today's trades
        TradeQuery tradeQuery = new TradeQuery();
        tradeQuery.setFromTradeDate(TODAY);
        tradeQuery.setToTradeDate(TODAY);
        TradeResult[] tradeResults = FxApiTestSuite.getTestHelper().getFxApi().fetchTrades(tradeQuery);
        // Other trades booked the same day can be fetched as well, so this is a lower bound and
        // not an exact count.
        assertTrue("At least two recent trades should be fetched", tradeResults.length >= 2);

        assertEquals(firstTradeResult.getTradeId(),
                findTradeResultByTradeId(tradeResults, firstTradeResult.getTradeId()).getTradeId());
        assertEquals(secondTradeResult.getTradeId(),
                findTradeResultByTradeId(tradeResults, secondTradeResult.getTradeId()).getTradeId());
    }

    /**
     * Returns the first result whose trade id equals the given id, or null when none matches.
     */
    private TradeResult findTradeResultByTradeId(TradeResult[] tradeResultsArray, String tradeId) {
        for (int i=0; i<tradeResultsArray.length; i++) {
            if (tradeResultsArray[i].getTradeId().equals(tradeId))
                return tradeResultsArray[i];
        }
        return null;
    }
}
