/*
 * Runs a scripted walk-through of an FX pricing and trading API, driven by an XML configuration.
 * main reads the config path, an optional "nodelay" flag and an optional result file, then calls
 * run. run connects through FxApiTestHelper and registers this object for holiday changes. It then
 * handles the config sections in a fixed order: quotes, trade, ssp, fbo, interestQuote,
 * interestTrade, holidays. Each entry subscribes, blocks in synchronousReceive on a QuoteReceiver,
 * logs, validates or trades, and unsubscribes. A failing entry is logged and the loop moves on,
 * while answering N at a prompt aborts the whole run.
 */
package ratesapi.fx.test;

import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.trade.FboInstruction;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.util.Utilities;

import edu.emory.mathcs.backport.java.util.Arrays;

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
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import ratesapi.fx.FxApi;
import ratesapi.fx.HolidaysChangeListener;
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

/**
 * Acts as its own HolidaysChangeListener, so holiday changes pushed by the API during the run only
 * end up in the log.
 */
public class FxApiDemo implements HolidaysChangeListener {
	/**
	 * Path of the configuration, resolved by FxApiTestHelper.loadConfiguration when run starts;
	 * the constructor does no I/O.
	 */
	private final String resource;
	private static Log log = LogFactory.getLog(FxApiDemo.class);
	/**
	 * Created and initialised in run, so every trade and quote method, and writeTrade, needs run
	 * to have started first.
	 */
	private FxApiTestHelper fxApiTestHelper;
	/**
	 * When true, the Enter prompt and every Y/N prompt are skipped, so the demo runs unattended.
	 */
	private boolean noDelay;
	/**
	 * Holds the results of the trade, ssp and fbo sections only; interest trades are logged and
	 * validated but never added here.
	 */
	private Collection tradeResults = new ArrayList();
	/**
	 * Stays null unless turnWriteModeOn ran, and writeTrade checks for that before writing.
	 */
	private PrintStream resultFile;
	Map quoteBySubscriptionId = new HashMap();

