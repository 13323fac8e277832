/*
 * Connects to the rates service with credentials taken from the command line and subscribes to
 * spot prices for a fixed set of currency pairs. For each EURUSD update it logs the receipt time,
 * the API's one-euro sell and buy spot rates, and the bid, ask and id of the current rate
 * components held in the registry. Each line goes both to log.txt and to standard output. The file
 * stream is opened before connecting, and a shutdown hook disconnects and closes it when the
 * process exits.
 */
package ratesapi.fx.test;

import com.db.abfx.cash.common.domain.RateComponents;
import com.db.abfx.cash.common.service.quote.RateComponentsRepository;
import com.db.reflex.messages.rates.ReflexSpotPrice;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.system.Registry;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.PropertyConfigurator;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;
import ratesapi.fx.FxApiListener;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;

public class TestRatesDelay implements FxApiListener {
    private FxApi fxApi;
    private DateFormat dateFormat;
    private FileOutputStream fos;

    public static void main(String[] args) throws Exception {
        PropertyConfigurator.configure(FxApi.class.getResource("/fx-api-sample-log4j.properties"));
        // Exactly five arguments are required, in the order shown in the usage text.
        if (args.length != 5) {
            System.err
                    .print("Usage: TestRatesDelay userId realm keystoreAlias keystorePassword keystoreUrl");
            return;
        }
        new TestRatesDelay().run(args[0], args[1], args[2], args[3], args[4]);
    }

    private void run(String userId, String realm, String keystoreAlias,
            String keystorePassword, String keystoreUrl) throws Exception {

        fos = new FileOutputStream("log.txt");
        // This pattern puts the day before the month, and the London zone makes timestamps UK
        // local time regardless of the host's zone.
        dateFormat = new SimpleDateFormat("yyyy-dd-MM HH:mm:ss,SSS", Locale.UK);
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        System.out.println(dateFormat.format(new Date()));

        fxApi = FxApi.getInstance();
        // Turning mock mode off makes the API connect for real using the properties set below.
        fxApi.setProperty("fxapi.mock", "false");
        fxApi.setProperty("user.name", userId);
        fxApi.setProperty("server.id", "dbag");
        fxApi.setProperty("realm.url", realm);
        fxApi.setProperty("keystore.alias", keystoreAlias);
        fxApi.setProperty("keystore.password", keystorePassword);
        fxApi.setProperty("keystore.url", keystoreUrl);

        // Any non-zero return means failure; the file is closed here because the shutdown hook
        // that would close it is not registered yet.
        if (fxApi.connect(this) != 0) {
            System.err.println("Not connected");
            fos.close();
            return;
        }

        // On process exit the hook disconnects and closes the log file; close errors are swallowed
        // since nothing can act on them during shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                fxApi.disconnect();
                try {
                    fos.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }));

        System.err.println("Subscribing...");

        // Add subscriptions as required here.
        fxApi.subscribeSpot("EURUSD", "");
        fxApi.subscribeSpot("EURGBP", "");
        fxApi.subscribeSpot("EURJPY", "");
        fxApi.subscribeSpot("EURCHF", "");
        fxApi.subscribeSpot("EURAUD", "");
        fxApi.subscribeSpot("EURCAD", "");
        fxApi.subscribeSpot("EURSEK", "");

        fxApi.subscribeSpot("USDJPY", "");
        fxApi.subscribeSpot("USDCHF", "");
        fxApi.subscribeSpot("USDSEK", "");
        fxApi.subscribeSpot("USDCAD", "");

        fxApi.subscribeSpot("GBPUSD", "");
        fxApi.subscribeSpot("GBPCAD", "");
        fxApi.subscribeSpot("GBPCHF", "");
        fxApi.subscribeSpot("GBPJPY", "");
        fxApi.subscribeSpot("GBPSEK", "");

        fxApi.subscribeSpot("AUDUSD", "");
        fxApi.subscribeSpot("AUDCAD", "");
        fxApi.subscribeSpot("AUDCHF", "");
        fxApi.subscribeSpot("AUDJPY", "");
    }

    public void onConnectionChanged(int status) {
        if (status == 1) {
            // Status 1 is reported as a disconnect, along with the callback thread's name and
            // interrupt flag.
            System.err.println("DISCONNECTED " + Thread.currentThread().getName() + " "
                    + Thread.currentThread().isInterrupted());
        } else {
            System.err.println("CONNECTION STATUS: " + status);
        }
    }

    public void onSubscriptionEnded(String currencyPair) {
        System.err.println("SUB ENDED: " + currencyPair);
    }

    public void onQuotes(Quotes quotes) {
        // Only EURUSD is logged, even though many pairs are subscribed.
        if (!quotes.getCurrencyPair().equals("EURUSD")) {
            return;
        }
        try {
            Date now = new Date();
            // Quotes for 1 EUR on each side provide the spot rates shown as sell/buy.
            Quote buyQuote = quotes.getQuote("B", "SPOT", "EUR", 1.0);
            Quote sellQuote = quotes.getQuote("S", "SPOT", "EUR", 1.0);

            Registry registry = Registry.getInstance();
            // The repository is found by name in the registry and cast; its current EURUSD
            // components supply the comparison bid and ask.
            RateComponentsRepository rcr = (RateComponentsRepository) registry
                    .lookup("RateComponentsRepository");
            RateComponents rcs = rcr.getCurrentRateComponents(CcyPair.createCcyPair("EURUSD"));
            ReflexSpotPrice price = rcs.getBaseSpotRate().getReflexSpotPrice();
            try {
                // Example line: the time, then "sell/buy", then the bid/ask and the components'
                // unique id in parentheses.
                String str = dateFormat.format(now) + ": " + sellQuote.getSpotRate() + "/"
                        + buyQuote.getSpotRate() + " (" + price.getBid() + "/" + price.getAsk()
                        + " " + rcs.getBaseSpotRate().getUniqueId() + ")\n";
                // The string is encoded with the platform's default charset, and the stream is
                // flushed after every line so the file stays current if the process is killed.
                fos.write(str.getBytes());
                fos.flush();
                System.out.print(str);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FxApiException e) {
            e.printStackTrace();
        }
    }

    public void onError(String message) {
        System.err.println("ERROR: " + message);
    }

    public void onDebug(String message) {
    }

    public void onWarning(String message) {
        System.err.println("WARN: " + message);
    }

    public void onInfo(String message) {
    }
}
