/*
 * Part of the FX API stand-in's simulated rates server: one client session. It sends each
 * subscription a quotes snapshot per market tick on its own thread, ends subscriptions after the
 * configured number of quotes, deals trades, and is dropped when its heartbeats stop.
 */
package ratesapi.fx.mock;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;

import ratesapi.fx.FxApiException;
import ratesapi.fx.FxApiListener;
import ratesapi.fx.TradeResult;
import ratesapi.fx.common.FxApiUtilities;
import ratesapi.fx.common.PriceQuote;
import ratesapi.fx.common.PriceQuotes;
import ratesapi.fx.common.SspQuotes;
import ratesapi.fx.common.domain.SspLeg;
import ratesapi.fx.common.services.ratesubscriber.RateSubscriberImpl;
import ratesapi.fx.common.services.tradebooker.TradeBooker;
import ratesapi.fx.interestapi.InterestQuotes;

public class Session
{
    private static final long HEARTBEAT_INTERVAL = 1000;
    private static final long DROP_AFTER = 5000;

    private static Log log = LogFactory.getLog(Session.class);

    private final MockServer server;
    private final String id;
    private final String user;
    private final Properties properties;
    private final FxApiListener listener;
    private final MockServer.SessionOwner owner;
    private final boolean mock;
    private final long tickInterval;
    private final Map subscriptions = new LinkedHashMap();
    private final List refreshes = new LinkedList();
    private final Random random = new Random();
    private final Heartbeater ownHeartbeater = new Heartbeater()
    {
        public void sendHeartbeat(Session session)
        {
            session.receiveHeartbeat();
        }
    };
    private volatile boolean open = true;
    private volatile long lastHeartbeat = System.currentTimeMillis();

    Session(MockServer server, String id, String user, Properties properties, FxApiListener listener,
            MockServer.SessionOwner owner)
    {
        this.server = server;
        this.id = id;
        this.user = user;
        this.properties = properties;
        this.listener = listener;
        this.owner = owner;
        mock = "true".equalsIgnoreCase(properties.getProperty("fxapi.mock"));
        String speed = mock ? properties.getProperty("fxapi.mock.market.speed", "NORMAL").toUpperCase() : "NORMAL";
        tickInterval = speed.equals("SUPERFAST") ? 1 : speed.equals("FAST") ? 20 : speed.equals("SLOW") ? 1000 : 250;
    }

    void start()
    {
        Registry registry = Registry.getInstance();
        registry.register("UserAuthenticator", new UserAuthenticator()
        {
            public String getClientId()
            {
                return getOwnClientId();
            }

            public ClientPK getClientPK()
            {
                return ClientPK.valueOf(getOwnClientId(), properties.getProperty("server.id", "fxapi-mock"));
            }
        });
        registry.register("RateSubscriber", new RateSubscriberImpl(this));
        PricingRepositories repositories = new PricingRepositories(server.getMarket());
        registry.register("RateComponentsRepository", repositories);
        registry.register("ClientProfileRepository", repositories);
        registry.register("SpotTraderSpreadRepository", repositories);
        registry.register("TradeBooker", new TradeBooker()
        {
            public TradeResult bookSspTrade(String clientRef, String clientId, PriceQuote netSpotQuote, SspLeg[] legs)
            {
                return deal(netSpotQuote, clientRef, clientId, Double.NaN, Double.NaN);
            }
        });
        new PriceServices(server.getMarket()).register(registry);
        Thread dispatcher = new Thread(new Runnable()
        {
            public void run()
            {
                dispatch();
            }
        }, "FxApiMock-" + id + "-quotes");
        // Like a network client's connection, a live session keeps the JVM running until it ends.
        dispatcher.setDaemon(mock);
        dispatcher.start();
        Thread heartbeat = new Thread(new Runnable()
        {
            public void run()
            {
                heartbeat();
            }
        }, "FxApiMock-" + id + "-heartbeat");
        heartbeat.setDaemon(true);
        heartbeat.start();
    }

    /** The client a session deals for when a subscription names none. */
    public String getOwnClientId()
    {
        return user.toUpperCase() + ".CLIENT";
    }

    public boolean isOpen()
    {
        return open;
    }