	/**
	 * Arguments are positional: args[0] is the config path (default fx-api-demo.xml), args[1] must
	 * equal "nodelay" exactly (case matters), and args[2] names the result file. Any exception,
	 * including the one thrown when the user answers N, prints a stack trace and exits with status
	 * 1.
	 */
	public static void main(String[] args) {
		try {
			String configFile = args.length != 0 ? args[0] : "fx-api-demo.xml";
			FxApiDemo fxApiDemo = new FxApiDemo(configFile);
			fxApiDemo.setNoDelay(args.length > 1 && args[1].equals("nodelay"));
			if (args.length > 2) {
				fxApiDemo.turnWriteModeOn(args[2]);
			}
			fxApiDemo.run();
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
			// Autoflush is on, so each println reaches the file at once and a crash part-way still
			// leaves every earlier trade recorded.
			resultFile = new PrintStream(new FileOutputStream(fileName), true);
		} catch (FileNotFoundException e) {
			log.error("Error while opening output file + " + fileName, e);
			// The failure is rethrown unchecked, so main stops before run and nothing connects.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each trade gets a "## product" header line. An accepted trade (status 1) then adds a
	 * "runId=tradeId" line, while any other status adds a "## Trade FAILED" line, so only accepted
	 * trades give key=value lines. The result is logged whether or not a file is open.
	 */
	private void writeTrade(Configuration tradeConfig, TradeResult result) throws ConfigurationException {
		if (resultFile != null) {
			resultFile.println("## " + tradeConfig.getAttribute("product"));
			if (result.getStatus() == 1) {
				resultFile.println(fxApiTestHelper.parseTradeTestRunId(tradeConfig) + "=" + result.getTradeId());
			} else {
				resultFile.println("## Trade FAILED: " + decodeTradeStatus(result.getStatus()));
			}
		}
		log.info("Trade result: " + result.toString());
	}

	/**
	 * Maps the three known status codes to text; any other code gives null, which writeTrade
	 * prints as the word null.
	 */
	private String decodeTradeStatus(int status) {
		switch (status) {
		case 1:
			return "Trade Accepted";
		case 2:
			return "Trade Rejected";
		case 3:
			return "Trade Status Unknown";
		default:
			return null;
		}
	}

	private void writeQuote(Quote clientQuote) {
		log.info("Trading on Quote: " + clientQuote.toString());
	}

	public void holidayAdded(String ccy, String date) {
		log.info("FxApiDemo: HolidaysChangeListener - new holiday has been added: " + ccy + " - " + date);
	}

	public void holidayRemoved(String ccy, String date) {
		log.info("FxApiDemo: HolidaysChangeListener - holiday has been removed: " + ccy + " - " + date);
	}

	/**
	 * The opening Enter prompt and the reader are set up before any section runs. The finally
	 * block closes the reader and disconnects on every exit path: normal end, an IOException from
	 * the keyboard, or the RuntimeException from askForContinue. That RuntimeException is not an
	 * IOException, so it leaves run after the finally block and reaches main.
	 */
	public void run() throws Exception {
		fxApiTestHelper = new FxApiTestHelper();
		fxApiTestHelper.init();
		// init must come before loadConfiguration and connect, since the helper is otherwise
		// uninitialised.
		Configuration config = FxApiTestHelper.loadConfiguration(resource);
		fxApiTestHelper.connect(config);
		// Registered only after connect, since getFxApi is read from the connected helper.
		fxApiTestHelper.getFxApi().addHolidaysChangeListener(this);
		if (!noDelay) {
			display("***FxApi DEMO connected. Press Enter key to start***");
		}
		InputStreamReader keyboard = new InputStreamReader(System.in);
		BufferedReader reader = new BufferedReader(keyboard);
		try {
			if (!noDelay) {
				reader.readLine();
			}
			
			Configuration[] quotes = config.getChildren("quotes");
			for (int i=0; i<quotes.length; i++) {
				try {
					printQuotes(quotes[i]);
				} catch (Exception e) {
					log.error("Unable to process quotes num="+i, e);
				}
				askForContinue(reader);
			}

			// Gives one more Y/N prompt between the last quotes entry and the first trade entry,
			// on top of the prompt after each entry.
			askForContinue(reader);
			Configuration[] trades = config.getChildren("trade");
			for (int i=0; i<trades.length; i++) {
				Configuration trade = trades[i];
				try {
					TradeResult tradeResult = tradeTradeEntry(trade);
					tradeResults.add(tradeResult);
				} catch (Exception e) {
					log.error("Unable to process trade num="+i, e);
				}
				askForContinue(reader);
			}
			
			Configuration[] sspTradesConfig = config.getChildren("ssp");
			for (int i=0; i<sspTradesConfig.length; i++) {
				Configuration sspTradeConfig = sspTradesConfig[i];
				try {
					// All "trade" children of one ssp element are the legs of a single SSP trade,
					// not separate trades.
					TradeResult tradeResult = tradeSspEntry(sspTradeConfig.getChildren("trade"));
					tradeResults.add(tradeResult);
				} catch (Exception e) {
					log.error("Unable to process ssp num "+i, e);
				}
				askForContinue(reader);
			}
			
			Configuration[] fboTradesConfig = config.getChildren("fbo");
			for (int i=0; i<fboTradesConfig.length; i++) {
				Configuration fboTradeConfig = fboTradesConfig[i];
				try {
					// The fbo element itself describes the net subscription, and its "allocation"
					// children become the per-allocation instructions.
					TradeResult tradeResult = tradeFboEntry(fboTradeConfig, fboTradeConfig.getChildren("allocation"));
					tradeResults.add(tradeResult);
				} catch (Exception e) {
					log.error("Unable to process fbo num "+i, e);
				}
				askForContinue(reader);
			}
			
			Configuration[] interestQuotes = config.getChildren("interestQuote");
			for (int i=0; i<interestQuotes.length; i++) {
				Configuration interestQuoteConfig = interestQuotes[i];
				try {
					printInterestQuotes(interestQuoteConfig);
				} catch (Exception e) {
					log.error("Unable to process interestQuote num "+i, e);
				}
				askForContinue(reader);
			}

			Configuration[] interestTrades = config.getChildren("interestTrade");
			for (int i=0; i<interestTrades.length; i++) {
				Configuration interestTradeConfig = interestTrades[i];
				try {
					tradeInterestQuotes(interestTradeConfig);
				} catch (Exception e) {
					log.error("Unable to process interestQuote num "+i, e);
				}
				askForContinue(reader);
			}

			// Holiday lookups have no prompt per entry and go through FxApi.getInstance() rather
			// than the helper; a lookup that fails is logged and the rest still run.
			Configuration[] holidays = config.getChildren("holidays");
			for (int i = 0; i<holidays.length; i++) {
				try {
					String ccy = holidays[i].getAttribute("ccy");
					String[] retrievedHolidays = FxApi.getInstance().getHolidays(ccy);
					log.info("Holidays for " + ccy + ": " + Arrays.asList(retrievedHolidays));
				} catch (Exception e) {
					log.error("Unable to process holidays num="+i, e);
				}
			}

			askForContinue(reader);
		} catch (IOException e) {
			// A keyboard read failure ends the remaining sections quietly, without the exit status
			// 1 that the N answer causes.
			log.error("Failed to read user input", e);
		} finally {
			reader.close();
			fxApiTestHelper.disconnect();
		}
	}

	/**
	 * Parses the net subscription and its allocations, waits for one quote, then fills in each
	 * allocation's counter-currency amounts from the quote before trading them all on the
	 * PriceQuote. The unsubscribe in finally runs even when receiving, the cast or the trade
	 * fails.
	 */
	private TradeResult tradeFboEntry(Configuration fboTradeConfig, Configuration[] legConfigs) throws Exception {
		RateSubscription rs = fxApiTestHelper.parseRateSubscription(fboTradeConfig);
		FboInstruction[] fboInstructions = fxApiTestHelper.parseFboInstructions(legConfigs, rs);
		log.info("Parsed SSP trade. Net SPOT: " + rs);
		for (int i=0; i<fboInstructions.length; i++) {
			log.info("LEG " + i + " ::: " + fboInstructions[i]);
		}
		fxApiTestHelper.subscribeRateSubscription(rs);
		QuoteReceiver quoteReceiver = new QuoteReceiver(rs, false);
		try {
			fxApiTestHelper.synchronousReceive(quoteReceiver);
			Quote quote = quoteReceiver.getQuote();
			for (int i=0; i<fboInstructions.length; i++) {
				// When the trading currency is the pair's base, the right amount is derived as
				// left times rate. For example, a near left of 1,000,000 at 1.25 gives a near
				// right of 1,250,000. Otherwise the left amount is derived as right divided by
				// rate.
				if (rs.getCcyPair().getBaseCcy().equals(rs.getTradingCurrency())) {
					fboInstructions[i].setNearRightAmount(fboInstructions[i].getNearLeftAmount()*quote.getNearRate());
				} else {
					fboInstructions[i].setNearLeftAmount(fboInstructions[i].getNearRightAmount()/quote.getNearRate());
				}
				// The far amounts are derived the same way, using the far rate instead of the near
				// rate.
				if (rs.getCcyPair().getBaseCcy().equals(rs.getTradingCurrency())) {
					fboInstructions[i].setFarRightAmount(fboInstructions[i].getFarLeftAmount()*quote.getFarRate());
				} else {
					fboInstructions[i].setFarLeftAmount(fboInstructions[i].getFarRightAmount()/quote.getFarRate());
				}
			}
			log.info("Received quote " + quote);
			for (int i=0; i<fboInstructions.length; i++) {
				log.info("LEG " + i + " ::: " + fboInstructions[i]);
			}
			// The quote must be a PriceQuote or the cast throws. The current time in milliseconds
			// serves as the client reference.
			TradeResult result = ((PriceQuote) quote).tradeFbo(String.valueOf(System.currentTimeMillis()), fboInstructions);
			result.acknowledge();
			return result;
		} finally {
			fxApiTestHelper.unsubscribe(rs);
		}
	}

	/**
	 * Any answer other than N or n, an empty line included, continues. N throws an unchecked
	 * exception that ends every remaining section of run.
	 */
	private void askForContinue(BufferedReader reader) throws IOException {
		if (noDelay) {
			return;
		}
		display("Enter 'Y' to continue demo or 'N' to exit");
		String userInput = reader.readLine();
		// If standard input ends, readLine returns null, which is not "N", so the demo goes on.
		if ("N".equalsIgnoreCase(userInput)) {
			throw new RuntimeException("DEMO IS INTERRUPTED");
		}
	}

	private void display(Object message) {
		System.out.println(message.toString());
		// Flushing makes the prompt appear before the following readLine blocks.
		System.out.flush();
	}

	private void printQuotes(Configuration quotesConfig) throws Exception {
		RateSubscription rs;
		// With custom=true the helper parses the full subscription. Otherwise it is built from the
		// currencyPair, clientName and product attributes, and Product.valueOf throws for a
		// product name it does not know.
		if (quotesConfig.getAttributeAsBoolean("custom", false)) {
			rs = fxApiTestHelper.parseRateSubscription(quotesConfig);
		} else {
			rs = RateSubscription.createRateSubscription(
				quotesConfig.getAttribute("currencyPair"), 
				quotesConfig.getAttribute("clientName"),
				Product.valueOf(quotesConfig.getAttribute("product")));
		}
		fxApiTestHelper.subscribeRateSubscription(rs);
		QuoteReceiver quoteReceiver = new QuoteReceiver(rs, true);
		Configuration[] limits = quotesConfig.getChildren("limits");
		Configuration[] quotes = quotesConfig.getChildren("quote");
		Configuration[] priceRungs = quotesConfig.getChildren("priceRungs");
		// Shows "number" successive updates (default 1). Each pass blocks for a fresh synchronous
		// receive, and a failing pass is logged without stopping the rest.
		int number = quotesConfig.getAttributeAsInteger("number", 1);
		for(int i=0; i<number; i++) { 
			try {
				fxApiTestHelper.synchronousReceive(quoteReceiver);
				Quotes qs = quoteReceiver.getQuotes();
				printLimits(qs, limits);
				printQuote(rs, qs, quotes);
				printPriceRungs(qs, priceRungs);
			} catch (Exception e) {
				log.error("Unable to process quotes update num="+i, e);
			}
		}
		fxApiTestHelper.unsubscribe(rs);
	}

	/**
	 * For each priceRungs entry, logs the rungs for the side, tenor and trading currency. Each
	 * interpolate amount is then priced by linear interpolation between the two rungs whose
	 * amounts surround it, snapped to whole spot ticks. That price is logged beside the price
	 * Quotes.getQuote gives for the same amount, so the two can be compared.
	 */
	private void printPriceRungs(Quotes qs, Configuration[] priceRungs) {
		for (int i=0; i < priceRungs.length; i++) {
			try {
				String buySell = priceRungs[i].getAttribute("buySell");
				String tenor = priceRungs[i].getAttribute("tenor");
				String tradingCurrency = priceRungs[i].getAttribute("tradingCurrency");
				Quote[] priceRungsQuotes = qs.getPriceRungs(buySell, tenor, tradingCurrency);
				log.info("Price rungs for " + buySell + " " + tenor);
				for (int j=0; j<priceRungsQuotes.length; j++) {
					log.info("   rung "+ j +": "+priceRungsQuotes[j]);
				}
				Configuration[] interpolateConfigs = priceRungs[i].getChildren("interpolate");
				for (int j = 0; j < interpolateConfigs.length; j++) {
					try {
						// The amount attribute has no default, so a missing one throws and only
						// that interpolate entry is skipped.
						double amount = interpolateConfigs[j].getAttributeAsFloat("amount");
						boolean processed = false;
						double interpolatedPrice = 0.0D;
						// The search starts at rung 1, so any amount up to the second rung's
						// amount uses rungs 0 and 1, and an amount below rung 0 is extrapolated
						// from them. With fewer than two rungs the loop never runs and the entry
						// is reported as not interpolable.
						for (int rung = 1; rung < priceRungsQuotes.length; rung++) {
							if (!(amount <= priceRungsQuotes[rung].getNearAmount())) {
								continue;
							}
							Quote prevQuote = priceRungsQuotes[rung - 1];
							Quote nextQuote = priceRungsQuotes[rung];
							double spotDecimal = qs.getSpotPriceRounding();
							// Worked example: prev 1,000,000 at 1.2000, next 5,000,000 at 1.2004,
							// amount 3,000,000. The delta is 2,000,000 × 0.0004 / 4,000,000 =
							// 0.0002, which is 2 ticks of 0.0001, giving 1.2002.
							double delta = (amount - prevQuote.getNearAmount()) * (nextQuote.getNearRate() - prevQuote.getNearRate()) / (nextQuote.getNearAmount() - prevQuote.getNearAmount());
							double roundedTicks;
							// round up when buying the base or selling the quote currency, down otherwise
							if ((buySell.equals("B") && tradingCurrency.equals(qs.getCurrencyPair().substring(0, 3))) ||
									(buySell.equals("S") && tradingCurrency.equals(qs.getCurrencyPair().substring(3)))) {
								// The 1e-9 nudge keeps a tiny floating error just above or below
								// an exact tick count from adding or dropping a whole tick:
								// ceil(2.0000000001 − 1e-9) stays 2, not 3.
								delta = delta / spotDecimal - 1.0E-9;
								roundedTicks = Math.ceil(delta);
							} else {
								delta = delta / spotDecimal + 1.0E-9;
								roundedTicks = Math.floor(delta);
							}
							// Only whole ticks are added to the lower rung's rate, so the result
							// is always on the spot price grid.
							interpolatedPrice = prevQuote.getNearRate() + roundedTicks * spotDecimal;
							processed = true;
							break;
						}
						if (!processed) {
							log.info("Can not interpolate quote for amount: " + amount + " because it is more than amount on the last rung");
						} else {
							Quote quote = qs.getQuote(buySell, tenor, tradingCurrency, amount);
							double quotePrice = quote.getNearRate();
							log.info("Interpolated price for amount " + amount + " is " + interpolatedPrice + "; quote price: " + quotePrice);
						}
					} catch (Exception e) {
						log.error("Unable to interpolate quote num="+j, e);
					}
				}
			} catch (Exception e) {
				log.error("Unable to process priceRungs num="+i, e);
			}
		}

	}

	/**
	 * A SWAP needs both far tenor and far amount attributes and is read with getSwapQuote; any
	 * other product uses getQuote. The tolerance passed to validateQuote is derived from the
	 * forward points tick size in a different way on each branch. A failing quote entry is logged
	 * and the next is still tried.
	 */
	private void printQuote(RateSubscription rs, Quotes qs, Configuration[] quotes) {
		Product product = rs.getProduct();
		for (int i=0; i<quotes.length; i++) {
			try {
				Configuration quoteToPrint = quotes[i];
				if (product == Product.SWAP) {
					Quote swapQuote = qs.getSwapQuote(
						quoteToPrint.getAttribute("buySell"), 
						quoteToPrint.getAttribute("tenor"), 
						quoteToPrint.getAttribute("farTenor"), 
						quoteToPrint.getAttribute("tradingCurrency"), 
						quoteToPrint.getAttributeAsFloat("amount"),
						quoteToPrint.getAttributeAsFloat("farAmount"));
					FxApiTestHelper.validateQuote(swapQuote, rs, Utilities.getDecimalValue(qs.getForwardPointsTickSize()));
					log.info("Quote:"+swapQuote);
				} else {
					Quote vanillaQuote = qs.getQuote(
						quoteToPrint.getAttribute("buySell"), 
						quoteToPrint.getAttribute("tenor"), 
						quoteToPrint.getAttribute("tradingCurrency"), 
						quoteToPrint.getAttributeAsFloat("amount"));
					FxApiTestHelper.validateQuote(vanillaQuote, rs, Math.pow(10, -qs.getForwardPointsTickSize()));
					log.info("Quote:"+vanillaQuote);
				}
			} catch (Exception e) {
				log.error("Unable to process quote num="+i, e);
			}
		}
	}

	/**
	 * Only ConfigurationException is caught here. Any other exception leaves this method and is
	 * caught by printQuotes for that update, which then also skips that update's quote and rung
	 * output.
	 */
	private void printLimits(Quotes qs, Configuration[] limits) {
		for (int i=0; i<limits.length; i++) {
			try {
				Configuration limit = limits[i];
				String buySell = limit.getAttribute("buySell");
				String tradingCurrency = limit.getAttribute("tradingCurrency");
				// The tenors attribute is a comma-separated list, for example "SPOT,1W", and each
				// item is looked up on its own.
				String[] tenors = Utilities.parseToStringArray(limit.getAttribute("tenors"), ",");
				String tenorLimits = printTenors(qs, buySell, tradingCurrency, tenors);
				log.info("Limits for buySell=" + buySell + ", tradingCurrency=" + tradingCurrency + ", Limits:[" + tenorLimits + "]");
			} catch (ConfigurationException e) {
				log.error("Unable to process limits num="+i,e);
			}
		}
	}

	/**
	 * Builds "tenor:maxTradable, " for each tenor in the given order, keeping the trailing
	 * separator; no tenors gives an empty string.
	 */
	private String printTenors(Quotes qs, String buySell, String tradingCurrency, String[] tenors) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < tenors.length; i++) {
			String tenor = tenors[i];
			buffer.append(tenor).append(":").append(qs.getMaxTradable(buySell, tenor, tradingCurrency)).append(", ");
		}
		return buffer.toString();
	}

