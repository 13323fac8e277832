/*
 * Checks, with FxApi in mock mode, that a connect followed by a disconnect completes with no
 * connection-state callback reaching the listener. Log4j basic setup runs at most once per class
 * load, guarded by a static flag.
 */
package ratesapi.fx.test;

import junit.framework.TestCase;

import org.apache.log4j.BasicConfigurator;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiListener;
import ratesapi.fx.Quotes;

public class FxApiTest extends TestCase
{
    private static boolean logInitialised = false;


    protected void setUp() throws Exception
    {
        if (!logInitialised)
        {
            BasicConfigurator.configure();
            logInitialised = true;
        }
    }


    public void testConnectDisconnect()
    {
        FxApi fxApi = FxApi.getInstance();

        // Mock mode, so no real server is needed.
        fxApi.setProperty("fxapi.mock", "TRUE");

        FxApiListenerImpl listener = new FxApiListenerImpl();
        int connectResult = fxApi.connect(listener);
        // 1 means the connection failed
        if (connectResult == 1)
        {
            fail("Connect failed");
        }
        fxApi.disconnect();
        // Any onConnectionChanged call during connect or disconnect makes the count non-zero and
        // fails the test.
        assertEquals(0, listener.connectionChanges);
    }


    /**
     * A listener that ignores every callback except connection changes, which it counts.
     */
    private static class FxApiListenerImpl implements FxApiListener
    {
        int connectionChanges = 0;


        public void onDebug(String message)
        {
        }


        public void onInfo(String message)
        {
        }


        public void onWarning(String message)
        {
        }


        public void onError(String message)
        {
        }


        public void onConnectionChanged(int state)
        {
            connectionChanges++;
        }


        public void onQuotes(Quotes quotes)
        {
        }


        public void onSubscriptionEnded(String subscriptionId)
        {
        }
    }
}
