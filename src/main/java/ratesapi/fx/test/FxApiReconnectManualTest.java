/*
 * Manual JUnit 3 tests of connection handling: explicit disconnect and reconnect, repeated calls
 * to either, and recovery after heartbeats stop being sent. After a reconnect the tests require
 * that trading still works, that a subscription made before the reconnect gets no further quotes,
 * and that a subscription made afterwards does. The helper comes from FxApiTestSuite, so all tests
 * share its connection and run against live quotes with waits of about two minutes.
 * testDisconnection swaps in a mock heartbeater through the Registry and wraps the helper's
 * listener in ApiListener, which wakes the waiting test thread when the connection status becomes
 * 1.
 */
package ratesapi.fx.test;

import com.db.abfx.cash.common.domain.Product;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;

import junit.framework.TestCase;

import ratesapi.fx.FxApiListener;
import ratesapi.fx.Quotes;
import ratesapi.fx.common.RateSubscription;
import ratesapi.fx.common.services.userauthenticator.HeartbeaterMock;

public class FxApiReconnectManualTest extends TestCase {

    private FxApiTestHelper fxApiTestHelper;

    private static Log log = LogFactory.getLog(FxApiReconnectManualTest.class);

    private static final double MIO = 1e6;

    /**
     * Fetched again before every test, so each test uses the suite's single shared helper.
     */
    protected void setUp() throws Exception {
        fxApiTestHelper = FxApiTestSuite.getTestHelper();
    }

    /**
     * Creates a spot subscription for 1,000,000 of the pair's first currency with side "B" and
     * registers it with the helper. It returns a receiver bound to that subscription, which
     * callers pass on to synchronousReceive or addQuoteReceiver.
     */
    private QuoteReceiver subscribe(String ccyPair) {
        final RateSubscription subscription = 
            fxApiTestHelper.createSpotRateSubscription(false, 
                                                       ccyPair, 
                                                       "B", 
                                                       ccyPair.substring(0, 3), 
                                                       1 * MIO, 
                                                       "");
        fxApiTestHelper.subscribeRateSubscription(subscription);
        return new QuoteReceiver(subscription, false);
    }

    /**
     * Receives a 10,000 EUR spot quote on EURUSD and trades it; the test fails unless the trade's
     * status is 1.
     */
    private void checkTradable() throws Exception {
        assertEquals("Trade rejected", 
                     fxApiTestHelper.receiveQuote(Product.SPOT, "", "EURUSD", "B", "SPOT", "EUR", 10000.0).trade("").getStatus(), 
                     1);
    }

    public void testReconnect() throws Exception {
        fxApiTestHelper.disconnect();
        fxApiTestHelper.reconnect();
        checkTradable();
    }

    /**
     * Double reconnect and double disconnect must neither throw nor leave the API unable to trade.
     */
    public void testConnectIdempotency() throws Exception {
        fxApiTestHelper.reconnect();
        fxApiTestHelper.reconnect();
        fxApiTestHelper.disconnect();
        fxApiTestHelper.disconnect();
        fxApiTestHelper.reconnect();
        checkTradable();
    }

    /**
     * The old receiver is reset after the reconnect, so any quote it then holds arrived after the
     * reconnect. It must stay empty, while a fresh USDJPY subscription must receive quotes within
     * the 120 s sleep.
     */
    public void testSubscribtionInvalidation() throws Exception {
        QuoteReceiver quoteReceiver = subscribe("EURUSD");
        fxApiTestHelper.synchronousReceive(quoteReceiver);
        assertNotNull("Do not receive quote for EURUSD", quoteReceiver.getQuotes());
        
        fxApiTestHelper.disconnect();
        fxApiTestHelper.reconnect();
        
        quoteReceiver.reset(); 
        log.info("Delay to check that EURUSD is not receiving...");

        fxApiTestHelper.waitForQuotes(quoteReceiver, 120, false);
        assertNull("Receive quotes after reconnection: " + quoteReceiver.getQuotes(), quoteReceiver.getQuotes());            
        QuoteReceiver quoteReceiver2 = subscribe("USDJPY");
        fxApiTestHelper.addQuoteReceiver(quoteReceiver2);
        log.info("Delay to check that EURUSD is not receiving, but USDJPY is receiving...");
        Thread.sleep(120000);
        assertNull("Receive quotes after reconnection: " + quoteReceiver.getQuotes(), quoteReceiver.getQuotes());            
        assertNotNull("Do not receive quote for USDJPY", quoteReceiver2.getQuotes());  
    }

