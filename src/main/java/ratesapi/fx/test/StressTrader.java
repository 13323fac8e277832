/*
 * Drives one configured trader against the latest quotes from its subscription, and checks each
 * quote and trade result against the configuration. action stores the most recent Quotes and sets
 * a flag. trade does nothing until that flag is set, then takes the swap path or the spot/outright
 * path. Each path works out an amount, asks Quotes for a matching Quote and checks that the quote
 * echoes the requested side, tenors and currency. It then trades with a client reference, records
 * the result in TestStats, acknowledges status 1 and validates the result through FxApiTestHelper.
 */
package ratesapi.fx.test;

import com.db.abfx.cash.common.domain.Product;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.util.Stringifier;
import com.db.tradingplus.common.util.Utilities;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;
import ratesapi.fx.common.Tenor;

public class StressTrader implements Action {
    private final TraderConfiguration configuration;
    private final TestStats stats;
    private Log log = LogFactory.getLog(StressTrader.class);
    private Quotes quotes;
    /**
     * Stays false until the first action call, so trade never reads a null quotes field.
     */
    private boolean firstQuoteIsReceived;

    StressTrader(TraderConfiguration configuration, TestStats stats, QuotesQueue quotesQueue) {
        this.configuration = configuration;
        this.stats = stats;
    }

    /**
     * Returning false reports that this action is not to be run on its own thread; how the flag is
     * used is decided by the caller.
     */
    public boolean isThreadable() {
        return false;
    }

    /**
     * Only the latest Quotes is kept: each call overwrites the previous one, and the next trade
     * uses whatever was stored last.
     */
    public void action(Quotes quotes) {
        this.quotes = quotes;
        firstQuoteIsReceived = true;
    }

    public void trade() {
        if (!firstQuoteIsReceived) {
            return;
        }
        if (configuration.isSwap()) {
            tradeSwap(quotes);
        } else {
            tradeSpotOrOutright(quotes);
        }
    }

    /**
     * A NaN amount factor means the fixed near amount from the configuration is used; otherwise
     * the amount scales with what the quote allows.
     */
    private void tradeSpotOrOutright(Quotes quotes) {
        try {
            String buySell = configuration.getBuySell();
            String nearTenor = configuration.getNearTenor();
            String currency = configuration.getCurrency();
            double maxTradable = quotes.getMaxTradable(buySell, nearTenor, currency);
            double amountFactor = configuration.getAmountFactor();
            double tradeAmount;
            if (Double.isNaN(amountFactor)) {
                tradeAmount = configuration.getNearAmount();
            } else {
                // For example, a max tradable of 1,000,000 and a factor of 0.25 give 250,000,
                // passed through Utilities.roundDown with 0 as its second argument.
                tradeAmount = Utilities.roundDown(maxTradable * amountFactor, 0);
            }
            Quote quote = quotes.getQuote(buySell, nearTenor, currency, tradeAmount);

            // An invalid quote is only logged and skipped, so one bad tick does not end the stress
            // run.
            if (!quote.isValid()) {
                log.info("Quote invalid: "+quote);
                return;
            }
            // A field mismatch throws RuntimeException, which the FxApiException catch below does
            // not handle, so it propagates out of trade.
            validateQuote(quote, buySell, nearTenor, currency);
            if (!quote.isTradable()) {
                log.info("Quote non-tradable: "+quote);
                return;
            }
            log.info(configuration.getFullName()+" trading: "+quote);
            TradeResult result = quote.trade(nextClientRef());
            stats.traded(result);
            // Only a result with status 1 is acknowledged; any other status is recorded and
            // validated without acknowledgement.
            if (result.getStatus() == 1) {
                result.acknowledge();
            }
            double fwdPointsTickSize = Utilities.getDecimalValue(quotes.getForwardPointsTickSize());
            FxApiTestHelper.validateTradeResult(quote, result, Product.OUTRIGHT, CcyPair.createCcyPair(quotes.getCurrencyPair()));
            FxApiTestHelper.validateQuote(quote, Tenor.valueOf(nearTenor), fwdPointsTickSize);
            log.info(configuration.getFullName()+" "+result.toString());
        } catch (FxApiException e) {
            log.error("Cannot trade quote", e);
        }

    }