	private void printInterestQuotes(Configuration interestQuoteConfig) throws Exception {
		// The interpolated attribute has no default, so a missing one fails before anything is
		// subscribed.
		boolean interpolated = interestQuoteConfig.getAttributeAsBoolean("interpolated");
		RateSubscription rs = fxApiTestHelper.parseInterestSubscription(interestQuoteConfig);
		fxApiTestHelper.subscribeRateSubscription(rs);
		QuoteReceiver quoteReceiver = new QuoteReceiver(rs, true);
		try {
			fxApiTestHelper.synchronousReceive(quoteReceiver);
			Quotes qs = quoteReceiver.getQuotes();
			// Rungs are always requested at SPOT for the subscription's own side and trading
			// currency, whatever tenor the config names.
			Quote[] priceRungsQuotes = qs.getPriceRungs(rs.getBuySell().getName(), Tenor.SPOT.getMnemonic(), rs.getTradingCurrency().getCode());
			for (int j=0; j<priceRungsQuotes.length; j++) {
				log.info("Rung "+ j +": "+priceRungsQuotes[j]);
			}
			if (interpolated) {
				Quote quote = qs.getQuote(rs.getBuySell().getName(), Tenor.SPOT.getMnemonic(), rs.getTradingCurrency().getCode(), rs.getAmount());
				log.info("Interpolated quote: " + quote);
			}
		} catch (Exception e) {
			log.error("Unable to process quotes", e);
		}
		fxApiTestHelper.unsubscribe(rs);
	}

