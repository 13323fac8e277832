/*
 * Runs a stress load against the FX API. main configures log4j from a classpath file, then starts
 * one thread per resource name, or a single thread with direct realm, server and user settings.
 * Each run loads a StressConfiguration and copies its properties into FxApi. It then connects,
 * retrying on failure, and builds a Subscriber for each active subscription. Every subscriber
 * feeds a shared QuotesQueue, a logging action and its StressTraders, and a TraderTimer drives
 * those traders. A shutdown hook clears active, stops the Actioner, unsubscribes, disconnects and
 * logs per-subscription and total stats. The active flag and subscriber registration are guarded
 * by the instance lock.
 */
package ratesapi.fx.test;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;
import ratesapi.fx.Quotes;

/**
 * Stress test tool for the FX API.
 * Demonstrates the use of the FX API and allows stress testing against
 * the FX API.
 */
public class FxApiStress implements Runnable
{
    /**
     * This counter is shared by all instances and is incremented under the class lock, so each
     * instance's shutdown thread gets a distinct name.
     */
    private static int shutdownThreadId = 0;
    private final String resource;
    private final boolean directSettings;
    private final String nRealm;
    private final String serverId;
    private final String userId;
    private Actioner actioner;
    private FxApi api;
    private Log log = LogFactory.getLog(FxApiStress.class);
    private FxApiTestListener listener;
    /**
     * Holds only subscribers whose subscribe() call succeeded while active was still true; the
     * shutdown hook unsubscribes exactly these.
     */
    private List subscribers = new ArrayList();
    /**
     * Only ShutdownHandler sets this to false. connectAndSubscribe checks it in its loop and again
     * under the instance lock before each subscribe.
     */
    private boolean active = true;
    private StressConfiguration stressConfiguration;
    /**
     * totalStats accumulates across all subscriptions through DualTestStats, while otherStats
     * keeps one SimpleTestStats per subscription; displayStats logs both.
     */
    private TestStats totalStats = new SimpleTestStats("total");
    private List otherStats = new ArrayList();
    private TraderTimer traderTimer;


