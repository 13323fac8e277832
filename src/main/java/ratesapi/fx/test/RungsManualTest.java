/*
 * Runs a live check of price rungs and trading: it starts 30 daemon trader threads, connects with
 * fixed settings, subscribes to eight spot pairs, waits ten minutes and then disconnects. Each
 * quote set that arrives in onQuotes prints its sell and buy rungs. It then checks one random
 * amount against a rate interpolated linearly between the rungs around it and rounded to the
 * pair's spot rounding, logging details on any mismatch. Roughly every 30 seconds a tradable quote
 * set goes to the first ten traders. Each trader queues quote sets and trades 1000 units of the
 * base currency with a reference unique per millisecond, guarded by referenceLock.
 */
package ratesapi.fx.test;

import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.liquidity.SpotLiquidity;
import com.db.tradingplus.common.domain.MarketSide;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;
import ratesapi.fx.FxApiListener;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;
import ratesapi.fx.common.PriceQuote;
import ratesapi.fx.common.PriceQuotes;

public class RungsManualTest implements FxApiListener {

    private FxApi fxApi;
    private Object lock = new Object();
    /**
     * Only onQuotes sets and clears this flag. It stays true until some quote set is tradable on
     * both sides, so a round that is due is not lost when the current quotes are not tradable.
     */
    private boolean trade = false;
    /**
     * Starts at construction time, so the first trade round can come no sooner than 30 seconds
     * after start-up.
     */
    private long lastTradeTimestamp = System.currentTimeMillis();
    /**
     * Prints at least four and at most eight fraction digits: 1.2 prints as 1.2000, and 1.23456789
     * prints in full.
     */
    private NumberFormat rateFormat = new DecimalFormat("0.0000####");
    private NumberFormat amountFormat = new DecimalFormat("0.##");
    private Logger log = Logger.getLogger(RungsManualTest.class);
    /**
     * Guards lastReferenceTimestamp, sequence and the executingTrades counter, which all trader
     * threads share.
     */
    private Object referenceLock = new Object();
    private long lastReferenceTimestamp = 0;
    /**
     * Counts trades started within the same millisecond. It resets to 1 when the millisecond
     * changes.
     */
    private long sequence = 0;
    private int executingTrades = 0;
    /**
     * Thirty threads are started, but onQuotes only feeds the first ten, so the rest stay blocked
     * waiting for quotes.
     */
    private Trader[] traders = new Trader[30];

    public static void main(String[] args) throws Exception {
        // The logging configuration path is relative to the working directory.
        PropertyConfigurator.configure(new File("config/log4j.properties").toURL());
        RungsManualTest r = new RungsManualTest();
        r.run();
    }

    private void run() throws Exception {
        for (int i = 0; i < traders.length; i++) {
            // Traders start before the connection is made, so they are already waiting when quotes
            // arrive. As daemon threads they do not keep the JVM alive once run returns.
            Thread t = new Thread(traders[i] = new Trader(), "Trading thread " + (i + 1));
            t.setDaemon(true);
            t.start();
        }
        fxApi = FxApi.getInstance();
        fxApi.setProperty("fxapi.mock", "false");
        // The user comes from the JVM system property "username", with a fixed default.
        fxApi.setProperty("user.name", System.getProperty("username", "B2B.TESTUSER"));
        fxApi.setProperty("server.id", "exampleserver");
        fxApi.setProperty("realm.url", "nsp://realm-host.example:10381");
        fxApi.setProperty("keystore.alias", "test");
        fxApi.setProperty("keystore.password", "KEYSTORE_PASSWORD");
        fxApi.setProperty("keystore.url", "dev.exampleserver.server.jks");
        // A return of 0 is taken as connected. Anything else prints a message and returns without
        // disconnecting.
        if (fxApi.connect(this) == 0) {
            subscribe();
        } else {
            System.err.println("Not connected");
            return;
        }
        // Holds the main thread for 600000 ms, which is ten minutes, while the listener callbacks
        // and trader threads do the work.
        Thread.sleep(600000);
        System.err.println("Shutting down..");
        fxApi.disconnect();
    }

