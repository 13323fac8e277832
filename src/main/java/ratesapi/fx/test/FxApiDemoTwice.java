/*
 * Runs an interactive FX API demo driven by an XML configuration. It connects through
 * FxApiTestHelper, then walks the configuration's quotes, trade, ssp and fbo children in that
 * order; for each one it subscribes to rates, waits synchronously for a quote, and then prints,
 * validates or trades that quote. Each trade entry books the same quote twice with a pause in
 * between, while each ssp or fbo entry books one multi-leg trade. Results of completed entries are
 * collected in tradeResults and can also be written to an optional output file. Unless nodelay is
 * set, the user is prompted between steps and can stop the run.
 */
package ratesapi.fx.test;

import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.trade.FboInstruction;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.util.Utilities;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeQuery;
import ratesapi.fx.TradeResult;
import ratesapi.fx.common.BuySell;
import ratesapi.fx.common.FxApiUtilities;
import ratesapi.fx.common.PriceQuote;
import ratesapi.fx.common.RateSubscription;
import ratesapi.fx.common.SspQuotes;
import ratesapi.fx.common.Tenor;
import ratesapi.fx.common.domain.SspLeg;
import ratesapi.fx.common.services.ratesubscriber.RateSubscriberImpl;
import ratesapi.fx.common.services.tradebooker.TradeBooker;

public class FxApiDemoTwice {
    private final String resource;
    /**
     * Created and initialised by run, so the trade methods can only be called after run has set it
     * up.
     */
    private FxApiTestHelper fxApiTestHelper;

    private boolean noDelay; // no pauses between fx api calls
    /**
     * Gets one result for each trade, ssp or fbo entry that returns without throwing, in the order
     * run processes them; quotes entries add nothing.
     */
    private Collection tradeResults = new ArrayList();
    /**
     * Stays null unless an output file name was passed, and writeTrade does nothing while it is
     * null.
     */
    private PrintStream resultFile;
    
    Map quoteBySubscriptionId = new HashMap();

    public FxApiDemoTwice(String resource) {
        this.resource = resource;
    }

    

