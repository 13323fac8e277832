/*
 * Benchmarks how long quote lookups take on live subscriptions, using many threads and stopping
 * after a fixed number of calls or a time cap. main connects with this class as the listener and
 * subscribes each currency pair on the thread pool. It then blocks on the latch. Each quote update
 * passed to onQuotes queues a QuoteConsumer. That consumer makes a fixed grid of getQuote calls,
 * timing each one in the shared Statistics and counting the latch down. When the latch opens or
 * the time runs out, main unsubscribes, stops the pool, disconnects, logs the timing figures and
 * exits the JVM.
 */
package ratesapi.fx.test;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentSkipListSet;
import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Set;

import org.apache.avalon.framework.configuration.Configuration;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;
import ratesapi.fx.FxApiListener;
import ratesapi.fx.Quotes;
import ratesapi.fx.common.Statistics;

public class FxApiGetQuoteBenchmark implements FxApiListener
{
	/**
	 * Each getQuote call counts the latch down by one, so the run ends after this many calls or
	 * after MAX_RUN_TIME_IN_MINUTES, whichever comes first.
	 */
	private static int MAX_GET_QUOTE_INVOCATIONS = 100000;
	private static int MAX_RUN_TIME_IN_MINUTES = 20;

	/**
	 * Formats the logged mean with at most two decimal places.
	 */
	private static NumberFormat fmt = new DecimalFormat("##.##");
	private static Log log = LogFactory.getLog(FxApiGetQuoteBenchmark.class);

    private static double STAT_THRESHOLD = 99; // in %
	private static ExecutorService executor;
    /**
     * Subscription tasks add to this set and onSubscriptionEnded removes from it, on different
     * threads, which is why it is a concurrent set. main unsubscribes whatever ids are left in it
     * at shutdown.
     */
    private static final Set subscriptions = new ConcurrentSkipListSet();

	private static CountDownLatch stopLatch = new CountDownLatch(MAX_GET_QUOTE_INVOCATIONS);
	private static final String[] ccyPairs = new String[]
    {
        "EURUSD", "USDJPY", "GBPUSD", "USDCHF", "EURJPY", "AUDJPY", "AUDUSD",
        "CADJPY", "EURDKK", "EURGBP", "EURSEK", "GBPJPY", "NZDJPY", "NZDUSD",
        "USDCAD", "USDHKD", "USDSGD", "USDTWD", "USDINR"
    };
    private static final String[] tenors = new String[]
    {"SPOT", "1W", "2W", "1M", "2M", "3M", "4M", "5M", "6M", "9M", "12M"};
    private static final double[] amounts = new double[] {1000000.0, 2000000.0};
    private static Statistics stat = new Statistics(log, 1000, true, true, false);
	/**
	 * Listener callbacks read this on other threads. Once it is false, onQuotes stops queuing
	 * consumers, so no new work is handed to the pool while it shuts down.
	 */
	private static volatile boolean run = true;
	