    /**
     * Every trade is given this value as its client reference; being protected, it can be
     * overridden to supply a distinct one.
     */
    protected String nextClientRef() {
        return "";
    }

    private void tradeSwap(Quotes quotes) {
        try {
            String buySell = configuration.getBuySell();
            String nearTenor = configuration.getNearTenor();
            String farTenor = configuration.getFarTenor();
            String currency = configuration.getCurrency();
            double amountFactor = configuration.getAmountFactor();
            double nearAmount;
            double farAmount;
            // Without a factor, the two legs take their configured amounts and may differ; with a
            // factor, both legs get the same amount.
            if (Double.isNaN(amountFactor)) {
                nearAmount = configuration.getNearAmount();
                farAmount = configuration.getFarAmount();
            } else {
                double nearMaxTradable = quotes.getMaxTradable(buySell, nearTenor, currency);
                double farMaxTradable = quotes.getMaxTradable(buySell, farTenor, currency);
                // The smaller of the two leg limits is scaled so that neither leg exceeds its own
                // limit; for example, near 5,000,000 and far 3,000,000 with factor 0.5 give
                // 1,500,000 for both legs, and equal limits take the near branch.
                if (nearMaxTradable <= farMaxTradable) {
                    nearAmount = Utilities.roundDown(nearMaxTradable * amountFactor, 0);
                    farAmount = nearAmount;
                } else {
                    farAmount = Utilities.roundDown(farMaxTradable * amountFactor, 0);
                    nearAmount = farAmount;
                }
            }
            Quote quote = quotes.getSwapQuote(buySell, nearTenor, farTenor, currency, nearAmount, farAmount);
            if (!quote.isValid()) {
                log.info("Quote invalid: "+quote);
                return;
            }
            validateQuote(quote, buySell, nearTenor, farTenor, currency);
            if (!quote.isTradable()) {
                log.info("Quote non-tradable: "+quote);
                return;
            }
            log.info(configuration.getFullName()+" trading: "+quote);

            TradeResult result = quote.trade(nextClientRef());
            stats.traded(result);
            log.info(configuration.getFullName()+" "+result.toString());
            if (result.getStatus() == 1) {
                result.acknowledge();
            }
            double fwdPointsTickSize = Utilities.getDecimalValue(quotes.getForwardPointsTickSize());
            FxApiTestHelper.validateTradeResult(quote, result, Product.SWAP, CcyPair.createCcyPair(quotes.getCurrencyPair()));
            FxApiTestHelper.validateSwapQuote(quote, Tenor.valueOf(nearTenor), Tenor.valueOf(farTenor), fwdPointsTickSize);
        } catch (FxApiException e) {
            log.error("Cannot trade quote", e);
        }
    }

    /**
     * The swap check reuses the single-leg checks and adds only the far tenor.
     */
    private void validateQuote(Quote quote, String buySell, String nearTenor, String farTenor, String currency) {
        validateQuote(quote, buySell, nearTenor, currency);
        validate("far tenor", farTenor, quote.getFarTenor(), quote);
    }

    private void validateQuote(Quote quote, String buySell, String nearTenor, String currency) {
        validate("buy/sell", buySell, quote.getBuySell(), quote);
        validate("near tenor", nearTenor, quote.getNearTenor(), quote);
        validate("currency", currency, quote.getTradingCurrency(), quote);
    }

    /**
     * The comparison uses spec.equals, so spec must be non-null, while a null actual simply fails
     * the check.
     */
    private void validate(String field, String spec, String actual, Quote quote) {
        if (!spec.equals(actual)) {
            throw new RuntimeException("Asked for "+field+" "+spec+" but got "+actual+" from "+quote);
        }
    }

    public String toString() {
        return new Stringifier(this)
            .add("configuration", configuration)
            .toString();
    }
}
