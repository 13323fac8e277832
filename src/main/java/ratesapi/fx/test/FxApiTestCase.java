/*
 * Base for tests against the mock FX API. setUp starts the default Actioner and puts FxApi into
 * mock mode at SUPERFAST market speed; tearDown disconnects and stops both. Subclasses supply
 * checks on quote and trade types. The helpers assert rejection for every traded quote, and
 * subscribe then wait for a given quote count.
 */
package ratesapi.fx.test;

import junit.framework.TestCase;

import org.apache.log4j.BasicConfigurator;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.TradeResult;

/**
 * Base class for the tests against the FX API.
 */
public abstract class FxApiTestCase extends TestCase
{
    // Timeout for receiving quotes
    private static final long TIMEOUT = 300000;

    /** Should initialize log4j configuration with some settings */
    static
    {
        // Runs once when the class is loaded, before any setUp.
        BasicConfigurator.configure();
    }

    protected Actioner actioner;
    protected FxApi api;


    protected void setUp() throws Exception
    {
        // The Actioner is started before any subscriber created by a test can hand actions to it.
        actioner = Actioner.getDefault();
        actioner.start();

        api = FxApi.getInstance();
        api.setProperty("fxapi.mock", "TRUE");
        api.setProperty("fxapi.mock.market.speed", "SUPERFAST");
    }


    protected void tearDown() throws Exception
    {
        // The API is disconnected even if the test never connected.
        api.disconnect();
        api = null;
        actioner.stop();
        actioner = null;
    }


    protected abstract void validateQuoteType(Quote quote, String type);


    protected abstract void validateTradeType(TradeResult tradeResult, String type);


    protected void validateTradeRejected(TradeResult tradeResult)
    {
        // status 2 means the trade was rejected
        assertEquals("Rejected", 2, tradeResult.getStatus());
    }


    /**
     * Each traded quote's result is checked for the type given by that quote's near tenor, and
     * then for rejection. An empty array passes.
     */
    protected void validateUnsuccessfulTrading(TradingAction tradingAction)
    {
        TradedQuote[] tradedQuotes = tradingAction.getTradedQuotes();
        for (int index = 0; index < tradedQuotes.length; index++)
        {
            validateTradeType(tradedQuotes[index].getTradeResult(), tradedQuotes[index].getQuote().getNearTenor());
            validateTradeRejected(tradedQuotes[index].getTradeResult());
        }
    }


    /**
     * Waits up to TIMEOUT, which is 300000 ms or five minutes, for quoteCount quotes, then calls
     * checkpoint on the Actioner.
     */
    protected void subscribe(Subscriber subscriber, int quoteCount) throws FxApiException, InterruptedException
    {
        subscriber.subscribe();
        subscriber.waitForQuoteCount(quoteCount, TIMEOUT);
        actioner.checkpoint();
    }

}
