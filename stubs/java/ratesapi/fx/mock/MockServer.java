/*
 * Part of the FX API stand-in: the simulated rates server, one per class loader. It holds the
 * market, the sessions and the store of booked trades.
 */
package ratesapi.fx.mock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import com.db.tradingplus.common.system.Registry;

import ratesapi.fx.FxApiListener;
import ratesapi.fx.common.services.userauthenticator.HeartbeaterMock;

public class MockServer
{
    private static MockServer instance;

    private final Market market = new Market("/fxapi-mock-market.properties");
    private final List trades = new ArrayList();
    private final String tradeIdPrefix = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
    private int sessionCount;
    private int subscriptionCount;
    private int tradeCount;

    public static synchronized MockServer getInstance()
    {
        if (instance == null)
        {
            instance = new MockServer();
            Registry.getInstance().register("fxapi/mock/Heartbeater", new HeartbeaterMock());
        }
        return instance;
    }

    public Market getMarket()
    {
        return market;
    }

    /** A new session, or null when the properties name no user outside mock mode. */
    public synchronized Session openSession(Properties properties, FxApiListener listener, SessionOwner owner)
    {
        boolean mock = "true".equalsIgnoreCase(properties.getProperty("fxapi.mock"));
        String user = properties.getProperty("user.name");
        if (user == null || user.length() == 0)
        {
            if (!mock)
            {
                return null;
            }
            user = System.getProperty("user.name");
        }
        Session session = new Session(this, "S" + (++sessionCount), user, properties, listener, owner);
        session.start();
        return session;
    }

    synchronized String nextSubscriptionId()
    {
        return "SUB" + (++subscriptionCount);
    }

    synchronized String nextTradeId()
    {
        return tradeIdPrefix + "-" + (++tradeCount);
    }

    synchronized void book(Deal deal)
    {
        trades.add(deal);
    }

    /** The dealt trades whose trade date is within [from, to] (yyyy-MM-dd prefixes), of a client if given. */
    public synchronized Deal[] findTrades(String from, String to, String clientId)
    {
        List found = new ArrayList();
        for (int i = 0; i < trades.size(); i++)
        {
            Deal deal = (Deal) trades.get(i);
            String date = deal.getTradeDateTime().substring(0, 10);
            if ((from == null || date.compareTo(from.substring(0, 10)) >= 0)
                && (to == null || date.compareTo(to.substring(0, 10)) <= 0)
                && (clientId == null || clientId.length() == 0 || clientId.equals(deal.getClientId())
                    || clientId.equals(deal.getCounterpartyName())))
            {
                found.add(deal);
            }
        }
        return (Deal[]) found.toArray(new Deal[found.size()]);
    }

    /** What a session tells its owner (the FxApi client) when the server drops it. */
    public interface SessionOwner
    {
        void sessionDropped(Session session);
    }
}