    public static void main(String[] args) throws Exception
	{
        // Optional arguments are the config path and then the pool size, which defaults to 32. A
        // non-numeric second argument throws NumberFormatException.
        String configFile = (args.length == 0) ? "fx-api-demo.xml" : args[0];
		executor = Executors.newFixedThreadPool((args.length >= 2) ? Integer.parseInt(args[1]) : 32);
		
		FxApiTestHelper helper = new FxApiTestHelper();
        helper.init();
        
        final FxApi fxApi = helper.getFxApi();
        
        Configuration configuration = FxApiTestHelper.loadConfiguration(configFile);
        
        // Each property under the connection element is copied onto the API as a name/value pair
        // before connect is called.
        Configuration[] properties = configuration.getChild("connection").getChildren("property");
        
        for (int i = 0; i < properties.length; i++)
        {
            fxApi.setProperty(properties[i].getAttribute("name"), properties[i].getAttribute("value"));
        }
        
        // A nonzero return counts as failure. This new instance becomes the listener for both
        // quote and connection callbacks.
        if (fxApi.connect(new FxApiGetQuoteBenchmark()) != 0)
        {
            log.error("Connect failed");
            throw new RuntimeException("Connect failed");
        }
        
        for (int i = 0; i < ccyPairs.length; i++)
        {
        	final String ccyPair = ccyPairs[i];
        	// Subscriptions run in parallel on the same pool that later runs the consumers. A pair
        	// whose subscription fails is only logged and then receives no quotes.
        	executor.execute(new Runnable()
			{
				public void run()
				{
		        	try
					{
						String subscriptionId = fxApi.subscribeForward(ccyPair, "");
						fxApi.refreshQuotes(subscriptionId);
						subscriptions.add(subscriptionId);
					}
					catch (FxApiException e)
					{
						log.error("Subscription failed for " + ccyPair);
					}
				}
			});
        }
        
        // Returns once 100000 calls have started or 20 minutes have passed. The boolean result is
        // ignored, so both cases shut down the same way.
        stopLatch.await(MAX_RUN_TIME_IN_MINUTES, TimeUnit.MINUTES);

        for (Iterator iterator = subscriptions.iterator(); iterator.hasNext();)
        {
            String subscription = (String) iterator.next();
            fxApi.unsubscribe(subscription);
        }

        // This is cleared only after unsubscribing, so onQuotes may still queue a few late updates
        // before the pool is stopped.
        run = false;
        executor.shutdownNow();
        executor.awaitTermination(10, TimeUnit.SECONDS);

        helper.disconnect();
        
        log.info("*** getQuote() invocations: " + stat.getStatistics());
        log.info("*** getQuote() execution times: " + stat.getHistogramData());
        log.info("*** getQuote() avg execution time for top " + STAT_THRESHOLD + "%: " + fmt.format(stat.getMean(STAT_THRESHOLD)));
        System.exit(0);
	}

	
	/**
	 * State 1 blocks this callback thread and retries connect with this same listener every 60
	 * seconds until it returns 0. An interrupt is printed and the loop carries on. Any other state
	 * is only logged.
	 */
	public void onConnectionChanged(int connectionState)
    {
		log.info("onConnectionChanged - " + connectionState);

		if (connectionState == 1)
        {
            // retry every minute until connect succeeds
            while(FxApi.getInstance().connect(this) != 0)
            {
					log.info("FxApiBenchmark Try to reconnect");
					try
					{
						Thread.sleep(60000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}                
            }
			log.info("FxApiBenchmark has been reconnected");
        }
    }
	
    public void onQuotes(Quotes quotes)
	{
		if (!run)
		{
			return;
		}
		executor.execute(new QuoteConsumer(quotes));
    }

    public void onDebug(String s)
    {
    }

    public void onInfo(String s)
    {
    }

    public void onWarning(String s)
    {
    }

    public void onError(String s)
    {
    }
	
	public void onSubscriptionEnded(String id)
    {
        log.info("onSubscriptionEnded - " + id);
        // Dropping an ended id keeps main from unsubscribing it again at shutdown.
        subscriptions.remove(id);
    }


	/**
	 * Snapshots one quote update and, on a pool thread, makes the full grid of lookups against it.
	 */
	private static class QuoteConsumer implements Runnable
	{
		private Quotes quotes;
		private String ccyPair;
		
		public QuoteConsumer(Quotes quotes)
        {
			this.quotes = quotes;
			this.ccyPair = quotes.getCurrencyPair();
        }
		
		protected void getQuote(String side, String tenor, String ccy, double amount)
		{
			try
			{
				// The latch is counted before the call, so failed lookups also count toward the
				// cap. activityEnd in finally matches every activityStart, even when getQuote
				// throws.
				stat.activityStart();
				stopLatch.countDown();
				quotes.getQuote(side, tenor, ccy, amount);
			}
			catch (FxApiException e)
			{
				log.error("getQuote(" + side + ", " + tenor + ", " + ccy + ", " + amount + ") failed for " + ccyPair);
			}
			finally
			{
				stat.activityEnd();
			}
		}

		public void run()
		{
            // Each update makes 2 amounts × 11 tenors × 2 sides × 2 currencies = 88 calls. The
            // latch therefore opens during the 1137th update (1136 × 88 = 99968). The pair must
            // have at least six characters.
            for (int i = 0; i < amounts.length; i++)
            {
                for (int j = 0; j < tenors.length; j++)
                {
                    getQuote("B", tenors[j], ccyPair.substring(0, 3), amounts[i]);
                    getQuote("S", tenors[j], ccyPair.substring(0, 3), amounts[i]);
                    getQuote("B", tenors[j], ccyPair.substring(3, 6), amounts[i]);
                    getQuote("S", tenors[j], ccyPair.substring(3, 6), amounts[i]);
                }                
            }
    	}
	}	
}