    public static void main(String[] args)
    {
        try
        {
            String log4jConfiguration = "fx-api-stress-log4j.properties";
            LogFactory.initialize("com.db.tradingplus.server.logging.Log4JLogFactory");
            URL log4jlocation = FxApiStress.class.getResource("/" + log4jConfiguration);
            if (log4jlocation == null)
            {
                throw new FileNotFoundException("Unable to find log4j configuration file (" + log4jConfiguration
                                            + ") on classpath = " + System.getProperty("java.class.path"));
            }
            // The path part of the resource URL is passed to log4j as a file name.
            PropertyConfigurator.configure(log4jlocation.getFile());

            // With no arguments, one run uses the default resource.
            if (args.length == 0)
            {
                args = new String[]{StressConfiguration.DEFAULT_RESOURCE_NAME};
            }
            // The direct form is "-direct realm serverId userId [traderIntervalMillis]"; fewer
            // than four arguments is rejected.
            if (args[0].compareTo("-direct") == 0)
            {
                if (args.length < 4)
                {
                    throw new Exception("Invalid command line format! Need to set up nirvana realn, server_id and user_id.");
                }
                long traderInterval = 5000;
                if (args.length >= 5)
                {
                    // The interval is floored at 1000 ms, so "200" becomes 1000 while "8000" stays
                    // 8000. A non-numeric value throws NumberFormatException, which is caught
                    // below and printed.
                    traderInterval = Math.max(1000, Long.parseLong(args[4]));
                }
                Runnable main = new FxApiStress(args[1], args[2], args[3], traderInterval);
                new Thread(main, "Main[" + args[1] + args[2] + args[3] + "]").start();
            }
            else
            {
                // Each argument names a configuration resource, and each one gets its own
                // FxApiStress on its own thread.
                for (int i = 0; i < args.length; i++)
                {
                    Runnable main = new FxApiStress(args[i]);
                    new Thread(main, "Main[" + args[i] + "]").start();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Resource mode uses a fixed 5000 ms trader interval.
     */
    public FxApiStress(String resource)
    {
        this.resource = resource;
        directSettings = false;
        nRealm = null;
        serverId = null;
        userId = null;
        traderTimer = new TraderTimer(5000);
    }


    /**
     * Direct mode still loads the default resource but overrides its realm, server and user
     * properties in run().
     */
    public FxApiStress(String nRealm, String serverId, String userId, long traderInterval)
    {
        resource = StressConfiguration.DEFAULT_RESOURCE_NAME;
        directSettings = true;
        this.nRealm = nRealm;
        this.serverId = serverId;
        this.userId = userId;
        traderTimer = new TraderTimer(traderInterval);
    }


    /**
     * The order of steps matters. The Actioner is started before subscribers are given it. The
     * shutdown hook is registered before connecting, so an interrupt during connect retries still
     * stops the Actioner. Properties are copied into FxApi before connect.
     */
    public void run()
    {
        stressConfiguration = new StressConfiguration(resource);
        Properties properties = stressConfiguration.getProperties();
        if (directSettings)
        {
            properties.setProperty("realm.url", nRealm);
            properties.setProperty("server.id", serverId);
            properties.setProperty("user.name", userId);
        }

        actioner = new Actioner(resource, stressConfiguration.multithreadTrading());
        actioner.start();

        Runnable run = new ShutdownHandler();
        String name;
        synchronized (FxApiStress.class)
        {
            name = "FxApiStress.ShutdownHandler" + shutdownThreadId++;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(run, name));

        api = FxApi.getInstance();
        // Every key and value is cast to String, so a non-String entry would throw
        // ClassCastException here.
        for (Iterator i = properties.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry) i.next();
            api.setProperty((String) entry.getKey(), (String) entry.getValue());
        }

        listener = new StressTestListener();

        connectAndSubscribe();
        traderTimer.start();
    }


    /**
     * Loops on connect while it returns 1. If retries are disabled it exits the process; otherwise
     * it sleeps the configured delay and tries again. Each call, including the one from the
     * reconnect thread, builds a new queue and new subscribers, and adds new stats entries.
     */
    private void connectAndSubscribe()
    {
        int connected;
        do
        {
            connected = api.connect(listener);
            // 1 means the connection failed
            if (connected == 1)
            {
                if (!stressConfiguration.retryFailedConnections())
                {
                    log.error("Connect failed - aborting");
                    // Clearing api before exit makes the shutdown hook return right after stopping
                    // the Actioner, without unsubscribing or disconnecting.
                    api = null;
                    System.exit(1);
                }
                int retry = stressConfiguration.retryFailedConnectionsDelayMillis();
                log.error("Connect failed - will retry in " + retry + "msec");
                sleep(retry);
            }
        }
        while (connected == 1);
        log.info("-----CONNECTED-----");
        SubscriptionConfiguration[] configurations = stressConfiguration.getSubscriptionConfigurations();
        // One queue is shared by every subscriber built in this call. The supplier action enqueues
        // each Quotes, and every trader is given the same queue.
        QuotesQueue quotesQueue = new QuotesQueue();
        Action queueSupplier = new QueueSupplierAction(quotesQueue);

        for (int i = 0; active && i < configurations.length; i++)
        {
            SubscriptionConfiguration configuration = configurations[i];
            if (configuration.isActive())
            {
                String currency = configuration.getCurrency();
                try
                {
                    SubscriberBuilder builder = new SubscriberBuilder()
                            .setFxApi(api)
                            .setName(configuration.getName())
                            .setCurrencyPair(configuration.getPair())
                            .setBuySell(configuration.getBuySell())
                            .setNearTenor(configuration.getNearTenor())
                            .setActioner(actioner);
                    // RFDS subscriptions set neither a currency nor amounts, only pair, side and
                    // tenors.
                    if (!configuration.isRfds())
                    {
                        builder.setCurrency(currency)
                                .setNearAmount(configuration.getNearAmount());
                    }
                    // Swaps add a far tenor, and a far amount unless they are RFDS.
                    if (configuration.isSwap())
                    {
                        builder.setFarTenor(configuration.getFarTenor());
                        if (!configuration.isRfds())
                        {
                            builder.setFarAmount(configuration.getFarAmount());
                        }
                    }
                    Subscriber subscriber = builder.getSubscriber();
                    SimpleTestStats stats = new SimpleTestStats(configuration.getName());
                                     otherStats.add(stats);
                    // Each subscriber's stats wrap both the shared total and this subscription's
                    // own SimpleTestStats.
                    DualTestStats dstats = new DualTestStats(totalStats, stats);
                    subscriber.setStats(dstats);
                    // Actions are added in this order: queue supplier, logging action, then each
                    // active trader.
                    subscriber.addAction(queueSupplier);
                    subscriber.addAction(stressConfiguration.getLoggingAction());

                    TraderConfiguration[] traderConfigs = configuration.getTraders();
                    for (int t = 0; t < traderConfigs.length; t++)
                    {
                        if (traderConfigs[t].isActive())
                        {
                            StressTrader stressTrader = new StressTrader(traderConfigs[t], dstats, quotesQueue);
                            subscriber.addAction(stressTrader);
                            traderTimer.addStressTrader(stressTrader);
                            log.info(configuration.getName() + " will trade: " + stressTrader);
                        }
                    }

                    if (configuration.isResubscribeOnEnded())
                    {
                        log.info(configuration.getName() + " will resubscribe following onConnectionEnded after " + configuration.getResubscribeDelayMillis() + "msec");
                        subscriber.setResubscribe(configuration.getResubscribeDelayMillis());
                    }
                    // Shares a lock with ShutdownHandler. If shutdown has already cleared active,
                    // the loop stops before subscribing, so no subscription is left open that the
                    // hook would not unsubscribe.
                    synchronized (this)
                    {
                        if (!active)
                        {
                            break;
                        }
                        subscriber.subscribe();
                        subscribers.add(subscriber);
                    }
                }
                catch (FxApiException e)
                {
                    log.error(configuration.getName() + " subscribe failed", e);
                }
            }
        }
    }


    /**
     * Runs as the JVM shutdown hook registered in run().
     */
    private class ShutdownHandler implements Runnable
    {
        public void run()
        {
            log.info("==================");
            log.info("Shutdown requested");
            log.info("==================");
            // Setting active under the instance lock means that, once this block exits,
            // connectAndSubscribe adds no more subscribers. The list can then be iterated outside
            // the lock.
            synchronized (FxApiStress.this)
            {
                active = false;
                if (actioner != null)
                {
                    actioner.stop();
                }
                if (api == null)
                {
                    return;
                }
            }
            for (Iterator i = subscribers.iterator(); i.hasNext(); )
            {
                Subscriber subscriber = (Subscriber) i.next();
                subscriber.unsubscribe();
            }
            api.disconnect();
            displayStats();
        }
    }


    private class StressTestListener extends FxApiTestListener
    {
        /**
         * A lost connection (state 1) either exits the process or starts a thread that waits the
         * retry delay and then calls connectAndSubscribe. Using a separate thread keeps the
         * callback from blocking for that delay.
         */
        public void onConnectionChanged(int connection)
        {
            super.onConnectionChanged(connection);
            // 1 means the connection was lost
            if (connection == 1)
            {
                if (!stressConfiguration.retryFailedConnections())
                {
                    log.error("Connection lost - aborting");
                    api = null;
                    System.exit(1);
                }
                Runnable run = new Runnable()
                {
                    public void run()
                    {
                        int retry = stressConfiguration.retryFailedConnectionsDelayMillis();
                        log.error("Connection lost - will try reconnect in " + retry + "msec");
                        sleep(retry);
                        connectAndSubscribe();
                    }
                };
                new Thread(run).start();
            }
        }
    }


    /**
     * Adds each incoming Quotes to the shared queue that the StressTraders read from.
     */
    private class QueueSupplierAction implements Action
    {
        private final QuotesQueue quotesQueue;


        public QueueSupplierAction(QuotesQueue quotesQueue)
        {
            this.quotesQueue = quotesQueue;
        }


        public void action(Quotes quotes)
        {
            quotesQueue.enqueue(quotes);
        }


        public boolean isThreadable()
        {
            return false;
        }
    }


    /**
     * An interrupt ends the sleep early and restores the thread's interrupt flag.
     */
    private static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }


    /**
     * Logs each subscription's stats in creation order, then the totals.
     */
    void displayStats()
    {
        for (Iterator i = otherStats.iterator(); i.hasNext(); )
        {
            log.info(i.next().toString());
        }
        log.info(totalStats.toString());
    }
}