    /** Ends the session: no more quotes, and its quotes no longer trade. */
    public void close()
    {
        synchronized (this)
        {
            open = false;
            subscriptions.clear();
            notifyAll();
        }
    }

    public String subscribe(int kind, String ccyPair, String clientId) throws FxApiException
    {
        return subscribe(kind, ccyPair, clientId, "BS", null, null, null, 0, 0);
    }

    public synchronized String subscribe(int kind, String ccyPair, String clientId, String buySell, String nearTenor,
                                         String farTenor, String currency, double nearAmount, double farAmount)
        throws FxApiException
    {
        checkOpen();
        PairState state = server.getMarket().getPairState(ccyPair);
        Subscription subscription = new Subscription(server.nextSubscriptionId(), kind, ccyPair, clientId);
        if (subscription.isCustom())
        {
            ValueDates dates = state.getDates();
            String nearDate = dates.resolve(nearTenor);
            boolean swap = kind == Subscription.CUSTOM_SWAP;
            String farDate = swap ? dates.resolve(farTenor) : null;
            if (nearDate == null || (swap && (farDate == null || farDate.compareTo(nearDate) <= 0)))
            {
                throw new FxApiException("fxapi.invalidTenor", "Invalid tenors " + nearTenor
                                         + (swap ? "/" + farTenor : "") + " for " + ccyPair);
            }
            if (!state.isInPair(currency) || nearAmount <= 0 || (swap && farAmount <= 0)
                || !(buySell.equals("B") || buySell.equals("S") || buySell.equals("BS")))
            {
                throw new FxApiException("fxapi.invalidSubscription", "Invalid custom subscription " + buySell + " "
                                         + currency + " " + nearAmount + "/" + farAmount + " for " + ccyPair);
            }
            subscription.setCustom(buySell, nearTenor, farTenor, currency, nearAmount, farAmount);
        }
        String prefix = "fxapi.mock." + (subscription.isCustom() ? "custom" : "standard") + ".subscribe.";
        String minimum = properties.getProperty(prefix + "minimum.quotes");
        String maximum = properties.getProperty(prefix + "maximum.quotes");
        if (mock && minimum != null && maximum != null)
        {
            int min = Integer.parseInt(minimum.trim());
            subscription.setQuoteLimit(min + random.nextInt(Integer.parseInt(maximum.trim()) - min + 1));
        }
        subscriptions.put(subscription.getId(), subscription);
        return subscription.getId();
    }

    public synchronized String subscribeSsp(String ccyPair, String clientId, String buySell, String currency,
                                            double amount, SspLeg[] legs) throws FxApiException
    {
        String id = subscribe(Subscription.SSP, ccyPair, clientId, buySell, "SPOT", null, currency, amount, 0);
        ((Subscription) subscriptions.get(id)).setLegs(legs);
        return id;
    }

    public synchronized void unsubscribe(String subscriptionId)
    {
        subscriptions.remove(subscriptionId);
    }

    /** Sends the subscription's current quotes at once, on the session's thread. */
    public synchronized void refresh(String subscriptionId) throws FxApiException
    {
        checkOpen();
        if (!subscriptions.containsKey(subscriptionId))
        {
            throw new FxApiException("fxapi.unknownSubscription", "No subscription " + subscriptionId);
        }
        refreshes.add(subscriptionId);
        notifyAll();
    }

    public void receiveHeartbeat()
    {
        lastHeartbeat = System.currentTimeMillis();
    }

    public TradeResult reject(PriceQuote quote, String clientRef, String code, String message)
    {
        return new Deal(quote, clientRef, quote.getQuotes().getSubscription().getClientId()).reject(code, message);
    }