    /**
     * Arguments: [resourceName] [nodelay] [outputFile] - "nodelay" as second argument means no pauses between fx api calls
     */
    public static void main(String[] args) {
        try {
            //if resourceName isn't specified we're using fx-api-demo.xml
            String resourceName = (args.length != 0) ? args[0] : "fx-api-demo.xml";
            FxApiDemoTwice demo = new FxApiDemoTwice(resourceName);
            // The second argument must be exactly "nodelay" (case-sensitive); any other value
            // keeps the pauses and prompts.
            demo.setNoDelay(args.length > 1 && args[1].equals("nodelay"));
            if (args.length > 2)
                demo.turnWriteModeOn(args[2]);
            demo.run();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * No delays in test scripts mode (auto execution)
     */
    public void setNoDelay(boolean noDelay) {
        this.noDelay = noDelay;
    }

    private void turnWriteModeOn(String fileName) {
        try {
            // The autoflush flag makes every println reach the file straight away, so a run that
            // stops part way still leaves the lines already written.
            resultFile = new PrintStream(new FileOutputStream(fileName), true);
        } catch (FileNotFoundException e) {
            log.error("Error while opening output file + " + fileName, e);
            // Wrapping the exception makes main's catch print it and exit with status 1 before any
            // connection is made.
            throw new RuntimeException(e);
        }
    }

    private void writeTrade(Configuration tradeConfiguration, TradeResult tradeResult) throws ConfigurationException {
        if (resultFile != null) {
            resultFile.println("## " + tradeConfiguration.getAttribute("product"));
            // Status 1 counts as success: the line holds the test run id from the configuration
            // and the trade id, for example "run42=T123"; any other status gets a comment line
            // with the status code.
            if (tradeResult.getStatus() == 1)
                resultFile.println(fxApiTestHelper.parseTradeTestRunId(tradeConfiguration) + "=" + tradeResult.getTradeId());
            else
                resultFile.println("## Trade FAILED: " + tradeResult.getStatus());
        }
    }

    /**
     * Executes all demo commands from xml-configuration in the context of the given session environment (subsessionId/clientId)
     *
     * @throws Exception when something goes wrong
     */
    public void run() throws Exception {
        // The helper has to be initialised before the configuration is loaded and the connection
        // is opened.
        fxApiTestHelper = new FxApiTestHelper();
        fxApiTestHelper.init();

        Configuration configuration = FxApiTestHelper.loadConfiguration(resource);
        fxApiTestHelper.connect(configuration);
        if (!noDelay)
            display("***FxApi DEMO connected. Press Enter key to start***");

        InputStreamReader inputStream = new InputStreamReader(System.in);
        BufferedReader in = new BufferedReader(inputStream);
        try {
            if (!noDelay) {
                // Blocks until the user presses Enter; the line that is read is thrown away.
                in.readLine();
            }

            Configuration[] quotesConfigurations = configuration.getChildren("quotes");
            for (int i = 0; i < quotesConfigurations.length; i++) {
                // Each entry has its own catch, so one failing entry is logged and the loop goes
                // on with the next one.
                try {
                    Configuration quotesConfiguration = quotesConfigurations[i];
                    printQuotes(quotesConfiguration);
                } catch (Exception e) {
                    log.error("Unable to process quotes num=" + i, e);
                }
                // The prompt sits outside the per-entry catch, so answering N throws a
                // RuntimeException that ends the whole run. The outer catch only handles
                // IOException, so the exception reaches main, which exits with status 1 after the
                // finally block has disconnected.
                askForContinue(in);
            }
            // Adds a second prompt after the last quotes entry, before trading starts.
            askForContinue(in);

            Configuration[] tradeConfigurations = configuration.getChildren("trade");
            for (int i = 0; i < tradeConfigurations.length; i++) {
                Configuration tradeConfiguration = tradeConfigurations[i];
                try {
                    TradeResult tradeResult = tradeTradeEntry(tradeConfiguration);
                    tradeResults.add(tradeResult);
                } catch (Exception e) {
                    log.error("Unable to process trade num=" + i, e);
                }
                askForContinue(in);
            }

            Configuration[] sspConfigurations = configuration.getChildren("ssp");
            for (int i = 0; i < sspConfigurations.length; i++) {
                Configuration sspConfiguration = sspConfigurations[i];
                try {
                    // The trade children of an ssp element are treated as its legs.
                    TradeResult tradeResult = tradeSspEntry(sspConfiguration.getChildren("trade"));
                    tradeResults.add(tradeResult);
                } catch (Exception e) {
                    log.error("Unable to process ssp num " + i, e);
                }
                askForContinue(in);
            }

            Configuration[] fboConfigurations = configuration.getChildren("fbo");
            for (int i = 0; i < fboConfigurations.length; i++) {
                Configuration fboConfiguration = fboConfigurations[i];
                try {
                    TradeResult tradeResult = tradeFboEntry(fboConfiguration, fboConfiguration.getChildren("allocation"));
                    tradeResults.add(tradeResult);
                } catch (Exception e) {
                    log.error("Unable to process fbo num " + i, e);
                }
                askForContinue(in);
            }

        } catch (IOException e) {
            log.error("Failed to read user input", e);
        } finally {
            in.close();
            // Runs on every exit path, including an interrupt by the user, so the session is
            // always disconnected.
            fxApiTestHelper.disconnect();
        }
    }

    
    private TradeResult tradeFboEntry(Configuration fboConfiguration, Configuration[] allocations) throws Exception {

        // The same configuration gives the net spot subscription, and the allocation children are
        // parsed against it into one instruction each.
        RateSubscription netSpot = fxApiTestHelper.parseRateSubscription(fboConfiguration);
        FboInstruction[] fboInstructions = fxApiTestHelper.parseFboInstructions(allocations, netSpot);
        

        log.info("Parsed SSP trade. Net SPOT: " +  netSpot);
        for (int i = 0; i < fboInstructions.length; i++) {
            log.info("LEG " + i + " ::: " + fboInstructions[i]);
        }
        fxApiTestHelper.subscribeRateSubscription(netSpot);
       
        // The false flag is also passed by the trade methods, while printQuotes passes true.
        QuoteReceiver quoteReceiver = new QuoteReceiver(netSpot, false);
        try {
            fxApiTestHelper.synchronousReceive(quoteReceiver);

             // obtain quote from stream set
             Quote quote = quoteReceiver.getQuote();
         
             // fill in the counter amounts of each instruction from the quoted rates
             for (int i = 0; i < fboInstructions.length; i++) {
        	 
            	 // When the trading currency is the base currency, the left amount is given and
            	 // the right amount is derived by multiplying by the rate: for example 1,000,000
            	 // at a near rate of 1.25 gives 1,250,000. Otherwise the right amount is given and
            	 // the left amount is divided out: 1,250,000 / 1.25 gives 1,000,000.
            	 if(netSpot.getCcyPair().getBaseCcy().equals( 
            			 netSpot.getTradingCurrency())){
                	 fboInstructions[i].setNearRightAmount(fboInstructions[i].getNearLeftAmount() * 
                			 quote.getNearRate());
                }else{
                	fboInstructions[i].setNearLeftAmount(fboInstructions[i].getNearRightAmount() / 
                			quote.getNearRate());
                
                }
        	 
        	 
            	 if(netSpot.getCcyPair().getBaseCcy().equals( 
            			 netSpot.getTradingCurrency())){
                	 // The far leg follows the same rule, using the quote's far rate.
                	 fboInstructions[i].setFarRightAmount(fboInstructions[i].getFarLeftAmount() * 
                			 quote.getFarRate());
                }else{
                	fboInstructions[i].setFarLeftAmount(fboInstructions[i].getFarRightAmount() / 
                			quote.getFarRate());
                
                }
             
             }
         
             log.info("Received quote "+quote);
             for (int i = 0; i < fboInstructions.length; i++) {
                log.info("LEG " + i + " ::: " + fboInstructions[i]);
             }
        
             PriceQuote priceQuote = (PriceQuote) quote;
             // The current time in milliseconds serves as the client reference, so two bookings
             // within the same millisecond would share one.
             String clientReference = String.valueOf(System.currentTimeMillis());
             TradeResult tradeResult =  priceQuote.tradeFbo(clientReference, fboInstructions);

             // Acknowledged whatever the status, unlike tradeTradeEntry, which only acknowledges
             // status 1.
             tradeResult.acknowledge();
         
             return tradeResult;
        } finally {
            // The unsubscribe runs even if receiving or booking throws.
            fxApiTestHelper.unsubscribe(netSpot);
        }
    }



    

    /**
     * Stop the demo session to confirm user has taken screenshots
     *
     * @param in selected input stream
     * @throws IOException if read failed
     */
    private void askForContinue(BufferedReader in) throws IOException {
        if (noDelay)
            return;
        display("Enter 'Y' to continue demo or 'N' to exit");
        String inputString = in.readLine();

        // Only "N" (any case) stops; any other input continues, and so does the end of input,
        // where readLine returns null.
        if ("N".equalsIgnoreCase(inputString))
            throw new RuntimeException("DEMO IS INTERRUPTED");
    }

    /**
     * Use instead of debug logging to display info in demo output
     *
     * @param message info to display
     */
    private void display(Object message) {
        System.out.println(message.toString());
        System.out.flush();
    }

    /**
     * Subscribes for quotes, as well as prints quotes and their limits to the log
     *
     * @param configuration subscription parameters
     * @throws Exception when the subscription fails
     */
    private void printQuotes(Configuration configuration) throws Exception {
        // When custom is true, the full subscription is parsed from the element; otherwise only
        // currencyPair, clientName and product are read, and product must match a Product constant
        // name.
        boolean custom = configuration.getAttributeAsBoolean("custom", false);
        RateSubscription rateSubscription = null;
        if (custom)
            rateSubscription = fxApiTestHelper.parseRateSubscription(configuration);
        else {
            rateSubscription = RateSubscription.createRateSubscription(
                    configuration.getAttribute("currencyPair"), 
                    configuration.getAttribute("clientName"), 
                    Product.valueOf(configuration.getAttribute("product")));
        }
        
        fxApiTestHelper.subscribeRateSubscription(rateSubscription);

        QuoteReceiver quoteReceiver = new QuoteReceiver(rateSubscription, true);

        Configuration[] limitsConfigurations = configuration.getChildren("limits");
        Configuration[] quoteConfigurations = configuration.getChildren("quote");


        // The number attribute sets how many updates to wait for, 1 by default; each update is
        // received, then its limits and quotes are printed.
        int cnt = configuration.getAttributeAsInteger("number", 1);
        for (int i = 0; i < cnt; i++) {
            try {
                fxApiTestHelper.synchronousReceive(quoteReceiver);

                Quotes quotes = quoteReceiver.getQuotes();

                printLimits(quotes, limitsConfigurations);
                printQuote(rateSubscription, quotes, quoteConfigurations);
            } catch (Exception e) {
                log.error("Unable to process quotes update num=" + i, e);
            }
        }

        // Only reached after the loop, which catches every per-update exception; a failure in
        // subscribing or in reading the configuration skips this unsubscribe.
        fxApiTestHelper.unsubscribe(rateSubscription);
    }

    private void printQuote(RateSubscription rateSubscription, Quotes quotes, Configuration[] quoteConfigurations) {
        Product product = rateSubscription.getProduct();
        for (int i = 0; i < quoteConfigurations.length; i++) {
            try {
                Configuration quoteConfiguration = quoteConfigurations[i];
                // Swap quotes need a far tenor and a far amount as well. The two branches turn the
                // forward-points tick size into a step in different ways: this one through
                // Utilities.getDecimalValue, the other as 10 to the minus tick size, so a tick
                // size of 4 gives 0.0001.
                if (product == Product.SWAP) {
                    Quote swapQuote = quotes.getSwapQuote(
                            quoteConfiguration.getAttribute("buySell"),
                            quoteConfiguration.getAttribute("tenor"),
                            quoteConfiguration.getAttribute("farTenor"),
                            quoteConfiguration.getAttribute("tradingCurrency"),
                            quoteConfiguration.getAttributeAsFloat("amount"),
                            quoteConfiguration.getAttributeAsFloat("farAmount")
                    );
                    FxApiTestHelper.validateQuote(swapQuote, rateSubscription, Utilities.getDecimalValue(quotes.getForwardPointsTickSize()));
                    log.info("Quote:" + swapQuote);
                } else {
                    Quote quote = quotes.getQuote(
                            quoteConfiguration.getAttribute("buySell"),
                            quoteConfiguration.getAttribute("tenor"),
                            quoteConfiguration.getAttribute("tradingCurrency"),
                            quoteConfiguration.getAttributeAsFloat("amount")
                    );
                    FxApiTestHelper.validateQuote(quote, rateSubscription, Math.pow(10.0, -quotes.getForwardPointsTickSize()));
                    log.info("Quote:" + quote);
                }
            } catch (Exception e) {
                log.error("Unable to process quote num=" + i, e);
            }
        }
    }

    /**
     * Prints limits according to requested parameters
     *
     * @param quotes routine works with
     * @param limitsConfigurations requested buySell, tradingCurrency and tenors
     */
    private void printLimits(Quotes quotes, Configuration[] limitsConfigurations) {

        for (int i = 0; i < limitsConfigurations.length; i++)
            try {
                Configuration limitsConfiguration = limitsConfigurations[i];
                String buySell = limitsConfiguration.getAttribute("buySell");
                String tradingCurrency = limitsConfiguration.getAttribute("tradingCurrency");
                // The tenors attribute is a comma-separated list such as "SPOT,1M", which
                // printTenors turns into "SPOT:<limit>, 1M:<limit>, ".
                String tenors[] = Utilities.parseToStringArray(limitsConfiguration.getAttribute("tenors"), ",");
                log.info("Limits for buySell=" + buySell + ", tradingCurrency=" + tradingCurrency + ", Limits:[" +
                        printTenors(quotes, buySell, tradingCurrency, tenors) + "]");
            } catch (ConfigurationException e) {
                // Only ConfigurationException is caught here, so a runtime exception from a limits
                // lookup leaves the loop and is caught by printQuotes for that update.
                log.error("Unable to process limits num=" + i, e);
            }
    }

    /**
     * Arranges tenors into a list of tenor:limit pairs and a string that is returned
     */
    private String printTenors(Quotes quotes, String buySell, String tradingCurrency, String tenors[]) {
        StringBuffer tenorsLine = new StringBuffer();
        for (int j = 0; j < tenors.length; j++) {
            String tenor = tenors[j];
            // Each pair is followed by ", ", so the returned string always ends with a separator
            // unless tenors is empty, which gives "".
            tenorsLine.append(tenor + ":" + quotes.getMaxTradable(buySell, tenor, tradingCurrency) + ", ");
        }
        return tenorsLine.toString();
    }

    /**
     * Core method receiving requests for rates, building quotes, executing trade requests and acknowledging trades.
     * Trades the same quote twice, with a pause between the two trades.
     *
     * @param configuration trade params
     * @throws Exception if subscription to rates failed
     */
    public TradeResult tradeTradeEntry(Configuration configuration) throws Exception {

        RateSubscription rateSubscription = fxApiTestHelper.parseRateSubscription(configuration);

        fxApiTestHelper.subscribeRateSubscription(rateSubscription);

        QuoteReceiver quoteReceiver = new QuoteReceiver(rateSubscription, false);

        try {
            fxApiTestHelper.synchronousReceive(quoteReceiver);

            Quote quote;
            // A client-quote subscription picks its quote from the quote set using the client
            // rate, with BUY mapped to "B" and any other side to "S"; otherwise the streamed quote
            // is used as it is.
            if (rateSubscription.isClientQuote()) {

                Quotes quotes = quoteReceiver.getQuotes();

                quote = quotes.getClientQuote(
                        rateSubscription.getBuySell() == BuySell.BUY ? "B" : "S",
                        rateSubscription.getTenor().getMnemonic(),
                        rateSubscription.getTradingCurrency().toString(),
                        rateSubscription.getAmount(), rateSubscription.getClientRate()
                );

            } else {
                quote = quoteReceiver.getQuote();
            }

            FxApiTestHelper.validateQuote(quote, rateSubscription, Utilities.getDecimalValue(quoteReceiver.getQuotes().getForwardPointsTickSize()));

            String clientRef1 = System.currentTimeMillis() + "FirstTrade";
            rateSubscription.setClientRef(clientRef1);
            String onBehalfOfUserId = fxApiTestHelper.parseOnBehalfOf(configuration);
            // An empty on-behalf-of user id means the trade is booked as the connected user.
            TradeResult tradeResult1 = ("".equals(onBehalfOfUserId) ?
                    quote.trade(clientRef1) : quote.tradeOnBehalf(clientRef1, onBehalfOfUserId));
            // Only an accepted trade (status 1) is acknowledged; a rejected first trade is not
            // logged here.
            if (tradeResult1.getStatus() == 1) {
                tradeResult1.acknowledge();
            }

            try {
                // The pause between the two trades on the same quote comes from the fxapidemodelay
                // system property, in milliseconds, 10000 by default. A non-numeric value throws
                // NumberFormatException, which is caught and logged, and then there is no pause.
                Thread.sleep(Long.parseLong(System.getProperty("fxapidemodelay", "10000")));
            } catch (Exception e) {
                log.error("Exception while paused:\n" + e.toString());
            }

            String clientRef2 = System.currentTimeMillis() + "SecondTrade";
            rateSubscription.setClientRef(clientRef2);
            TradeResult tradeResult2 = ("".equals(onBehalfOfUserId) ?
                    quote.trade(clientRef2) : quote.tradeOnBehalf(clientRef2, onBehalfOfUserId));
            if (tradeResult2.getStatus() == 1) {
                tradeResult2.acknowledge();
            } else {
                log.error("Trade REJECTED\n" + tradeResult2.toString());
            }

            // The second trade is validated and written before the first one.
            FxApiTestHelper.validateTradeResult(quote, tradeResult2, rateSubscription.getProduct(), rateSubscription.getCcyPair());
            writeTrade(configuration, tradeResult2);

            // Unsubscribes right after the second trade; the finally block unsubscribes again on
            // every exit path.
            fxApiTestHelper.unsubscribeRateSubscription(rateSubscription);

            FxApiTestHelper.validateTradeResult(quote, tradeResult1, rateSubscription.getProduct(), rateSubscription.getCcyPair());
            writeTrade(configuration, tradeResult1);

            //try fetching today's trades
            TradeQuery tradeQuery = new TradeQuery();
            tradeQuery.setFromTradeDate(FxApiUtilities.dateTimeToIso8601(new Date()));
            tradeQuery.setToTradeDate(FxApiUtilities.dateTimeToIso8601(new Date()));
            // Fetches trades with today's date as both bounds and logs those with the same dealer
            // user id as the first trade, so trades from earlier runs on the same day also match.
            TradeResult[] todaysTrades = fxApiTestHelper.getFxApi().fetchTrades(tradeQuery);
            for (int i = 0; i < todaysTrades.length; i++) {
                TradeResult tr = todaysTrades[i];
                if (tr.getDealerUserId().equals(tradeResult1.getDealerUserId()))
                    log.info("Trade found: " + tr.getTradeId() + " " + tr.toString());
            }

            // Only the first trade's result is returned, so run collects one result for each trade
            // entry even though two trades are booked.
            return tradeResult1;
        } finally {
            fxApiTestHelper.unsubscribeRateSubscription(rateSubscription);
        }
    }



    public TradeResult tradeSspEntry(Configuration[] legs) throws Exception {
        double netSpot = fxApiTestHelper.parseNetSpot(legs);
        // The sign of the net spot picks the side and its absolute value is the amount: a net spot
        // of -500,000 gives SELL 500,000. Zero counts as a sell.
        String buySell = netSpot > 0.0? BuySell.BUY.getName(): BuySell.SELL.getName();
        SspLeg[] sspLegs = fxApiTestHelper.parseSspLegs(legs);

        log.info("Parsed SSP trade. Net SPOT: " +  netSpot);
        for (int i = 0; i < sspLegs.length; i++) {
            log.info("LEG " + i + " ::: " + sspLegs[i]);
        }

        RateSubscriberImpl rateSubscriber = (RateSubscriberImpl)
                Registry.getInstance().lookup("RateSubscriber");
        UserAuthenticator userAuthenticator = (UserAuthenticator)
                Registry.getInstance().lookup("UserAuthenticator");
        // The currency pair and trading currency come from the first leg, so legs must not be
        // empty. The returned subscription id is set on the matching spot subscription below, so
        // that the receiver waits for quotes on that id.
        String netSpotSid = rateSubscriber.subscribeCustomSsp(
                legs[0].getAttribute("currencyPair"),
                userAuthenticator.getClientId(),
                buySell,
                legs[0].getAttribute("tradingCurrency"),
                Math.abs(netSpot),
                sspLegs
        );

        RateSubscription netSpotRateSubscription = RateSubscription.createCustomSpotRateSubscription(
                legs[0].getAttribute("currencyPair"),
                buySell,
                legs[0].getAttribute("tradingCurrency"),
                Tenor.SPOT.getMnemonic(),
                Math.abs(netSpot),
                userAuthenticator.getClientId()
        );
        netSpotRateSubscription.setId(netSpotSid);

        QuoteReceiver quoteReceiver = new QuoteReceiver(netSpotRateSubscription, false);
        try {
            fxApiTestHelper.synchronousReceive(quoteReceiver);

            SspQuotes sspQuotes = (SspQuotes) quoteReceiver.getQuotes();

            // The legs filled in from the received quotes replace the legs parsed from the
            // configuration, and those filled legs are what gets booked.
            sspLegs = sspQuotes.getOrderedFilledSspLegs();

            for (int i = 0; i < sspLegs.length; i++) {
                log.info("LEG " + i + " ::: " + sspLegs[i]);
            }

            TradeBooker tradeBooker = (TradeBooker) Registry.getInstance().lookup("TradeBooker");
            TradeResult tradeResult = tradeBooker.bookSspTrade(
                    String.valueOf(System.currentTimeMillis()),
                    userAuthenticator.getClientId(),
                    (PriceQuote) sspQuotes.getNetSpotQuote(),
                    sspLegs
            );

            System.out.println("SSP Trade Result " + tradeResult);
            tradeResult.acknowledge();

            return tradeResult;
        } finally {
            fxApiTestHelper.unsubscribe(netSpotRateSubscription);
        }

    }


    /**
     * Checks the quote's side against the subscription unless the subscription asks for both
     * sides. The near tenor is always checked; for a date tenor the date is compared with the
     * tenor mnemonic; for swaps the far tenor, and a far date, are checked too.
     */
    private void validateQuote(Quote quote, RateSubscription rateSubscription) {
        if (rateSubscription.getBuySell() != BuySell.BUY_AND_SELL)
            FxApiTestHelper.assertString("buySell", quote.getBuySell(), rateSubscription.getBuySell().getName(), quote);
        FxApiTestHelper.assertString("nearTenor", quote.getNearTenor(), rateSubscription.getTenor().getMnemonic(), quote);
        if (rateSubscription.getTenor().isDate())
            FxApiTestHelper.assertString("nearDate", quote.getNearDate(), rateSubscription.getTenor().getMnemonic(), quote);
        if (rateSubscription.getProduct() == Product.SWAP) {
            FxApiTestHelper.assertString("farTenor", quote.getFarTenor(), rateSubscription.getFarTenor().getMnemonic(), quote);
            if (rateSubscription.getFarTenor().isDate())
                FxApiTestHelper.assertString("nearDate", quote.getFarDate(), rateSubscription.getFarTenor().getMnemonic(), quote);
        }
    }

    /**
     * Logger instance
     */
    private static Log log = LogFactory.getLog(FxApiDemoTwice.class);

    public TradeResult[] getTradeResults() {
        // Returns a new array holding the results collected so far, in the order they were added.
        return (TradeResult[]) tradeResults.toArray(new TradeResult[0]);
    }
    
    

}