    private void subscribe() throws FxApiException {
        // Each pair is subscribed with an empty second argument. The same calls are repeated after
        // a reconnect.
        fxApi.subscribeSpot("EURUSD", "");
        fxApi.subscribeSpot("USDJPY", "");
        fxApi.subscribeSpot("GBPUSD", "");
        fxApi.subscribeSpot("USDCHF", "");
        fxApi.subscribeSpot("EURJPY", "");
        fxApi.subscribeSpot("EURSEK", "");
        fxApi.subscribeSpot("NZDUSD", "");
        fxApi.subscribeSpot("USDCAD", "");
    }

    public void onConnectionChanged(int status) {
        try {
            // status 1 means the connection was lost
            if (status == 1) {
                System.err.println("DISCONNECTED " + Thread.currentThread().getName() + " " + Thread.currentThread().isInterrupted());
                // Retries every 30 seconds until connect returns 0, blocking the thread that
                // delivered the status change. Subscriptions are only renewed after a successful
                // reconnect.
                while (fxApi.connect(this) != 0) {
                    Thread.sleep(30000);
                }
                subscribe();
            } else {
                System.err.println("CONNECTION STATUS: " + status);
            }
            // Thread.interrupted also clears the flag, so an interrupt seen here does not carry
            // over into later work on the same thread.
            if (Thread.interrupted()) System.err.println("!!!!!!!!!!!!!");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void onDebug(String msg) {
        // Debug text is discarded; the interrupt flag is only checked and cleared.
        if (Thread.interrupted()) System.err.println("!!!!!!!!!!!!!");
    }

    public void onError(String msg) {
        System.err.println("ERROR: " + msg);
        if (Thread.interrupted()) System.err.println("!!!!!!!!!!!!!");
    }

    public void onInfo(String msg) {
        if (Thread.interrupted()) System.err.println("!!!!!!!!!!!!!");
    }

    public void onQuotesTest(Quotes quotes) {
        doLadderPointsTests(quotes);
    }

    /**
     * AUDNZD must fail to return rungs. For NZDUSD the first rung must be for amount 0 and the
     * last rung must equal the maximum tradable amount. Other pairs are not checked.
     */
    private void doLadderPointsTests(Quotes quotes) {
        if (quotes.getCurrencyPair().equals("AUDNZD")) {
            try {
                @SuppressWarnings("unused")
                Quote[] points = quotes.getPriceRungs("B", "SPOT", "AUD");
                // The RuntimeException from assertTrue is not an FxApiException, so it escapes
                // this catch. The expected path is getPriceRungs throwing, with its stack trace
                // printed.
                assertTrue(false, "Exception must have been thrown since AUDNZD is not a major pair");
            } catch (FxApiException e) {
                e.printStackTrace();
            }
        } else if (quotes.getCurrencyPair().equals("NZDUSD")) {
            try {
                Quote[] points = quotes.getPriceRungs("B", "SPOT", "NZD");
                assertTrue(points[0].getNearAmount() == 0, "");
                Quote lastQuote = points[points.length - 1];
                double max = quotes.getMaxTradable("B", "SPOT", "NZD");
                // Compares the doubles exactly, with no tolerance.
                assertTrue(lastQuote.getNearAmount() == max, "");
            } catch (FxApiException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }

        }
    }

    private void assertTrue(boolean condition, String msg) {
        if (!condition) throw new RuntimeException("Assertion failed: " + msg);
    }

    public void onQuotes(Quotes quotes) {
        try {
            // The timestamp is updated when a round is armed, not when trades run. If quotes
            // arrive at 31 s but are not tradable, the flag stays set and the next tradable set
            // triggers the round.
            if (System.currentTimeMillis() - lastTradeTimestamp > 30000) {
                lastTradeTimestamp = System.currentTimeMillis();
                trade = true;
            }
            processLadderPoints(quotes);
            // The first three letters are the base currency, so EURUSD gives EUR.
            String baseCcy = quotes.getCurrencyPair().substring(0, 3);
            double maxBuyAmount = quotes.getMaxTradable("B", "SPOT", baseCcy);
            double maxSellAmount = quotes.getMaxTradable("S", "SPOT", baseCcy);
            // Quotes at half the maximum on each side serve only as a tradability check before
            // trades are sent.
            Quote buyQuote = quotes.getQuote("B", "SPOT", baseCcy, maxBuyAmount / 2);
            Quote sellQuote = quotes.getQuote("S", "SPOT", baseCcy, maxSellAmount / 2);
            if (trade && buyQuote.isTradable() && sellQuote.isTradable()) {
                try {
                    // Pauses the callback thread for one second before handing out the quotes.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    log.error("", e);
                }

                for (int i = 0; i < 10; i++) {
                    // All ten traders receive the same Quotes object, and each trades from it on
                    // its own thread.
                    traders[i].trade(quotes);
                }
                trade = false;
            }
        } catch (FxApiException e) {
            e.printStackTrace();
        }
    }

    private void processLadderPoints(Quotes quotes) throws FxApiException {
        String baseCcy = quotes.getCurrencyPair().substring(0, 3);

        Quote[] sellPoints = quotes.getPriceRungs("S", "SPOT", baseCcy);
        Quote[] buyPoints = quotes.getPriceRungs("B", "SPOT", baseCcy);
        // Prints one line: pair, rounding, sell rungs as rate (amount in millions), a slash, then
        // buy rungs.
        System.out.print(quotes.getCurrencyPair() + " " + quotes.getSpotPriceRounding() + ": ");
        for (int i = 0; i < sellPoints.length; i++) {
            System.out.print(rateFormat.format(sellPoints[i].getNearRate()) + " (" + (sellPoints[i].getNearAmount() / 1000000d) + ") ");
        }
        System.out.print("/ ");
        for (int i = 0; i < buyPoints.length; i++) {
            System.out.print(rateFormat.format(buyPoints[i].getNearRate()) + " (" + (buyPoints[i].getNearAmount() / 1000000d) + ") ");
        }
        System.out.println();

        String direction = Math.random() < 0.5 ? "B" : "S";

        // Flooring gives a whole amount from 0 up to just below the maximum for the chosen side.
        double amount = Math.floor(Math.random() * quotes.getMaxTradable(direction, "SPOT", baseCcy));
        Quote quote = quotes.getQuote(direction, "SPOT", baseCcy, amount);
        Quote[] points = direction.equals("B") ? buyPoints : sellPoints;

        if (((PriceQuote) quote).getPrice().getSpotLiquidity().getLiquidityUsed(
                direction.equals("B") ? MarketSide.ASK : MarketSide.BID) > 2000) {
            System.out.println();
        }
        // check the quoted rate against linear interpolation between the surrounding rungs
        for (int i = 0; i < points.length; i++) {
            // The first rung above the amount ends the segment to interpolate. If the amount is
            // not below any rung, nothing is checked.
            if (amount < points[i].getNearAmount()) {
                Quote p1 = points[i - 1];
                Quote p2 = points[i];
                // With p1 (1,000,000, 1.1000), p2 (3,000,000, 1.1004) and amount 2,000,000, the
                // result is 1.1000 + 1,000,000 × 0.0004 / 2,000,000 = 1.1002.
                double predictedRate = p1.getNearRate() + (amount - p1.getNearAmount()) * (p2.getNearRate() - p1.getNearRate()) / (p2.getNearAmount() - p1.getNearAmount());
                // apply correct price rounding
                double rounding = quotes.getSpotPriceRounding();
                double roundedRate;
                // Buys round up and sells round down to a multiple of rounding. The 1e-9 nudge
                // keeps a rate already on the grid from moving a step through float error. With
                // rounding 0.00005, 1.10021 / 0.00005 = 22004.2, so a buy gives 1.10025 and a sell
                // gives 1.1002.
                if (direction.equals("B")) roundedRate = Math.ceil(predictedRate / rounding - 0.000000001) * rounding;
                else roundedRate = Math.floor(predictedRate / rounding + 0.000000001) * rounding;
                // A difference above 1e-9 counts as a mismatch.
                if (Math.abs(roundedRate - quote.getNearRate()) > 0.000000001) {
                    log.info(quotes.getCurrencyPair() + " " + direction + " " + amountFormat.format(amount) + " " + rateFormat.format(quote.getNearRate()) + " " + rateFormat.format(roundedRate) + " " + rateFormat.format(predictedRate) + " "
                            + rateFormat.format(rounding));
                    SpotLiquidity liq = ((PriceQuote) quote).getPrice().getSpotLiquidity();
                    MarketSide ms = direction.equals("B") ? MarketSide.ASK : MarketSide.BID;
                    // A mismatch in the first segment while the quote used liquidity on its side
                    // (ASK for buys, BID for sells) is logged with one tag line. Any other
                    // mismatch gets the full dump below.
                    if (i == 1 && liq.getLiquidityUsed(ms) > 0.01) {
                        log.info("Problem identified: Incorrect rounding for first rung with none-zero liquidity usage");
                    } else {
                        log.info(quotes.getCurrencyPair() + " " + direction + " " + amountFormat.format(amount) + " " + rateFormat.format(quote.getNearRate()) + " " + rateFormat.format(roundedRate) + " " + rateFormat.format(predictedRate) + " "
                                + rateFormat.format(rounding));

                        log.info("Q1: " + amountFormat.format(p1.getNearAmount() / 1000000d) + " " + rateFormat.format(p1.getNearRate()));
                        log.info("Q2: " + amountFormat.format(p2.getNearAmount() / 1000000d) + " " + rateFormat.format(p2.getNearRate()));

                        String s = "";
                        for (int ii = 0; ii < sellPoints.length; ii++) {
                            s += rateFormat.format(sellPoints[ii].getNearRate()) + " (" + (sellPoints[ii].getNearAmount() / 1000000d) + ") ";
                        }
                        s += " / ";
                        for (int ii = 0; ii < buyPoints.length; ii++) {
                            s += rateFormat.format(buyPoints[ii].getNearRate()) + " (" + (buyPoints[ii].getNearAmount() / 1000000d) + ") ";
                        }
                        log.info(s);
                        double sampleAmount = p1.getNearAmount();
                        // Samples quotes every 100,000 units from p1's amount up to, but not
                        // including, p2's amount, to show how the rate moves across the segment.
                        while (sampleAmount < p2.getNearAmount()) {
                            Quote sampleQuote = quotes.getQuote(direction, "SPOT", baseCcy, sampleAmount);
                            log.info(amountFormat.format(sampleQuote.getNearAmount() / 1000000d) + " " + rateFormat.format(sampleQuote.getNearRate()));
                            sampleAmount += 100000;
                        }
                        log.info("---");
                    }
                }
                // Only one segment is checked per quote set.
                break;
            }
        }
        String baseCcyB = quotes.getCurrencyPair().substring(0, 3);
        double maxBuyAmount = quotes.getMaxTradable("B", "SPOT", baseCcyB);
        double maxSellAmount = quotes.getMaxTradable("S", "SPOT", baseCcyB);

        Quote buyQuote = quotes.getQuote("B", "SPOT", baseCcyB, maxBuyAmount / 2);
        Quote sellQuote = quotes.getQuote("S", "SPOT", baseCcyB, maxSellAmount / 2);
    }

    private void searchRungs(Map sortedRungs, Quotes quotes, String direction) throws FxApiException {
        String baseCcy = quotes.getCurrencyPair().substring(0, 3);
        double maxAmount = quotes.getMaxTradable(direction, "SPOT", baseCcy);
        double prevRate = quotes.getQuote(direction, "SPOT", baseCcy, 0).getNearRate();
        sortedRungs.put(new Double((direction == "B" ? +1 : -1) * 1.0), rateFormat.format(prevRate));
        for (double targetAmount = 0; targetAmount < maxAmount; targetAmount += 1000000) {
            Quote q = quotes.getQuote(direction, "SPOT", baseCcy, targetAmount);
            if (Math.abs(prevRate - q.getNearRate()) > 0.00000001) {
                prevRate = q.getNearRate();
                sortedRungs.put(new Double((direction == "B" ? +1 : -1) * (targetAmount / 1000000d - 1)), rateFormat.format(prevRate));
            }
        }
    }

    private Price fetchPrice(Quotes cut) {
        try {
            Field[] fields = PriceQuotes.class.getDeclaredFields();
            Field f = null;
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].getName().endsWith("price")) {
                    f = fields[i];
                    break;
                }
            }
            f.setAccessible(true);
            return (Price) f.get(cut);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void onSubscriptionEnded(String msg) {
        System.err.println("SUB ENDED: " + msg);
        if (Thread.interrupted()) System.err.println("!!!!!!!!!!!!!");
    }

    /**
     * Warnings are ignored.
     */
    public void onWarning(String msg) {
    }

    private class Shooter implements Runnable {

        public void run() {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Each trader is a one-slot worker queue. trade() appends under the trader's own monitor and
     * wakes it, and run drains and trades batches in arrival order.
     */
    private class Trader implements Runnable {
        private List quotesList = new ArrayList();

        public synchronized void trade(Quotes quotes) {
            quotesList.add(quotes);
            notify();
        }

        public void run() {
            try {
                // The loop ends only when the wait is interrupted.
                while (true) {
                    Quotes[] quotes = getQuotes();
                    for (int i = 0; i < quotes.length; i++) {
                        executeTrade(quotes[i], i, quotes.length);
                    }
                }
            } catch (InterruptedException e) {
                log.info("Trader thread terminated", e);
            }
        }

        private synchronized Quotes[] getQuotes() throws InterruptedException {
            // The while loop re-checks after each wakeup, so a wakeup with an empty list waits
            // again.
            while (quotesList.isEmpty()) {
                wait();
            }
            Quotes[] res = new Quotes[quotesList.size()];
            quotesList.toArray(res);
            // The whole backlog is taken at once. index and length are passed on so the log shows
            // each trade's place in its batch.
            quotesList.clear();
            return res;
        }

        private void executeTrade(Quotes quotes, int index, int totalQuotes) {
            try {
                String direction = Math.random() < 0.5 ? "S" : "B";
                String tenor = Math.random() < 0.8 ? "SPOT" : Math.random() < 0.5 ? "1M" : "T";
                double amount = 1000;
                Quote quote = quotes.getQuote(direction, "SPOT", quotes.getCurrencyPair().substring(0, 3), amount);
                long now = System.currentTimeMillis();
                String ref;
                synchronized (referenceLock) {
                    // Trades in the same millisecond on any thread get 1, 2, 3 and so on, so two
                    // trades at the same millis end in -1 and -2.
                    if (now == lastReferenceTimestamp) sequence++;
                    else {
                        lastReferenceTimestamp = now;
                        sequence = 1;
                    }
                    ref = "TEST-" + quotes.getCurrencyPair() + "-" + now + "-" + sequence;
                    executingTrades++;
                }
                TradeResult result;
                try {
                    result = quote.trade(ref);
                } finally {
                    synchronized (referenceLock) {
                        executingTrades--;
                    }
                }
                long tradeRequested = ((PriceQuote) quote).getPrice().getClientTradeRequestedTimestamp();
                long priceReceived = ((PriceQuote) quote).getPrice().getClientPriceReceivedTimestamp();
                // Reports trades in flight, the position in the batch, the total time of the trade
                // call, and two gaps from the price's client timestamps.
                String statsInfo = "(" + executingTrades + ", " + index + ", " + totalQuotes + ") " +
                        (System.currentTimeMillis() - now) + "ms " + (tradeRequested - now) + "ms " + (priceReceived - tradeRequested) + "ms";
                // status 1 means the trade was accepted
                if (result.getStatus() == 1)
                    System.out.println(ref + ": " + direction + " " + amount + " " + quotes.getCurrencyPair().substring(0, 3) + " -- ACCEPTED " + statsInfo);
                else
                    System.err.println(ref + ": " + direction + " " + amount + " " + quotes.getCurrencyPair().substring(0, 3) + " -- " + result.getErrorCode() + " / " + result.getErrorMessage() + " " + statsInfo);
            } catch (Exception e) {
                // Any failure, including a cast failure on the quote, is printed, and the thread
                // goes on to the next quote set.
                e.printStackTrace();
            }
        }
    }
}