	/**
	 * Prints the bid and offer ladders side by side, one row per index, up to the longer ladder. A
	 * side that has run out prints 0: with 3 bid and 2 offer rungs, row 2 shows 0 for the offer
	 * amount and rate. Amounts are rounded half-up to the base currency's decimals and rates to
	 * the spot price decimals.
	 */
	private void printPriceRungs(Quote[] bidRung, Quote[] offerRung, Quotes qs) {
		int precision = qs.getCurrencyDecimals(CcyPair.createCcyPair(qs.getCurrencyPair()).getBaseCcy().getCode());
		int rateDecimals = qs.getSpotPriceDecimals();
		for (int i=0; i<bidRung.length || i<offerRung.length; i++) {
			double bidAmount = (i<bidRung.length)?Utilities.roundHalfUp(bidRung[i].getNearAmount(), precision):0;
			double bidRate = (i<bidRung.length)?Utilities.roundHalfUp(bidRung[i].getNearRate(), rateDecimals):0;
			double offerAmount = (i<offerRung.length)?Utilities.roundHalfUp(offerRung[i].getNearAmount(), precision):0;
			double offerRate = (i<offerRung.length)?Utilities.roundHalfUp(offerRung[i].getNearRate(), rateDecimals):0;
			log.info("RUNG "+i+":  "+bidAmount+"\t"+bidRate+"\t:\t"+offerRate+"\t"+offerAmount);
		}
	}

