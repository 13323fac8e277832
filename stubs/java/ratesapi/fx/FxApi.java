/*
 * Stand-in for the FX API client: a per-class-loader singleton that connects to the in-process
 * simulated rates server of ratesapi.fx.mock. There is no network: realm.url, server.id and
 * keystore.* are accepted and kept. fxapi.mock=TRUE turns on the fxapi.mock.* knobs.
 */
package ratesapi.fx;

import java.util.Properties;

import ratesapi.fx.mock.MockServer;
import ratesapi.fx.mock.Session;
import ratesapi.fx.mock.Subscription;

public class FxApi implements MockServer.SessionOwner
{
    private static FxApi instance;

    private final Properties properties = new Properties();
    private Session session;

    private FxApi()
    {
    }

    public static synchronized FxApi getInstance()
    {
        if (instance == null)
        {
            instance = new FxApi();
        }
        return instance;
    }

    public synchronized void setProperty(String name, String value)
    {
        properties.setProperty(name, value);
    }

    /** 0 when connected (or already connected), 1 when the server refuses the session. */
    public synchronized int connect(FxApiListener listener)
    {
        if (session != null && session.isOpen())
        {
            return 0;
        }
        session = MockServer.getInstance().openSession((Properties) properties.clone(), listener, this);
        return session == null ? 1 : 0;
    }

    public void disconnect()
    {
        Session closing;
        synchronized (this)
        {
            closing = session;
            session = null;
        }
        if (closing != null)
        {
            closing.close();
        }
    }

    public synchronized void sessionDropped(Session dropped)
    {
        if (session == dropped)
        {
            session = null;
        }
    }

    public String subscribeSpot(String ccyPair, String clientId) throws FxApiException
    {
        return session().subscribe(Subscription.SPOT, ccyPair, clientId);
    }

    public String subscribeForward(String ccyPair, String clientId) throws FxApiException
    {
        return session().subscribe(Subscription.FORWARD, ccyPair, clientId);
    }

    public String subscribeSwap(String ccyPair, String clientId) throws FxApiException
    {
        return session().subscribe(Subscription.SWAP, ccyPair, clientId);
    }

    public String subscribeCustom(String ccyPair, String buySell, String tenor, String currency, double amount,
                                  String clientId) throws FxApiException
    {
        return session().subscribe(Subscription.CUSTOM, ccyPair, clientId, buySell, tenor, null, currency, amount, 0);
    }

    public String subscribeCustomSwap(String ccyPair, String buySell, String nearTenor, String farTenor,
                                      String currency, double nearAmount, double farAmount, String clientId)
        throws FxApiException
    {
        return session().subscribe(Subscription.CUSTOM_SWAP, ccyPair, clientId, buySell, nearTenor, farTenor, currency,
                                   nearAmount, farAmount);
    }

    /** Does nothing for an ended or unknown subscription. */
    public void unsubscribe(String subscriptionId)
    {
        Session current = currentSession();
        if (current != null)
        {
            current.unsubscribe(subscriptionId);
        }
    }

    public void refreshQuotes(String subscriptionId) throws FxApiException
    {
        session().refresh(subscriptionId);
    }

    public TradeResult[] fetchTrades(TradeQuery query) throws FxApiException
    {
        session();
        return MockServer.getInstance().findTrades(query.getFromTradeDate(), query.getToTradeDate(),
                                                   query.getClientId());
    }

    /** The holidays of a currency, yyyy-MM-dd, in date order. */
    public String[] getHolidays(String ccy) throws FxApiException
    {
        return MockServer.getInstance().getMarket().getHolidays(ccy);
    }

    /** The simulated market's holidays do not change while it runs, so the listener is never called. */
    public void addHolidaysChangeListener(HolidaysChangeListener listener)
    {
    }

    private synchronized Session currentSession()
    {
        return session;
    }

    private Session session() throws FxApiException
    {
        Session current = currentSession();
        if (current == null || !current.isOpen())
        {
            throw new FxApiException("fxapi.notConnected", "Not connected");
        }
        return current;
    }
}
