/*
 * Runs a console demo against an FX rates and trading API, driven by an Avalon XML configuration
 * whose path comes from the first argument. main builds the demo, optionally turns off the Enter
 * and Y/N prompts and opens a result file, then run() connects through FxApiTestHelper and walks
 * the configuration's quotes, trade, ssp and fbo children in that order. Each entry subscribes a
 * rate, blocks on a QuoteReceiver until a quote arrives, then prints, validates or trades it and
 * unsubscribes. A failing entry is logged and the loop moves on. After its first trade, each plain
 * trade entry disconnects, pauses, reconnects and books a second trade on EURUSD.
 */
package ratesapi.fx.test;

import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.trade.FboInstruction;
import com.db.tradingplus.common.domain.CcyPair;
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
import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;
import ratesapi.fx.common.BuySell;
import ratesapi.fx.common.PriceQuote;
import ratesapi.fx.common.RateSubscription;
import ratesapi.fx.common.SspQuotes;
import ratesapi.fx.common.Tenor;
import ratesapi.fx.common.domain.SspLeg;
import ratesapi.fx.common.services.ratesubscriber.RateSubscriberImpl;
import ratesapi.fx.common.services.tradebooker.TradeBooker;

public class FxApiDemoConnReconn {
    /**
     * Path of the configuration that run() loads. It is also the only state the constructor sets.
     */
    private final String resource;

    private static Log log = LogFactory.getLog(FxApiDemoConnReconn.class);
    private FxApiTestHelper fxApiTestHelper;
    /**
     * When true, run() skips the opening prompt and askForContinue returns at once, so the demo
     * runs unattended.
     */
    private boolean noDelay;
    /**
     * Raw collection of TradeResult objects, added only when an entry method returns without
     * throwing. getTradeResults reads it.
     */
    private Collection tradeResults = new ArrayList();

    /**
     * Stays null unless turnWriteModeOn opened a file. writeTrade checks for null and writes
     * nothing in that case.
     */
    private PrintStream resultFile;
    Map quoteBySubscriptionId = new HashMap();