    /**
     * Passes every callback to the wrapped listener. It also records status 1 and notifies on
     * lock, so a thread waiting on getLock() wakes once the connection comes back.
     */
    static class ApiListener implements FxApiListener 
    {
        private FxApiListener listener;   
        private final Object lock = new Object();
        private boolean reconnected = false;
        
        public ApiListener(FxApiListener listener) {
            this.listener = listener;
        }

        public void onConnectionChanged(int connectionStatus) {
            listener.onConnectionChanged(connectionStatus);
            if (connectionStatus == 1) {
                // The flag is set and notify is called while holding the same lock the waiter
                // waits on, so the waiter sees reconnected as true once wait returns.
                synchronized (lock) {
                    reconnected = true;
                    lock.notify();
                }
            }
        }

        public void onQuotes(Quotes quotes) {
            listener.onQuotes(quotes);
        }

        public void onSubscriptionEnded(String rfqId) {
            listener.onSubscriptionEnded(rfqId);
        }

        public void onDebug(String text) {
            listener.onDebug(text);
        }

        public void onInfo(String text) {
            listener.onInfo(text);
        }

        public void onWarning(String text) {
            listener.onWarning(text);
        }

        public void onError(String text) {
            listener.onError(text);
        }        
        
        public Object getLock() {
            return lock;
        }        
        
        public boolean isReconnected() {
            return reconnected;
        }        
        
        /**
         * Clears only the flag; the wrapped listener is not touched.
         */
        public void reset() {
            reconnected = false;
        }        
    }    
    

    /**
     * Needs the API connected with this listener and the mock heartbeater registered; otherwise
     * the cast fails or the wait times out.
     */
    private void checkReconnection(ApiListener listener) throws Exception
    {
        QuoteReceiver quoteReceiver = subscribe("EURUSD");
        fxApiTestHelper.synchronousReceive(quoteReceiver);
        assertNotNull("Do not receive quote for EURUSD", quoteReceiver.getQuotes());

        HeartbeaterMock hbm = (HeartbeaterMock) Registry.getInstance().lookup("Heartbeater");        
        // The test relies on blocked heartbeats leading the API to reconnect. The wait below
        // returns on the listener's notify or after 120000 ms.
        hbm.setFailToSentHeartbeat(true);     // never to send
        synchronized(listener.getLock()) {
            listener.getLock().wait(120000);  // waiting for being reconnected
        }        
        hbm.setFailToSentHeartbeat(false);    // heals, from now on send
        
        // Tells a real reconnect apart from the wait timing out.
        assertTrue("API is not reconnected", listener.isReconnected()); 
        
        quoteReceiver.reset(); 
    
        log.info("Delay to check that EURUSD is not receiving...");
    
        fxApiTestHelper.waitForQuotes(quoteReceiver, 120, false);
        assertNull("Receive quotes after reconnection: " + quoteReceiver.getQuotes(), quoteReceiver.getQuotes());            
        QuoteReceiver quoteReceiver2 = subscribe("USDJPY");
        fxApiTestHelper.addQuoteReceiver(quoteReceiver2);
        log.info("Delay to check that EURUSD is not receiving, but USDJPY is receiving...");
        Thread.sleep(120000);
        assertNull("Receive quotes after reconnection: " + quoteReceiver.getQuotes(), quoteReceiver.getQuotes());            
        assertNotNull("Do not receive quote for USDJPY", quoteReceiver2.getQuotes());  
    }
    
    public void testDisconnection() throws Exception 
    {
        fxApiTestHelper.disconnect();
        // Points the heartbeater entry at the mock before connecting; checkReconnection later
        // casts the registry's Heartbeater to HeartbeaterMock.
        Registry.getInstance().alias("commandapi/Heartbeater", "fxapi/mock/Heartbeater");
        ApiListener listener = new ApiListener(fxApiTestHelper.getApiListener());
        fxApiTestHelper.getFxApi().connect(listener);
        // Four rounds of heartbeat loss and recovery run on the same connection and listener.
        for (int i=0; i < 4; i++) {
            log.info("Check reconnection iteration: " + i);        
            checkReconnection(listener);
        }
    }
}