	/**
	 * Chooses one quote, either interpolated at the subscription amount or a configured rung, and
	 * then executes every "trade" child against that same quote. The attributes present on each
	 * child pick one of eight trade calls. A failure ends the remaining children; it is logged and
	 * the unsubscribe still runs.
	 */
	private void tradeInterestQuotes(Configuration interestTradeConfig) throws Exception {
		RateSubscription rs = fxApiTestHelper.parseInterestSubscription(interestTradeConfig);
		fxApiTestHelper.subscribeRateSubscription(rs);
		QuoteReceiver quoteReceiver = new QuoteReceiver(rs, false);
		try {
			fxApiTestHelper.synchronousReceive(quoteReceiver);
			Quotes qs = quoteReceiver.getQuotes();
			String clientRefStr = "DEMOIAPI";
			Quote quote;
			if (interestTradeConfig.getAttributeAsBoolean("interpolated")) {
				quote = qs.getQuote(rs.getBuySell().getName(), Tenor.SPOT.getMnemonic(), rs.getTradingCurrency().getCode(), rs.getAmount());
				clientRefStr = clientRefStr + "-INTERPOLATED";
			} else {
				Quote[] firstRung = qs.getPriceRungs(rs.getBuySell().getName(), Tenor.SPOT.getMnemonic(), rs.getTradingCurrency().getCode());
				// The opposite side's ladder is fetched only for display. Which ladder is bid and
				// which is offer depends on the market side the subscription's side maps to for
				// its trading currency and pair.
				Quote[] secondRung = qs.getPriceRungs(rs.getBuySell().invert().getName(), Tenor.SPOT.getMnemonic(), rs.getTradingCurrency().getCode());
				Quote[] bidRung, offerRung;
				if (rs.getBuySell().getMarketSide(rs.getTradingCurrency(), rs.getCcyPair()) == MarketSide.BID) {
					bidRung = firstRung;
					offerRung = secondRung;
				} else {
					bidRung = secondRung;
					offerRung = firstRung;
				}
				printPriceRungs(bidRung, offerRung, qs);
                int rung = interestTradeConfig.getAttributeAsInteger("rung");
                // Only the upper bound is checked. A negative rung fails on the array access, and
                // either case is caught by the outer handler.
                if (rung >= firstRung.length) {
                    throw new RuntimeException("Rung number " + rung + " not found");
                }
				// The traded rung always comes from the subscription's own side.
				quote = firstRung[rung];
				clientRefStr = clientRefStr + "-RUNG" + rung;
			}
			log.info("Trading on quote " + quote);
			Configuration[] interestTrades = interestTradeConfig.getChildren("trade");
			for (int i=0; i<interestTrades.length; i++) {
				// clientRef restarts from the shared prefix for each child. A client reference
				// looks like DEMOIAPI-RUNG2-PARTIAL-OVERRIDDENRATE followed by a dash and the
				// current millis.
				String clientRef = clientRefStr;
				Configuration interestTradeConfigItem = interestTrades[i];
				
				// Only the presence of an attribute selects a mode. Its value is parsed later, so
				// partialFill="abc" still chooses partial fill and then fails in parseDouble.
				List attributeNames = Arrays.asList(interestTradeConfigItem.getAttributeNames());
				boolean usePartialFill = attributeNames.contains("partialFill");
				boolean useOverriddenRate = attributeNames.contains("overriddenRate");
				boolean useOnBehalfOf = attributeNames.contains("onBehalfOf");
				boolean useWait = attributeNames.contains("wait");
				
				// These start as the quote's own rate and amount and are replaced by any
				// overrides, so validation below compares against what was actually requested.
				double nearRate = quote.getNearRate();
				double nearAmount = quote.getNearAmount();
				TradeResult result;
				if (usePartialFill) {
					clientRef += "-PARTIAL";
					nearAmount = Double.parseDouble(interestTradeConfigItem.getAttribute("partialFill"));
					if (useOverriddenRate) {
						clientRef += "-OVERRIDDENRATE";
						nearRate = Double.parseDouble(interestTradeConfigItem.getAttribute("overriddenRate"));
						if (useOnBehalfOf) {
							log.info("Partial fill on " + nearAmount + " at overridden rate= " + nearRate + " on behalf of " + interestTradeConfigItem.getAttribute("onBehalfOf"));
							result = quote.partialFillOnBehalf(nearAmount, nearRate, clientRef + "-" + System.currentTimeMillis(), interestTradeConfigItem.getAttribute("onBehalfOf"));
						} else {
							log.info("Partial fill on " + nearAmount + " at overridden rate= " + nearRate);
							result = quote.partialFill(nearAmount, nearRate, clientRef + "-" + System.currentTimeMillis());
						}
					} else {
						if (useOnBehalfOf) {
							log.info("Partial fill on " + nearAmount + " on behalf of " + interestTradeConfigItem.getAttribute("onBehalfOf"));
							result = quote.partialFillOnBehalf(nearAmount, clientRef + "-" + System.currentTimeMillis(), interestTradeConfigItem.getAttribute("onBehalfOf"));
						} else {
							log.info("Partial fill on " + nearAmount);
							result = quote.partialFill(nearAmount, clientRef + "-" + System.currentTimeMillis());
						}
					}
				} else if (useOverriddenRate) {
					clientRef += "-OVERRIDDENRATE";
					nearRate = Double.parseDouble(interestTradeConfigItem.getAttribute("overriddenRate"));
					if (useOnBehalfOf) {
						log.info("Trading at overridden rate= " + nearRate + " on behalf of " + interestTradeConfigItem.getAttribute("onBehalfOf"));
						result = quote.tradeOnBehalfOnClientRate(nearRate, clientRef + "-" + System.currentTimeMillis(), interestTradeConfigItem.getAttribute("onBehalfOf"));
					} else {
						log.info("Trading at overridden rate= " + nearRate);
						result = quote.tradeOnClientRate(nearRate, clientRef + "-" + System.currentTimeMillis());
					}
				} else {
					if (useOnBehalfOf) {
						log.info("Trading on behalf of " + interestTradeConfigItem.getAttribute("onBehalfOf"));
						result = quote.tradeOnBehalf(clientRef + "-" + System.currentTimeMillis(), interestTradeConfigItem.getAttribute("onBehalfOf"));
					} else {
						log.info("Trading the quote ");
						result = quote.trade(clientRef + "-" + System.currentTimeMillis());
					}
				}
				log.info("Trade result created: " + result);
				// Only accepted trades (status 1) are acknowledged and validated. When onBehalfOf
				// was not used, the client id is expected to be the empty string.
				if (result.getStatus() == 1) {
					result.acknowledge();
					validateTradeResult(qs, quote, nearAmount, nearRate, useOnBehalfOf ? interestTradeConfigItem.getAttribute("onBehalfOf"): "", result);
				}
				if (useWait) {
					// wait is in milliseconds and pauses after this child, before the next one.
					int waitTime = interestTradeConfigItem.getAttributeAsInteger("wait");
					log.info("Trying to wait for " + waitTime);
					Thread.sleep(waitTime);
				}
			}
		} catch (Exception e) {
			log.error("Unable to process quotes", e);
		}
		fxApiTestHelper.unsubscribe(rs);
	}