    public static void main(String[] args) {
        try {
            // Arguments are positional: the config path (default fx-api-demo.xml), then the
            // literal nodelay, then a result file path, for example "demo.xml nodelay out.txt".
            // Any exception, including a RuntimeException from an N answer, is printed and ends
            // the process with status 1.
            String fileName = args.length == 0 ? "fx-api-demo.xml" : args[0];
            FxApiDemoConnReconn demo = new FxApiDemoConnReconn(fileName);
            // The match is case sensitive, so "NODELAY" keeps the prompts on.
            demo.setNoDelay(args.length > 1 && args[1].equals("nodelay"));
            if (args.length > 2) {
                demo.turnWriteModeOn(args[2]);
            }
            demo.run();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    public void setNoDelay(boolean noDelay) {
        this.noDelay = noDelay;
    }

    private void turnWriteModeOn(String fileName) {
        try {
            // FileOutputStream truncates an existing file. Autoflush makes each println reach the
            // file straight away, so results written before a crash are kept.
            resultFile = new PrintStream(new FileOutputStream(fileName), true);
        } catch (FileNotFoundException e) {
            log.error("Error while opening output file + " + fileName, e);
            // Wrapping the exception lets it reach main's catch, which exits with status 1 before
            // any connection is made.
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes one header line with the product attribute, then either the test run id from
     * parseTradeTestRunId, an equals sign and the trade id, or a FAILED line with the numeric
     * status. Here and in tradeTradeEntry, status 1 counts as success.
     */
    private void writeTrade(Configuration tradeConf, TradeResult tradeResult) throws ConfigurationException {
        if (resultFile != null) {
            resultFile.println("## " + tradeConf.getAttribute("product")); // give
                                                                          // info
                                                                          // about
                                                                          // the
                                                                          // trade
                                                                          // that
                                                                          // follows
            if (tradeResult.getStatus() == 1) {
                resultFile.println(fxApiTestHelper.parseTradeTestRunId(tradeConf) + "=" + tradeResult.getTradeId());
            } else {
                resultFile.println("## Trade FAILED: " + tradeResult.getStatus());
            }
        }
    }

    public void run() throws Exception {
        fxApiTestHelper = new FxApiTestHelper();
        // init runs first, before loadConfiguration and connect use the helper. Every other method
        // that uses fxApiTestHelper relies on run() having created it.
        fxApiTestHelper.init();

        Configuration conf = fxApiTestHelper.loadConfiguration(resource);
        fxApiTestHelper.connect(conf);

        if (!noDelay) {
            display("***FxApi DEMO connected. Press Enter key to start***");
        }
        InputStreamReader inp = new InputStreamReader(System.in);
        BufferedReader keyb = new BufferedReader(inp);
        try {
            if (!noDelay) {
                keyb.readLine();
            }

            // A failure inside printQuotes is logged and the next block still runs. An N answer in
            // askForContinue is not caught here and ends the whole run.
            Configuration[] quotes = conf.getChildren("quotes");
            for (int j = 0; j < quotes.length; j++) {
                try {
                    printQuotes(quotes[j]);
                } catch (Exception e) {
                    log.error("Unable to process quotes num=" + j, e);
                }
                askForContinue(keyb);
            }

            // Adds one extra pause between the quote phase and the trade phase.
            askForContinue(keyb);

            Configuration[] tradeConfigurations = conf.getChildren("trade");
            for (int i = 0; i < tradeConfigurations.length; i++) {
                Configuration tradeConfiguration = tradeConfigurations[i];
                try {
                    // The whole configuration is passed in as well, because tradeTradeEntry
                    // reconnects with it partway through.
                    TradeResult tradeResult = tradeTradeEntry(tradeConfiguration, conf);
                    tradeResults.add(tradeResult);
                } catch (Exception e) {
                    log.error("Unable to process trade num=" + i, e);
                }
                askForContinue(keyb);
            }

            Configuration[] sspTradesConfigurations = conf.getChildren("ssp");
            for (int i = 0; i < sspTradesConfigurations.length; i++) {
                Configuration ssp = sspTradesConfigurations[i];
                try {
                    // The trade children of one ssp element together make up a single SSP trade.
                    TradeResult tradeResult = tradeSspEntry(ssp.getChildren("trade"));
                    tradeResults.add(tradeResult);
                } catch (Exception e) {
                    log.error("Unable to process ssp num " + i, e);
                }
                askForContinue(keyb);
            }

            Configuration[] fboTradeConfigurations = conf.getChildren("fbo");
            for (int i = 0; i < fboTradeConfigurations.length; i++) {
                Configuration fboConfig = fboTradeConfigurations[i];
                try {
                    TradeResult tradeResult = tradeFboEntry(fboConfig, fboConfig.getChildren("allocation"));
                    tradeResults.add(tradeResult);
                } catch (Exception e) {
                    log.error("Unable to process fbo num " + i, e);
                }
                askForContinue(keyb);
            }

        } catch (IOException e) {
            log.error("Failed to read user input", e);
        } finally {
            // Closing the reader also closes System.in. disconnect then acts on whatever session
            // tradeTradeEntry's reconnect left behind.
            keyb.close();
            fxApiTestHelper.disconnect();
        }

    }

    /**
     * Parses a subscription from the fbo element and one FboInstruction per allocation. It waits
     * for one quote and fills in the missing side of each leg from the quote's rates. It then
     * books with tradeFbo, acknowledges, and always unsubscribes in the finally block.
     */
    private TradeResult tradeFboEntry(Configuration fboConfig, Configuration[] allocations) throws Exception {
        RateSubscription subscription = fxApiTestHelper.parseRateSubscription(fboConfig);
        FboInstruction[] legs = fxApiTestHelper.parseFboInstructions(allocations, subscription);

        log.info("Parsed SSP trade. Net SPOT: " + subscription);
        for (int i = 0; i < legs.length; i++) {
            log.info("LEG " + i + " ::: " + legs[i]);
        }

        fxApiTestHelper.subscribeRateSubscription(subscription);
        QuoteReceiver listener = new QuoteReceiver(subscription, false);
        try {
            fxApiTestHelper.synchronousReceive(listener);

            Quote quote = listener.getQuote();

            // convert allocated amounts to currency pair in rates
            for (int i = 0; i < legs.length; i++) {
                // When the trading currency is the pair's base currency, right = left × rate: for
                // example, 1,000,000 at a near rate of 1.10 gives 1,100,000. Otherwise left =
                // right ÷ rate, so 1,100,000 at 1.10 gives 1,000,000.
                if (subscription.getCcyPair().getBaseCcy().equals(subscription.getTradingCurrency())) {
                    legs[i].setNearRightAmount(legs[i].getNearLeftAmount() * quote.getNearRate());
                } else {
                    legs[i].setNearLeftAmount(legs[i].getNearRightAmount() / quote.getNearRate());
                }

                // Far amounts follow the same rule, using the far rate.
                if (subscription.getCcyPair().getBaseCcy().equals(subscription.getTradingCurrency())) {
                    legs[i].setFarRightAmount(legs[i].getFarLeftAmount() * quote.getFarRate());
                } else {
                    legs[i].setFarLeftAmount(legs[i].getFarRightAmount() / quote.getFarRate());
                }
            }

            log.info("Received quote " + quote);
            for (int i = 0; i < legs.length; i++) {
                log.info("LEG " + i + " ::: " + legs[i]);
            }

            // The cast requires the received quote to be a PriceQuote; a ClassCastException ends
            // up in run's per-entry catch. The client reference is the current time in
            // milliseconds as text.
            TradeResult result = ((PriceQuote) quote).tradeFbo(Long.toString(System.currentTimeMillis()), legs);
            result.acknowledge();
            return result;
        } finally {
            // Running in finally, the unsubscribe happens even when booking or the amount
            // conversion throws.
            fxApiTestHelper.unsubscribe(subscription);
        }
    }

    /**
     * Any answer other than N continues, including Y or an empty line.
     */
    private void askForContinue(BufferedReader keyb) throws IOException {
        if (noDelay) {
            return;
        }
        display("Enter 'Y' to continue demo or 'N' to exit");
        String line = keyb.readLine();
        // A line of N, in any case, ends the demo by throwing out of run(). The finally block in
        // run() still disconnects. End of input makes readLine return null, and the demo goes on.
        if ("N".equalsIgnoreCase(line)) {
            throw new RuntimeException("DEMO IS INTERRUPTED");
        }
    }

    private void display(Object msg) {
        System.out.println(msg.toString());
        // The flush makes the prompt appear before readLine blocks.
        System.out.flush();
    }

    private void printQuotes(Configuration quotesNode) throws Exception {
        // The custom attribute defaults to false. In that case the subscription is built only from
        // the currencyPair, clientName and product attributes; otherwise the helper parses the
        // whole node.
        boolean useCustomSubscription = quotesNode.getAttributeAsBoolean("custom", false);

        RateSubscription rateSubscription = null;
        if (useCustomSubscription) {
            rateSubscription = fxApiTestHelper.parseRateSubscription(quotesNode);
        } else {
            rateSubscription = RateSubscription.createRateSubscription(quotesNode.getAttribute("currencyPair"),
                    quotesNode.getAttribute("clientName"), Product.valueOf(quotesNode.getAttribute("product")));
        }
        fxApiTestHelper.subscribeRateSubscription(rateSubscription);
        QuoteReceiver listener = new QuoteReceiver(rateSubscription, true);

        Configuration[] limits = quotesNode.getChildren("limits");

        Configuration[] quotes = quotesNode.getChildren("quote");

        // wait for quotes
        int quotesNumbers = quotesNode.getAttributeAsInteger("number", 1);
        for (int i = 0; i < quotesNumbers; i++) {
            try {
                fxApiTestHelper.synchronousReceive(listener);
                Quotes quotesSet = listener.getQuotes();

                printLimits(quotesSet, limits);
                printQuote(rateSubscription, quotesSet, quotes);
            } catch (Exception e) {
                log.error("Unable to process quotes update num=" + i, e);
            }
        }
        // unsubscribe
        fxApiTestHelper.unsubscribe(rateSubscription);
    }

    /**
     * For each quote element, swaps are looked up with a far tenor and far amount; every other
     * product uses the single-tenor lookup. Amounts are read as floats.
     */
    private void printQuote(RateSubscription rateSubscription, Quotes quotesSet, Configuration[] quotes) {
        Product product = rateSubscription.getProduct();

        for (int i = 0; i < quotes.length; i++) {
            try {
                Configuration quoteConfiguration = quotes[i];
                if (product == Product.SWAP) {
                    Quote quote = quotesSet.getSwapQuote(quoteConfiguration.getAttribute("buySell"),
                            quoteConfiguration.getAttribute("tenor"), quoteConfiguration.getAttribute("farTenor"),
                            quoteConfiguration.getAttribute("tradingCurrency"),
                            quoteConfiguration.getAttributeAsFloat("amount"),
                            quoteConfiguration.getAttributeAsFloat("farAmount"));

                    // For swaps, the tick size handed to validateQuote comes from
                    // Utilities.getDecimalValue.
                    fxApiTestHelper.validateQuote(quote, rateSubscription, Utilities
                            .getDecimalValue(quotesSet.getForwardPointsTickSize()));

                    log.info("Quote:" + quote);

                } else {
                    Quote quote = quotesSet.getQuote(quoteConfiguration.getAttribute("buySell"),
                            quoteConfiguration.getAttribute("tenor"),
                            quoteConfiguration.getAttribute("tradingCurrency"),
                            quoteConfiguration.getAttributeAsFloat("amount"));

                    // Here the tick size is turned into a step directly as 10 to the power of
                    // minus tickSize, so a value of 4 gives 0.0001.
                    fxApiTestHelper.validateQuote(quote, rateSubscription, Math.pow(10, -quotesSet
                            .getForwardPointsTickSize()));

                    log.info("Quote:" + quote);
                }
            } catch (Exception e) {
                log.error("Unable to process quote num=" + i, e);
            }
        }
    }

    /**
     * Each limits element names a side, a trading currency and a comma-separated tenors list such
     * as "SPOT,1W". Only ConfigurationException is caught here; other exceptions reach
     * printQuotes' per-update catch.
     */
    private void printLimits(Quotes quotesSet, Configuration[] limits) {
        for (int i = 0; i < limits.length; i++) {
            try {
                Configuration limitNode = limits[i];

                String buySell = limitNode.getAttribute("buySell");
                String tradingCcy = limitNode.getAttribute("tradingCurrency");
                String[] tenors = Utilities.parseToStringArray(limitNode.getAttribute("tenors"), ",");
                log.info("Limits for buySell=" + buySell + ", tradingCurrency=" + tradingCcy + ", Limits:["
                        + printTenors(quotesSet, buySell, tradingCcy, tenors) + "]");
            } catch (ConfigurationException e) {
                log.error("Unable to process limits num=" + i, e);
            }
        }
    }

    /**
     * Builds "tenor:max, " for each tenor and keeps the trailing separator, so SPOT and 1W give
     * "SPOT:a, 1W:b, ". An empty array gives "".
     */
    private String printTenors(Quotes quotesSet, String buySell, String tradingCcy, String[] tenors) {
        StringBuffer limitInfo = new StringBuffer();
        for (int j = 0; j < tenors.length; j++) {
            String tenor = tenors[j];
            limitInfo.append(tenor + ":" + quotesSet.getMaxTradable(buySell, tenor, tradingCcy) + ", ");
        }
        return limitInfo.toString();
    }

    /**
     * Books one trade from a fresh quote, disconnects, pauses, reconnects and books a second trade
     * on EURUSD from the same trade element. It writes both results to the result file and returns
     * the first one.
     */
    public TradeResult tradeTradeEntry(Configuration tradeConf, Configuration conf) throws Exception {
        RateSubscription rateSubscription = fxApiTestHelper.parseRateSubscription(tradeConf);
        fxApiTestHelper.subscribeRateSubscription(rateSubscription);
        QuoteReceiver listener = new QuoteReceiver(rateSubscription, false);
        fxApiTestHelper.synchronousReceive(listener);

        Quote quote = null;
        if (rateSubscription.isClientQuote()) {
            // Every side other than BUY, BUY_AND_SELL included, maps to "S". For client quotes the
            // listener's quote set is asked for the quote at the subscription's client rate rather
            // than the default quote.
            String buysell = rateSubscription.getBuySell() == BuySell.BUY ? "B" : "S";
            quote = listener.getQuotes().getClientQuote(buysell, rateSubscription.getTenor().getMnemonic(),
                    rateSubscription.getTradingCurrency().toString(), rateSubscription.getAmount(),
                    rateSubscription.getClientRate());
        } else {
            quote = listener.getQuote();
        }

        fxApiTestHelper.validateQuote(quote, rateSubscription, Utilities.getDecimalValue(listener.getQuotes().getForwardPointsTickSize())); // actual
                                                                                                                                                                                    // validation

        String clientRef = Long.toString(System.currentTimeMillis());
        // The same timestamp reference goes to both the subscription and the trade call.
        rateSubscription.setClientRef(clientRef);

        TradeResult tradeResult = null;

        String oboTag = fxApiTestHelper.parseOnBehalfOf(tradeConf);
        // An empty on-behalf-of tag books directly; any other value books on behalf of that tag.
        if ("".equals(oboTag)) {
            tradeResult = quote.trade(clientRef);
        } else {
            tradeResult = quote.tradeOnBehalf(clientRef, oboTag);
        }

        // Only status 1 is acknowledged. validateTradeResult and writeTrade still run for a failed
        // status, and the result is still returned.
        if (tradeResult.getStatus() == 1) {
            tradeResult.acknowledge();
        }

        fxApiTestHelper.validateTradeResult(quote, tradeResult, rateSubscription.getProduct(), rateSubscription.getCcyPair());
        writeTrade(tradeConf, tradeResult);
        log.info("Disconnecting");
        // The disconnect and pause test that the API works again after a reconnect.
        fxApiTestHelper.disconnect();
        log.info("Disconnected");
        log.info("Paused");
        try {
            // The pause is read from the fxapidemodelay system property in milliseconds,
            // defaulting to 10000. A non-numeric value throws NumberFormatException, which is
            // logged, and the pause is skipped.
            Thread.sleep(Long.parseLong(System.getProperty("fxapidemodelay", "10000")));
        } catch (Exception e) {
            log.error("Exception while paused:\n" + e.toString());
        }
        log.info("Connecting");
        try {
            // A failed reconnect is only logged. If the subscribe below then throws, this method
            // exits without returning, and the first trade's result is not collected by run.
            fxApiTestHelper.connect(conf);
        } catch (Exception e) {
            log.error("Can't reconnect!!!");
        }
        log.info("Connected");
        // retrade with new subscriptions
        RateSubscription eurUsdSubscription = fxApiTestHelper.parseRateSubscription(tradeConf);
        eurUsdSubscription.setCcyPair(CcyPair.createCcyPair("EURUSD"));// set EURUSD
        fxApiTestHelper.subscribeRateSubscription(eurUsdSubscription);
        QuoteReceiver newListener = new QuoteReceiver(eurUsdSubscription, false);
        try {
            fxApiTestHelper.synchronousReceive(newListener);

            Quote newClientQuote = null;
            // The quote is picked the same way as for the first trade: by client rate when the
            // subscription is a client quote.
            if (eurUsdSubscription.isClientQuote()) {
                String bs = eurUsdSubscription.getBuySell() == BuySell.BUY ? "B" : "S";
                newClientQuote = newListener.getQuotes().getClientQuote(bs, eurUsdSubscription.getTenor().getMnemonic(),
                        eurUsdSubscription.getTradingCurrency().toString(), eurUsdSubscription.getAmount(), eurUsdSubscription.getClientRate());
            } else {
                newClientQuote = newListener.getQuote();
            }
            fxApiTestHelper.validateQuote(newClientQuote, eurUsdSubscription, Utilities.getDecimalValue(newListener.getQuotes().getForwardPointsTickSize())); // actual
                                                                                                                                                                  // validation

            String newClientRef = Long.toString(System.currentTimeMillis());
            eurUsdSubscription.setClientRef(newClientRef);
            TradeResult newTradeResult = null;
            String newOboTag = fxApiTestHelper.parseOnBehalfOf(tradeConf);
            if ("".equals(oboTag)) {
                newTradeResult = newClientQuote.trade(newClientRef);
            } else {
                newTradeResult = newClientQuote.tradeOnBehalf(newClientRef, newOboTag);
            }

            if (newTradeResult.getStatus() == 1) {
                newTradeResult.acknowledge();
            }

            // The pause keeps the EURUSD subscription alive so an operator can watch the log for
            // quotes on other pairs.
            log.info("Paused");
            log.info("CHECK THAT ONLY EURUSD Quotes receiving!");
            try {
                Thread.sleep(Long.parseLong(System.getProperty("fxapidemodelay", "10000")));
            } catch (Exception e) {
                log.error("Exception while paused:\n" + e.toString());
            }
            // Unsubscribing comes before validation, so a validation failure does not leave the
            // subscription open.
            fxApiTestHelper.unsubscribeRateSubscription(eurUsdSubscription);

            fxApiTestHelper.validateTradeResult(newClientQuote, newTradeResult, eurUsdSubscription.getProduct(), eurUsdSubscription.getCcyPair());

            writeTrade(tradeConf, newTradeResult);
            // The first trade's result is returned and collected into tradeResults. The post-reconnect
            // result, newTradeResult, is only written to the result file.
            return tradeResult;
        } finally {
            // The finally block unsubscribes even when receiving, quoting or booking throws.
            fxApiTestHelper.unsubscribeRateSubscription(eurUsdSubscription);
        }
    }

    /**
     * Books a spot-swap-spot trade from a group of trade elements. The net spot amount picks the
     * side and the size, and the legs come from the same elements. The method subscribes a custom
     * SSP quote through the registry's RateSubscriber, waits for it, books through TradeBooker,
     * and always unsubscribes.
     */
    public TradeResult tradeSspEntry(Configuration[] sspTradeConfigurations) throws Exception {
        double netSpot = fxApiTestHelper.parseNetSpot(sspTradeConfigurations);
        // A positive net spot buys; zero or a negative value sells. For example, -500000 sells
        // 500000, because Math.abs is used for the amount below.
        String buySell = netSpot > 0 ? BuySell.BUY.getName() : BuySell.SELL.getName();
        SspLeg[] legs = fxApiTestHelper.parseSspLegs(sspTradeConfigurations);
        log.info("Parsed SSP trade. Net SPOT: " + netSpot);
        for (int i = 0; i < legs.length; i++) {
            log.info("LEG " + i + " ::: " + legs[i]);
        }

        // subscribe
        RateSubscriberImpl subscriber = (RateSubscriberImpl) Registry.getInstance().lookup("RateSubscriber");
        UserAuthenticator userAuthenticator = (UserAuthenticator) Registry.getInstance()
                .lookup("UserAuthenticator");
        // Currency pair and trading currency come from the first element only, so an empty group
        // throws ArrayIndexOutOfBoundsException.
        String sspQuoteId = subscriber.subscribeCustomSsp(sspTradeConfigurations[0].getAttribute("currencyPair"),
                userAuthenticator.getClientId(), buySell, sspTradeConfigurations[0]
                        .getAttribute("tradingCurrency"), Math.abs(netSpot), legs);

        RateSubscription subscription = RateSubscription.createCustomSpotRateSubscription(
                sspTradeConfigurations[0].getAttribute("currencyPair"), buySell, sspTradeConfigurations[0]
                        .getAttribute("tradingCurrency"), Tenor.SPOT.getMnemonic(), Math.abs(netSpot),
                userAuthenticator.getClientId());

        // Setting the id makes both the listener and the unsubscribe in finally use the quote id
        // returned by subscribeCustomSsp.
        subscription.setId(sspQuoteId);
        QuoteReceiver listener = new QuoteReceiver(subscription, false);
        try {
            fxApiTestHelper.synchronousReceive(listener);
            // The cast requires that this subscription delivers SspQuotes. The legs are booked in
            // the order getOrderedFilledSspLegs returns them, together with the net spot quote.
            SspQuotes sspQuotes = (SspQuotes) listener.getQuotes();
            SspLeg[] filledLegs = sspQuotes.getOrderedFilledSspLegs();
            for (int i = 0; i < filledLegs.length; i++) {
                log.info("LEG " + i + " ::: " + filledLegs[i]);
            }

            TradeBooker tradeBooker = (TradeBooker) Registry.getInstance().lookup("TradeBooker");
            // The client reference is the current time in milliseconds, and the trade is booked
            // for the authenticated client id.
            TradeResult result = tradeBooker.bookSspTrade(System.currentTimeMillis() + "", userAuthenticator
                    .getClientId(), (PriceQuote) sspQuotes.getNetSpotQuote(), filledLegs);
            System.out.println("SSP Trade Result " + result);
            result.acknowledge();
            return result;
        } finally {
            fxApiTestHelper.unsubscribe(subscription);
        }
    }

    /**
     * Checks a quote against its subscription field by field through assertString. The side is
     * skipped when the subscription is BUY_AND_SELL. Date tenors also compare the quote's dates
     * against the tenor mnemonic, and swaps add far-leg checks.
     */
    private void validateQuote(Quote quote, RateSubscription subscription) {
        if (subscription.getBuySell() != BuySell.BUY_AND_SELL) {
            fxApiTestHelper.assertString("buySell", quote.getBuySell(), subscription.getBuySell().getName(), quote);
        }
        fxApiTestHelper.assertString("nearTenor", quote.getNearTenor(), subscription.getTenor().getMnemonic(), quote);
        if (subscription.getTenor().isDate()) {
            fxApiTestHelper.assertString("nearDate", quote.getNearDate(), subscription.getTenor().getMnemonic(), quote);
        }

        if (subscription.getProduct() == Product.SWAP) {
            fxApiTestHelper.assertString("farTenor", quote.getFarTenor(), subscription.getFarTenor().getMnemonic(),
                    quote);
            if (subscription.getFarTenor().isDate()) {
                fxApiTestHelper.assertString("nearDate", quote.getFarDate(), subscription.getFarTenor().getMnemonic(), quote);
            }
        }

    }

    /**
     * Only stores the path; the helper and the connection are set up later, in run().
     */
    public FxApiDemoConnReconn(String resource) {
        this.resource = resource;
    }

    /**
     * Returns the collected results in processing order: trades, then SSP, then FBO. Entries that
     * threw are missing, but trades with a failed status are included.
     */
    public TradeResult[] getTradeResults() {
        return (TradeResult[]) tradeResults.toArray(new TradeResult[0]);
    }
}