    /** Deals a quote this session served, or rejects it. */
    public TradeResult deal(PriceQuote quote, String clientRef, String onBehalfOf, double clientRate, double amount)
    {
        PriceQuotes quotes = quote.getQuotes();
        String subscriptionClient = quotes.getSubscription().getClientId();
        String clientId = onBehalfOf != null && onBehalfOf.length() > 0 ? onBehalfOf : subscriptionClient;
        Deal deal = new Deal(quote, clientRef, clientId);
        if (!open || quotes.getSession() != this)
        {
            return deal.reject("fxapi.sessionClosed", "The session that served quote " + quote.getId() + " is closed");
        }
        if (!quote.isTradable())
        {
            return deal.reject("fxapi.quoteNotTradable", "Quote " + quote.getId() + " is not tradable");
        }
        if (!Double.isNaN(amount) && (amount <= 0 || amount > quote.getNearAmount() || quote.isSwap()))
        {
            return deal.reject("fxapi.invalidAmount", "Cannot fill " + amount + " of quote " + quote.getId());
        }
        if (!Double.isNaN(clientRate) && !quotes.inDealersFavour(quote, clientRate))
        {
            return deal.reject("fxapi.clientRateRejected", "Client rate " + clientRate + " is better for the client than "
                               + quote.getNearRate());
        }
        String counterparty = clientId.length() > 0 ? clientId : getOwnClientId();
        String dateTime = FxApiUtilities.dateTimeToIso8601(new Date());
        deal.deal(server.nextTradeId(), dateTime, user, counterparty,
                  Double.isNaN(amount) ? quote.getNearAmount() : amount,
                  Double.isNaN(clientRate) ? quote.getNearRate() : clientRate);
        server.book(deal);
        return deal;
    }

    private void checkOpen() throws FxApiException
    {
        if (!open)
        {
            throw new FxApiException("fxapi.notConnected", "The session is closed");
        }
    }

    private void dispatch()
    {
        long nextTick = System.currentTimeMillis() + tickInterval;
        while (open)
        {
            List refreshed = new ArrayList();
            List ticked = new ArrayList();
            synchronized (this)
            {
                long wait = nextTick - System.currentTimeMillis();
                if (refreshes.isEmpty() && wait > 0)
                {
                    try
                    {
                        wait(wait);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
                for (Iterator ids = refreshes.iterator(); ids.hasNext();)
                {
                    Object subscription = subscriptions.get(ids.next());
                    if (subscription != null)
                    {
                        refreshed.add(subscription);
                    }
                }
                refreshes.clear();
                if (System.currentTimeMillis() >= nextTick)
                {
                    ticked.addAll(subscriptions.values());
                    nextTick = System.currentTimeMillis() + tickInterval;
                }
            }
            if (!ticked.isEmpty())
            {
                server.getMarket().tick();
            }
            for (int i = 0; i < refreshed.size(); i++)
            {
                send((Subscription) refreshed.get(i), false);
            }
            for (int i = 0; i < ticked.size(); i++)
            {
                send((Subscription) ticked.get(i), true);
            }
        }
    }

    private void send(Subscription subscription, boolean counted)
    {
        try
        {
            synchronized (this)
            {
                if (!open || !subscriptions.containsKey(subscription.getId()))
                {
                    return;
                }
            }
            PairState state = server.getMarket().getPairState(subscription.getCcyPair());
            int kind = subscription.getKind();
            listener.onQuotes(kind == Subscription.SSP ? new SspQuotes(this, subscription, state, subscription.getLegs())
                : kind == Subscription.SPOT ? new InterestQuotes(this, subscription, state)
                : new PriceQuotes(this, subscription, state));
            if (counted && subscription.countQuote())
            {
                synchronized (this)
                {
                    subscriptions.remove(subscription.getId());
                }
                listener.onSubscriptionEnded(subscription.getId());
            }
        }
        catch (Exception e)
        {
            log.error("Listener failed on quotes of " + subscription.getId(), e);
        }
    }

    private void heartbeat()
    {
        while (open)
        {
            Object found = Registry.getInstance().lookup("commandapi/Heartbeater");
            Heartbeater heartbeater = found instanceof Heartbeater ? (Heartbeater) found : ownHeartbeater;
            Registry.getInstance().register("Heartbeater", heartbeater);
            heartbeater.sendHeartbeat(this);
            if (System.currentTimeMillis() - lastHeartbeat > DROP_AFTER)
            {
                log.info("No heartbeat from session " + id + " for " + DROP_AFTER + " ms: dropped");
                close();
                owner.sessionDropped(this);
                listener.onConnectionChanged(1);
                return;
            }
            try
            {
                Thread.sleep(HEARTBEAT_INTERVAL);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }
}