	/**
	 * Trades the configured quote one or more times, writes each result, and can then fetch
	 * today's trades. The unsubscribe in finally runs even if receiving or trading throws.
	 */
	public TradeResult tradeTradeEntry(Configuration trade) throws Exception {
 		RateSubscription rs = fxApiTestHelper.parseRateSubscription(trade);
		fxApiTestHelper.subscribeRateSubscription(rs);
		QuoteReceiver quoteReceiver = new QuoteReceiver(rs, false);
		try {
			fxApiTestHelper.synchronousReceive(quoteReceiver);

			Quote clientQuote;
			// A subscription carrying a client rate is priced through getClientQuote. Any side
			// other than BUY is sent as "S".
			if (rs.isClientQuote()) {
				clientQuote = quoteReceiver.getQuotes().getClientQuote(
					(rs.getBuySell() == BuySell.BUY) ? "B" : "S", 
					rs.getTenor().getMnemonic(), 
					rs.getTradingCurrency().toString(), 
					rs.getAmount(), 
					rs.getClientRate());
			} else {
				clientQuote = quoteReceiver.getQuote();
			}
		
			// fxapidemorepeat is a system property (default 1). The do-while always trades at
			// least once, even for 0 or negative values, and the result returned is the last one.
			int repeat = Integer.parseInt(System.getProperty("fxapidemorepeat", "1"));
			TradeResult result;
			String onBehalfOf;
			do {
				try {
					// fxapidemodelay is a pause in milliseconds before each attempt. A failure
					// while sleeping is only logged.
					Thread.sleep(Long.parseLong(System.getProperty("fxapidemodelay", "0")));
				} catch (Exception e) {
					log.error("Exception while paused:\n"+ e.toString());
				}
				FxApiTestHelper.validateQuote(clientQuote, rs, Utilities.getDecimalValue(quoteReceiver.getQuotes().getForwardPointsTickSize()));
				// Each attempt gets a new millisecond-based client reference, which is also stored
				// on the subscription.
				String clientRef = String.valueOf(System.currentTimeMillis());
				rs.setClientRef(clientRef);
				onBehalfOf = fxApiTestHelper.parseOnBehalfOf(trade);
				writeQuote(clientQuote);
				if (onBehalfOf.equals("")) {
					result = clientQuote.trade(clientRef);
				} else {
					result = clientQuote.tradeOnBehalf(clientRef, onBehalfOf);
				}
				if (result.getStatus() == 1) {
					result.acknowledge();
				}
				fxApiTestHelper.unsubscribeRateSubscription(rs);
			
				FxApiTestHelper.validateTradeResult(
					clientQuote, 
					result, 
					rs.getProduct(), 
					rs.getCcyPair());
				writeTrade(trade, result);
			} while (--repeat > 0);

			// optionally look up today's trades booked by the same dealer
			boolean checkFetch = Boolean.valueOf(System.getProperty("fxapidemofetch", "false")).booleanValue();
			if (checkFetch) {
				TradeQuery query = new TradeQuery();
				query.setFromTradeDate(FxApiUtilities.dateTimeToIso8601(new Date()));
				query.setToTradeDate(FxApiUtilities.dateTimeToIso8601(new Date()));
				if (!onBehalfOf.equals("")) {
					query.setClientId(onBehalfOf);
				}
				TradeResult[] trades = fxApiTestHelper.getFxApi().fetchTrades(query);
				for (int i=0; i<trades.length; i++) {
					if (trades[i].getDealerUserId().equals(result.getDealerUserId())) {
						log.info("Trade found: " + trades[i].getTradeId() + " " + trades[i].toString());
					}
				}
			}
			return result;
		} finally {
			fxApiTestHelper.unsubscribeRateSubscription(rs);
		}
	}

