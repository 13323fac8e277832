package ratesapi.fx.test;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.threadpool.QueueProcessor;

import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfiguration;

import ratesapi.fx.TradeResult;

/**
 * This class is part of the FX-API stress test booking module.
 * <br/>
 * It executes the DefaultConfiguration for the FX Cash trades on a separate thread. This thread gets the trade configuration values from a
 * QueueProcessor.
 * <br/>
 * All the relevant FX Cash trades for the stress test should be queued for processing in the QueueProcessor of the FxApiBookingThread
 * instance.
 */
public class FxApiBookingThread implements QueueProcessor.QueuedItemReceiver {
    /**
     * Logs under the FxApiDemo category, not this class.
     */
    private static Log log = LogFactory.getLog(FxApiDemo.class);
    private FxApiStressBooker booker;

    private QueueProcessor tradeProcessor;
    private Thread tradeProcessorThread;

    private volatile int bookedTrades = 0;
    private volatile int failedTrades = 0;

	/**
	 * Constructor of the FxApiBookingThread. The processing thread is created as a daemon thread with the given name.
	 * 
	 * @param threadName
	 *            String that indicates the thread
	 * @param booker
	 *            FxApiStressBooker used to book the queued trades.
	 */
	public FxApiBookingThread(String threadName, FxApiStressBooker booker) {
		tradeProcessor = new QueueProcessor(this);
		tradeProcessorThread = new Thread(tradeProcessor, threadName);
		// As a daemon thread it will not keep the JVM alive, so queued trades may be lost at exit.
		tradeProcessorThread.setDaemon(true);
		
		this.booker = booker;
	}

    /**
     * This method is used to specify a DefaultConfiguration with a specific FX Cash trade to be booked on this thread.
     * 
     * @param defaultConfiguration
     *            DefaultConfiguration object with the trade config.
	 */
	void addTrade(DefaultConfiguration defaultConfiguration) {
		// Every trade is queued with the same empty key.
		tradeProcessor.queue("", defaultConfiguration);
	}
    
	/**
	 * This method starts the thread that is part of this FxApiBookingThread instance.
	 * I.e. it tells this thread to start looking in the QueueProcessor for a DefaultConfiguration
	 * object that is available for processing.
	 */
	void start() {
		tradeProcessorThread.start();
	}
	
	public int tradeCount() {
		// Returns the number of items still queued, not the number of trades booked or failed.
		return this.tradeProcessor.size();
	}

    /**
     * This method is an implementation of the QueuedItemReceiver interface, which is part of the QueueProcessor - API. It is called by the
     * tradeProcessor whenever a new item is available for processing.
     * <br/>
     * In this stress test application, a single FX Cash trade is part of an item. This method will get it's booking parameters and trade it.
     */
    public void receiveQueuedItem(String key, Object item) {
		// First get the DefaultConfiguration from the Queued item.
		DefaultConfiguration defaultConfiguration = (DefaultConfiguration) item;
		
        // Stays null when an attribute is missing, so the log lines below print "null".
        String tradeDescription = null;
        try {
        	tradeDescription = defaultConfiguration.getAttribute("originalTradeId") + " " +
        		                defaultConfiguration.getAttribute("product") + " " +
        		                defaultConfiguration.getAttribute("currencyPair");
            
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}

		TradeResult tradeResult = null;
    	try {
    		log.info("BOOKING TRADE: " + tradeDescription);
    		tradeResult = booker.tradeTradeEntry(defaultConfiguration);
		}
		catch (Exception t) {
			log.error("FAILED BOOKING TRADE: " + tradeDescription, t);
		}
		// Status 1 counts as booked; a null result, meaning the booking threw, or any other status
		// counts as failed.
		if ((tradeResult != null) && (tradeResult.getStatus() == 1)) {
			log.info("BOOKED TRADE: " + tradeDescription );
			// Counters are written only on the processing thread; volatile, so the booker's thread reads them fresh.
			bookedTrades++;
		}
		else {
        	if (tradeResult!=null)
        		log.info("FAILED TRADE: " + tradeDescription + " " + tradeResult.getErrorMessage() );
        	else
        		log.info("FAILED TRADE: " + tradeDescription );
			failedTrades++;
        }

    }

	/**
	 * Method returns the number of succesfully booked trades for this thread.
	 * 
	 * @return int that indicates the number of succesfull booked trades so far by this thread.
	 */
	public int getBookedTrades() {
		return bookedTrades;
	}

	/**
	 * Method returns the number of trades this thread could not get bookeed.
	 * 
	 * @return int with number of unbooked trades.
	 */
	public int getFailedTrades() {
		return failedTrades;
	}

}