	/**
	 * Books one SSP trade: net spot size and legs are parsed from the config, a custom SSP is
	 * subscribed directly with the rate subscriber, one quote set is received, and the filled legs
	 * are booked together with the net spot quote.
	 */
	public TradeResult tradeSspEntry(Configuration[] sspLegs) throws Exception {
		// Get the net spot and SSP legs from the configuration
		double netSpotSize = fxApiTestHelper.parseNetSpot(sspLegs);
		// A positive net makes the deal a BUY, while zero or negative makes it a SELL, and only
		// the absolute size is sent. A net of −2,000,000 becomes SELL 2,000,000.
		String netSpotSide = (netSpotSize > 0) ? BuySell.BUY.getName() : BuySell.SELL.getName();
		SspLeg[] sspLegOrders = fxApiTestHelper.parseSspLegs(sspLegs);
		
		log.info("Parsed SSP trade. Net SPOT: " + netSpotSize);
		for (int i=0; i<sspLegOrders.length; i++) {
			log.info("LEG " + i + " ::: " + sspLegOrders[i]);
		}
		
		// Subscribe the custom SSP with the rate subscriber
		RateSubscriberImpl rateSubscriber = (RateSubscriberImpl) Registry.getInstance().lookup("RateSubscriber");
		UserAuthenticator authenticator = (UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator");
		// The currency pair and trading currency come from the first leg, so at least one leg is
		// needed.
		String sspSubscriptionId = rateSubscriber.subscribeCustomSsp(
			sspLegs[0].getAttribute("currencyPair"), authenticator.getClientId(), 
			netSpotSide, sspLegs[0].getAttribute("tradingCurrency"), 
			Math.abs(netSpotSize), sspLegOrders);
		
		// Create a matching RateSubscription and pass it to the receiver
		RateSubscription sspSubscription = RateSubscription.createCustomSpotRateSubscription(
			sspLegs[0].getAttribute("currencyPair"), netSpotSide, sspLegs[0].getAttribute("tradingCurrency"), 
			Tenor.SPOT.getMnemonic(), Math.abs(netSpotSize), authenticator.getClientId());
		// Giving this object the id returned by subscribeCustomSsp ties the receiver and the final
		// unsubscribe to that custom SSP.
		sspSubscription.setId(sspSubscriptionId);
		
		// Receive executable prices
		QuoteReceiver quoteReceiver = new QuoteReceiver(sspSubscription, false);
		try {
			fxApiTestHelper.synchronousReceive(quoteReceiver);
			// The cast assumes the custom SSP subscription delivers SspQuotes.
			SspQuotes sspQuotes = (SspQuotes) quoteReceiver.getQuotes();

			// Log the filled legs
			SspLeg[] filledSspLegs = sspQuotes.getOrderedFilledSspLegs();
			for (int i=0; i<filledSspLegs.length; i++) {
				log.info("LEG " + i + " ::: " + filledSspLegs[i]);
			}

			// Book the trades
			TradeBooker tradeBooker = (TradeBooker) Registry.getInstance().lookup("TradeBooker");
			// The booking reference is the current time in milliseconds, and the client id comes
			// from the authenticator.
			TradeResult tradeResult = tradeBooker.bookSspTrade(""+System.currentTimeMillis(), authenticator.getClientId(), 
				(PriceQuote) sspQuotes.getNetSpotQuote(), filledSspLegs);
			System.out.println("SSP Trade Result " + tradeResult);
			tradeResult.acknowledge();

			return tradeResult;
		} finally {
			fxApiTestHelper.unsubscribe(sspSubscription);
		}
	}
	
	/**
	 * Checks that the quote echoes the subscription. The side is compared unless it is
	 * BUY_AND_SELL, and the tenor always. A date tenor also fixes the near date, and a SWAP also
	 * has its far tenor, and far date if given, checked.
	 */
	private void validateQuote(Quote quote, RateSubscription rs) {
		if (rs.getBuySell() != BuySell.BUY_AND_SELL) {
			FxApiTestHelper.assertString("buySell", quote.getBuySell(), rs.getBuySell().getName(), quote);
		}
		FxApiTestHelper.assertString("nearTenor", quote.getNearTenor(), rs.getTenor().getMnemonic(), quote);
		if (rs.getTenor().isDate()) FxApiTestHelper.assertString("nearDate", quote.getNearDate(), rs.getTenor().getMnemonic(), quote);
		if (rs.getProduct() == Product.SWAP) {
			FxApiTestHelper.assertString("farTenor", quote.getFarTenor(), rs.getFarTenor().getMnemonic(), quote);
			if (rs.getFarTenor().isDate()) FxApiTestHelper.assertString("nearDate", quote.getFarDate(), rs.getFarTenor().getMnemonic(), quote);
		}
	}

	/**
	 * The requested amount is compared with the left amount when the quote's trading currency is
	 * the pair's base, and with the right amount otherwise.
	 */
	private void validateTradeResult(Quotes qs, Quote quote, double amount, double rate, String onBehalfOf, TradeResult tradeResult) {
		FxApiTestHelper.assertDouble("rate ", rate, tradeResult.getNearRate(), quote);
		FxApiTestHelper.assertDouble("amount ", amount, 
			CcyPair.createCcyPair(qs.getCurrencyPair()).getBaseCcy().equals(Ccy.createCcy(quote.getTradingCurrency())) ?
				tradeResult.getNearLeftAmount():
				tradeResult.getNearRightAmount(), quote);
		FxApiTestHelper.assertString("onBehalfOf", onBehalfOf, tradeResult.getClientId(), quote);
		FxApiTestHelper.assertString("ccyPair", qs.getCurrencyPair(), tradeResult.getCurrencyPair(), quote);
		FxApiTestHelper.assertString("buySell", quote.getBuySell(), tradeResult.getBuySell(), quote);
		FxApiTestHelper.assertString("nearDate", quote.getNearDate(), tradeResult.getNearValueDate(), quote);
	}

	public FxApiDemo(String resource) {
		this.resource = resource;
	}
	
	/**
	 * Returns a fresh array of the collected results; it is empty before run or if nothing was
	 * traded.
	 */
	public TradeResult[] getTradeResults() {
		return (TradeResult[]) tradeResults.toArray(new TradeResult[0]);
	}
}
