/*
 * Drives the FxApi singleton for tests. It loads configuration and sets up logging, connects,
 * builds RateSubscription objects either directly or from Avalon configuration elements, and
 * blocks a caller until quotes for a subscription arrive. In receiveQuote(s),
 * subscribeRateSubscription stores the stream id in the subscription, and waitForQuotes registers
 * a QuoteReceiver in the shared map under that id and waits on its monitor. The inner listener
 * then finds that receiver by subscription id, fills it and calls notify(), and the caller
 * unsubscribes in a finally block. Static validate and assert helpers check quote and trade
 * arithmetic, throwing RuntimeException on any mismatch; connect must run first because it creates
 * the listener.
 */
package ratesapi.fx.test;

import com.db.abfx.cash.common.domain.Product;
import com.db.abfx.cash.common.domain.trade.FboInstruction;
import com.db.abfx.cash.common.service.liquidity.BatchFwdLockedLiquidity;
import com.db.abfx.cash.common.service.liquidity.BatchSpotLockedLiquidity;
import com.db.abfx.cash.common.service.liquidity.FwdLockedLiquidity;
import com.db.abfx.cash.common.service.liquidity.SpotLockedLiquidity;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.common.util.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.log4j.PropertyConfigurator;
import org.xml.sax.SAXException;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;
import ratesapi.fx.FxApiListener;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;
import ratesapi.fx.common.BuySell;
import ratesapi.fx.common.RateSubscription;
import ratesapi.fx.common.SspQuotes;
import ratesapi.fx.common.Tenor;
import ratesapi.fx.common.domain.SspLeg;
import ratesapi.fx.interestapi.InterestQuotes;

/**
 * Helper class which provides methods for the create & receiving quotes.<br>
 * There are receive, create & validate methods, as well as, init, connect, disconnect
 */

public class FxApiTestHelper {

	/**
	 * Static logger used by both the helper and its inner listener class.
	 */
	private static Log log = LogFactory.getLog(FxApiTestHelper.class);
	/**
	 * 120000 ms; synchronousReceive turns this into 120 seconds, and waitForQuotes multiplies the
	 * seconds back by 1000L before calling wait().
	 */
	private long timeoutInMillis = 120000;
	/**
	 * Created by connect and reused by reconnect, so it is null until connect has run.
	 */
	private FxApiListenerImpl fxApiListener;
	//for ssp trades, incoming quotes object doesnt have the relavent rate
	//subscription information so keep a map from stream id to subscription
	private Map quoteReceiverByStreamId = Collections.synchronizedMap(new HashMap());
	/**
	 * Taken once when the helper is built; the listener's reconnect loop calls FxApi.getInstance()
	 * again instead of using this field.
	 */
	private FxApi fxApi = FxApi.getInstance();
	
	
	/**
	 * Set the system and connection properties from the given configuration, then connect to the api.<br>
	 * Throws a run time exception if the connect fails.
	 * @param configuration configuration with "system" and "connection" property children
	 * @throws Exception
	 */
	public void connect(org.apache.avalon.framework.configuration.Configuration configuration) throws Exception  {

		// Each child holds "property" elements whose "name" and "value" attributes are read;
		// system properties are applied first, then connection properties, and only then does the
		// connect happen.
		Configuration systemConfig = configuration.getChild("system");
		org.apache.avalon.framework.configuration.Configuration[] systemProps = systemConfig.getChildren("property");

		Configuration connectionConfig = configuration.getChild("connection");
		org.apache.avalon.framework.configuration.Configuration[] connectionProps = connectionConfig.getChildren("property");
		
		// Set as JVM-wide system properties before connecting, so they are visible to anything
		// reading System properties later, including the "fxapidemorefresh" switch read by
		// synchronousReceive.
		for (int i =0; i< systemProps.length; i++) {
			System.setProperty(systemProps[i].getAttribute("name"), systemProps[i].getAttribute("value"));
		}
		// Connection properties go to the API instance before connect so the connect call can use
		// them.
		for (int i =0; i< connectionProps.length; i++) {
			fxApi.setProperty(connectionProps[i].getAttribute("name"), 
							  connectionProps[i].getAttribute("value"));
		}

		// A fresh listener on each connect; it is the one that routes incoming quotes into
		// quoteReceiverByStreamId.
		this.fxApiListener = new FxApiListenerImpl();
		int result = fxApi.connect(fxApiListener);
		// A result of 0 is success and any other value is failure, the same convention the
		// reconnect loop in onConnectionChanged relies on.
		if (result != 0) { 
			log.error("Connect failed");
			throw new RuntimeException("Connect failed");
		}
	}

	public void reconnect() {

		// Reuses the listener from connect, so calling this before connect passes null.
		int result = fxApi.connect(fxApiListener);
		if (result != 0) { 
			log.error("Reconnect failed");
			throw new RuntimeException("Reconnect failed");
		}
	}

	
	public FxApi getFxApi() {
		return fxApi;
	}
	public FxApiListener getApiListener() {

		return fxApiListener;
	}
	
	
	
	
	public Quote receiveQuote(
			Product product,
			String clientNode,
			String currencyPair,
			String buySell,
			String tenor,
			String tradingCurrency,
			double columnAmount) {

		// SPOT gets a spot subscription and ignores the tenor argument; every other product, SWAP
		// included, gets an outright one. The custom flag is false, so the plain product
		// subscription is used.
		RateSubscription rateSub;


		if (product == Product.SPOT) {
			rateSub = createSpotRateSubscription(false, currencyPair, buySell, tradingCurrency, columnAmount, clientNode);
		}
		else {
			rateSub = createOutrightRateSubscription(false, currencyPair, buySell, tradingCurrency, tenor, columnAmount, clientNode);
		}
		return receiveQuote(rateSub);
	}

	public Quote receiveSwapQuote(
			Product product,
			String clientNode,
			String currencyPair,
			String buySell,
			String column, 
			String row,
			String tradingCurrency,
			double columnAmount,
			double rowAmount) {

		// The column tenor and amount become the near leg and the row tenor and amount become the
		// far leg.
		RateSubscription rateSub = createSwapRateSubscription(false, currencyPair, buySell, tradingCurrency, column, columnAmount, row, rowAmount, clientNode);

		return receiveQuote(rateSub);
	}

	public Quote receiveCustomQuote(
			Product product,
			String clientNode,
			String currencyPair,
			String buySell,
			String tenor,
			String tradingCurrency,
			double columnAmount) {

		RateSubscription rateSub;


		// Same as receiveQuote except custom is true, which sends subscribeRateSubscription to
		// subscribeCustom.
		if (product == Product.SPOT) {
			rateSub = createSpotRateSubscription(true, currencyPair, buySell, tradingCurrency, columnAmount, clientNode);
		}
		else {
			rateSub = createOutrightRateSubscription(true, currencyPair, buySell, tradingCurrency, tenor, columnAmount, clientNode);
		}
		return receiveQuote(rateSub);
	}

	public Quote receiveCustomSwapQuote(
			Product product,
			String clientNode,
			String currencyPair,
			String buySell,
			String column, 
			String row,
			String tradingCurrency,
			double columnAmount,
			double rowAmount) {

			// Custom swap: subscribeRateSubscription will call subscribeCustomSwap with both
			// tenors and both amounts.
			RateSubscription rateSub = createSwapRateSubscription(true, currencyPair, buySell, tradingCurrency, column, columnAmount, row, rowAmount, clientNode);
			return receiveQuote(rateSub);
	}
	
	
	
	public TradeResult trade(
			RateSubscription rateSub) {
	
		// receiveQuote has already unsubscribed in its finally block by the time this quote is
		// traded.
		Quote quote = receiveQuote(rateSub);
		return trade(rateSub, quote);
	}
	
	public TradeResult trade(
			RateSubscription rateSub,
			Quote quote) {

		// The client reference is the current time in milliseconds, so two trades placed in the
		// same millisecond share a reference. Storing it on the subscription means the
		// subscription keeps the reference of its latest trade.
		String clientObjectRef = String.valueOf(System.currentTimeMillis());
		rateSub.setClientRef(clientObjectRef);
		TradeResult tradeResult = quote.trade(clientObjectRef);

		// status 1: dealt
		if (tradeResult.getStatus() == 1)  {
			// Only dealt trades are acknowledged; any other status is returned to the caller
			// unacknowledged.
			tradeResult.acknowledge();
		}
		return tradeResult;

	}

	/**
	 * Synchronous receive of quotes.  Will wait until a quotes (and a least one quote) has been received.
	 * @param product
	 * @param clientNode
	 * @param currencyPair
	 * @return quotes (it will never be null)
	 */
	public Quotes receiveCustomQuotes(
			Product product,
			String clientNode,
			String currencyPair,
			String buySell,
			String tenor,
			String tradingCurrency,
			double columnAmount) {

		RateSubscription rateSub;


		// Same subscription choice as receiveCustomQuote, but it waits in quotes mode and returns
		// the whole Quotes object; synchronousReceive throws if none arrived, so the result is
		// non-null.
		if (product == Product.SPOT) {
			rateSub = createSpotRateSubscription(true, currencyPair, buySell, tradingCurrency, columnAmount, clientNode);
		}
		else {
			rateSub = createOutrightRateSubscription(true, currencyPair, buySell, tradingCurrency, tenor, columnAmount, clientNode);
		}
		return receiveQuotes(rateSub);
	}

	public Quotes receiveCustomSwapQuotes(
			Product product,
			String clientNode,
			String currencyPair,
			String buySell,
			String column, 
			String row,
			String tradingCurrency,
			double columnAmount,
			double rowAmount) {

			// Custom swap in quotes mode; the listener stores any Quotes for the stream without
			// checking whether they are tradable or valid.
			RateSubscription rateSub = createSwapRateSubscription(true, currencyPair, buySell, tradingCurrency, column, columnAmount, row, rowAmount, clientNode);

			return receiveQuotes(rateSub);
	}	
	
	public Quotes receiveQuotes(
			Product product,
			String clientNode,
			String currencyPair) {

			// A bare subscription with no side, amount or tenor. That is enough here because
			// quotes mode never selects a single quote, and the non-custom path subscribes by
			// product and client only.
			return receiveQuotes(
					RateSubscription.createRateSubscription(currencyPair, clientNode, product));
	}	


	/**
	 * construct a spot dealable rate subscription
	 */
	public RateSubscription createSpotRateSubscription(boolean custom, String currencyPair, String buySell, String tradingCurrency, double amount, String clientName) {

		// The tenor is always Tenor.SPOT, whatever the caller wants; side and tenor strings are
		// parsed through BuySell.valueOf and Ccy.createCcy.
		RateSubscription rateSubscription = RateSubscription.createRateSubscription(currencyPair, clientName, Product.SPOT);
		rateSubscription.setBuySell(BuySell.valueOf(buySell));
		rateSubscription.setTradingCurrency(Ccy.createCcy(tradingCurrency));
		rateSubscription.setAmount(amount);
		rateSubscription.setCustom(custom);
		rateSubscription.setTenor(Tenor.SPOT);
		return rateSubscription;
	}	
	
	/**
	 * construct a spot rate subscription with the given client rate
	 */
	public RateSubscription createSpotRateSubscription(boolean custom, String currencyPair, String buySell, String tradingCurrency, double amount, String clientName, double clientRate) {

		// Builds the plain spot subscription and then sets the client-quote flag and the client
		// rate on it.
		RateSubscription rateSubscription = createSpotRateSubscription(custom, currencyPair, buySell, tradingCurrency, amount, clientName);
		rateSubscription.setClientQuote(true);
		rateSubscription.setClientRate(clientRate);
		return rateSubscription;
	}	
	
	
	
	/**
	 * construct a outright rate subscription
	 */
	public RateSubscription createOutrightRateSubscription(boolean custom, String currencyPair, String buySell, String tradingCurrency, String tenor, double amount, String clientName) {

		// Unlike spot, the tenor comes from the caller's string through Tenor.valueOf.
		RateSubscription rateSubscription = RateSubscription.createRateSubscription(currencyPair, clientName, Product.OUTRIGHT);
		rateSubscription.setBuySell(BuySell.valueOf(buySell));
		rateSubscription.setTradingCurrency(Ccy.createCcy(tradingCurrency));
		rateSubscription.setAmount(amount);
		rateSubscription.setTenor(Tenor.valueOf(tenor));
		rateSubscription.setCustom(custom);
		return rateSubscription;
	}	
	
	/**
	 * construct a outright rate subscription with the given client rate
	 */
	public RateSubscription createOutrightRateSubscription(boolean custom, String currencyPair, String buySell, String tradingCurrency, String tenor, double amount, String clientName, double clientRate) {

		// Builds the plain outright subscription and then sets the client-quote flag and the
		// client rate on it.
		RateSubscription rateSubscription = createOutrightRateSubscription(custom, currencyPair, buySell, tradingCurrency, tenor, amount, clientName);
		rateSubscription.setClientQuote(true);
		rateSubscription.setClientRate(clientRate);
		return rateSubscription;
	}	
	
	
	
	/**
	 * construct a swap rate subscription
	 */
	public RateSubscription createSwapRateSubscription(boolean custom, String currencyPair, String buySell, String tradingCurrency, String column, double columnAmount, String row, double rowAmount, String clientName) {

		// setAmount and setTenor describe the near leg; setFarAmount and setFarTenor describe the
		// far leg.
		RateSubscription rateSubscription = RateSubscription.createRateSubscription(currencyPair, clientName, Product.SWAP);
		rateSubscription.setBuySell(BuySell.valueOf(buySell));
		rateSubscription.setTradingCurrency(Ccy.createCcy(tradingCurrency));
		rateSubscription.setAmount(columnAmount);
		rateSubscription.setTenor(Tenor.valueOf(column));
		rateSubscription.setFarAmount(rowAmount);
		rateSubscription.setFarTenor(Tenor.valueOf(row));
		rateSubscription.setCustom(custom);
		return rateSubscription;
	}

	public RateSubscription parseRateSubscription(org.apache.avalon.framework.configuration.Configuration rateSubConfig) throws Exception  {
		/*
	  <rateSub 
		currencyPair="eurusd" 
		product="spot"
		amount="1" 
		tradingCurrency="usd" 
		custom="false"
		buySell="sell" />		
	     */
		RateSubscription rateSub = null;
		
		// "product" is required; "custom" defaults to false when it is absent.
		Product product = Product.valueOf(rateSubConfig.getAttribute("product"));
		boolean isCustom =  rateSubConfig.getAttributeAsBoolean("custom",false);
		
		// The clientRate attribute is probed with getAttributeAsFloat only to detect it: if it is
		// missing or not parseable as a float, a ConfigurationException clears hasClientRate. The
		// probed value is discarded and the attribute is parsed again as a double below.
		double clientRate = 0;
		boolean hasClientRate = true;
		
		try {
			rateSubConfig.getAttributeAsFloat("clientRate");
		}
		catch (ConfigurationException e) {
			hasClientRate = false;
		}
		
		// A client rate is honoured only for spot and outright, and it forces isCustom to false
		// even when custom="true". Example: product="spot", custom="true", clientRate="1.25" gives
		// a non-custom spot subscription with client rate 1.25; for a swap the rate is ignored.
		if (hasClientRate && (product == Product.SPOT || product == Product.OUTRIGHT)) {
			 clientRate = Double.parseDouble(rateSubConfig.getAttribute("clientRate"));
			 isCustom = false;
		}
		else {
			hasClientRate = false;
		}
		
		
		
		// Each branch reads its remaining attributes with getAttribute, which throws
		// ConfigurationException when one is absent. The spot branches never read "tenor".
		if (product == Product.SPOT) {
			if (hasClientRate) {
				rateSub = createSpotRateSubscription(
						isCustom, 
						rateSubConfig.getAttribute("currencyPair"), 
						rateSubConfig.getAttribute("buySell"),
						rateSubConfig.getAttribute("tradingCurrency"), 
						Double.parseDouble(rateSubConfig.getAttribute("amount")), 
						rateSubConfig.getAttribute("clientName"), 
						clientRate);
			}
			else {
				rateSub = createSpotRateSubscription(
					isCustom, 
					rateSubConfig.getAttribute("currencyPair"), 
					rateSubConfig.getAttribute("buySell"),
					rateSubConfig.getAttribute("tradingCurrency"), 
					Double.parseDouble(rateSubConfig.getAttribute("amount")), 
					rateSubConfig.getAttribute("clientName"));
			}
		}
		else if (product == Product.OUTRIGHT) {
			if (hasClientRate) {
				rateSub = createOutrightRateSubscription(
						isCustom, 
						rateSubConfig.getAttribute("currencyPair"), 
						rateSubConfig.getAttribute("buySell"),
						rateSubConfig.getAttribute("tradingCurrency"), 
						rateSubConfig.getAttribute("tenor"), 
						Double.parseDouble(rateSubConfig.getAttribute("amount")), 
						rateSubConfig.getAttribute("clientName"), 
						clientRate);
			}
			else {
				rateSub = createOutrightRateSubscription(
					isCustom, 
					rateSubConfig.getAttribute("currencyPair"), 
					rateSubConfig.getAttribute("buySell"),
					rateSubConfig.getAttribute("tradingCurrency"), 
					rateSubConfig.getAttribute("tenor"), 
					Double.parseDouble(rateSubConfig.getAttribute("amount")), 
					rateSubConfig.getAttribute("clientName"));
			}
			
		}
		else {
				// Any product other than spot or outright is built as a swap. "tenor" and "amount"
				// make the near leg, and "farTenor" and "farAmount" make the far leg.
				rateSub = createSwapRateSubscription(
					isCustom, 
					rateSubConfig.getAttribute("currencyPair"), 
					rateSubConfig.getAttribute("buySell"),
					rateSubConfig.getAttribute("tradingCurrency"), 
					rateSubConfig.getAttribute("tenor"), 
					Double.parseDouble(rateSubConfig.getAttribute("amount")), 
					rateSubConfig.getAttribute("farTenor"), 
					Double.parseDouble(rateSubConfig.getAttribute("farAmount")), 
					rateSubConfig.getAttribute("clientName"));
		
		}
			
		return rateSub;
	}
	
	public RateSubscription parseInterestSubscription(org.apache.avalon.framework.configuration.Configuration rateSubConfig) throws Exception  {
		/*
	  <rateSub 
		currencyPair="fraginter" 
		product="spot"
		amount="1" 
		tradingCurrency="usd" 
		custom="false"
		buySell="sell" 
		interpolated="false" />		
	     */
		
		boolean interpolated = rateSubConfig.getAttributeAsBoolean("interpolated");
		// The amount stays 1 unless "interpolated" is true; only then is the "amount" attribute
		// read. "interpolated" has no default, so it must be present.
		double amount = 1d;
		if (interpolated) {
			amount = Double.parseDouble(rateSubConfig.getAttribute("amount"));
		}
		
		// Always a non-custom spot subscription using the client-rate overload with rate 0, which
		// also sets the client-quote flag.
		RateSubscription rateSub = createSpotRateSubscription(
				false, 
				rateSubConfig.getAttribute("currencyPair"), 
				rateSubConfig.getAttribute("buySell"),
				rateSubConfig.getAttribute("tradingCurrency"), 
				amount, 
				rateSubConfig.getAttribute("clientName"),
				0);
		// Interest pricing takes priority in subscribeRateSubscription, which then uses
		// subscribeSpot whatever the custom or product settings are.
		rateSub.setInterestPricing(true);
		return rateSub; 

	}	
	
	public double parseNetSpot(org.apache.avalon.framework.configuration.Configuration[] netLegConfigs) throws Exception  {
		/*
	  <netLeg 
		product="spot" 
		buySell="buy" 
		amount="1000000" 
		tradingCurrency="usd" />
	     */
		
		double result = 0;
		// Buys add their amount and sells subtract it; product and currency are not looked at.
		// Example: buy 1000000 and sell 400000 give 600000, and an empty array gives 0.
		for (int i =0; i< netLegConfigs.length; i++) {
			
			if (BuySell.valueOf(netLegConfigs[i].getAttribute("buySell")).equals(BuySell.BUY)) {
				result = result + Double.parseDouble(netLegConfigs[i].getAttribute("amount"));
			}
			else {
				result = result - Double.parseDouble(netLegConfigs[i].getAttribute("amount"));
			}
		}
		return result;
	}
	
	public SspLeg[] parseSspLegs(org.apache.avalon.framework.configuration.Configuration[] netLegConfigs) throws Exception  {
		/*
	  <netLeg 
		product="spot" 
		buySell="buy" 
		amount="1000000" 
		tradingCurrency="usd" />
	     */
		
		List result = new Vector();
		for (int i =0; i< netLegConfigs.length; i++) {
			
			// Looked up again for every leg; its client key supplies the node id for each leg's
			// ClientPK.
			UserAuthenticator userAuthenticator = (UserAuthenticator)Registry.getInstance().lookup("UserAuthenticator");
			Product product = Product.valueOf(netLegConfigs[i].getAttribute("product"));
			// Only spot and outright legs are turned into SspLeg objects, each with side, tenor,
			// amount and trading currency taken from the attributes.
			if (product == Product.OUTRIGHT || product == Product.SPOT) {
				SspLeg sspLeg = new SspLeg(
					netLegConfigs[i].getAttribute("buySell"),
					netLegConfigs[i].getAttribute("tenor"),
					Double.parseDouble(netLegConfigs[i].getAttribute("amount")),
					netLegConfigs[i].getAttribute("tradingCurrency"));
				// The leg's client key pairs the configured clientName with the authenticator's
				// node id.
				sspLeg.setClientPK(ClientPK.valueOf(netLegConfigs[i].getAttribute("clientName"),userAuthenticator.getClientPK().getNodeId()));
				result.add(sspLeg);
			}
			//ignore netLegs of any other product
		}
		// Returns a typed array in configuration order, which is empty when no spot or outright
		// legs were present.
		return (SspLeg[])result.toArray(new SspLeg[0]);
	}
	
	/**
	 * 
	 * @param quoteTesterConfig
	 * @return the onBehalfOf attribute ("" it donsnt exist )
	 * @throws ConfigurationException (shouldn't do)
	 */
	public String parseOnBehalfOf(org.apache.avalon.framework.configuration.Configuration quoteTesterConfig) throws ConfigurationException  {
		
		// The name list is checked first so that a missing attribute returns "" instead of
		// reaching getAttribute; a null value is also turned into "".
		if (!Arrays.asList(quoteTesterConfig.getAttributeNames()).contains("onBehalfOf")) {
			return "";
		}
		String onBehalfOf = quoteTesterConfig.getAttribute("onBehalfOf");
		if (onBehalfOf == null) onBehalfOf = "";
		return onBehalfOf;

	}

	public String parseTradeTestRunId(org.apache.avalon.framework.configuration.Configuration quoteTesterConfig) throws ConfigurationException  {
		
		// Same presence check as parseOnBehalfOf: an absent or null testRunId becomes "".
		if (!Arrays.asList(quoteTesterConfig.getAttributeNames()).contains("testRunId")) {
			return "";
		}
		String runId = quoteTesterConfig.getAttribute("testRunId");
		if (runId == null) runId = "";
		return runId;

	}

	/**
	 *Synchronously waits for a single quote for the given rate subscription.
	 */
	public Quote receiveQuote(RateSubscription rateSubscription) {

		// Subscribing first sets the subscription id, which the receiver is registered under and
		// which incoming quotes are matched against.
		subscribeRateSubscription(rateSubscription);
		// false puts the receiver in single-quote mode, so the listener picks one tradable, valid
		// quote that matches the subscription.
		QuoteReceiver quoteReceiver = new QuoteReceiver(rateSubscription, false);
		try {
			synchronousReceive(quoteReceiver);
		}
		finally {
			// The unsubscribe runs even when synchronousReceive throws on timeout or on an ended
			// subscription.
			unsubscribeRateSubscription(rateSubscription);
		}
		// Non-null here, because synchronousReceive throws when no quote was stored.
		return quoteReceiver.getQuote();
	}

	/**
	 * Synchronously waits for multiple quotes for the given rate subscription.
	 */
	public Quotes receiveQuotes(RateSubscription rateSubscription) {
	
		subscribeRateSubscription(rateSubscription);
		// true puts the receiver in quotes mode: the first Quotes for the stream is stored as is.
		QuoteReceiver quoteReceiver = new QuoteReceiver(rateSubscription, true);
		try {
			synchronousReceive(quoteReceiver);
		}
		finally {
			unsubscribeRateSubscription(rateSubscription);
		}
		// Non-null here, because synchronousReceive throws when no Quotes object was stored.
		return quoteReceiver.getQuotes();
	}
	
	/**
	 * Subscribe for quotes using the given rate subscription.  The subscription id will set into the given subscription.<br>
	 * If exception register, then throw run time exception.
	 */	
	public void subscribeRateSubscription(RateSubscription rateSubscription) {

		String id = null;
		try {
			// The checks run in order: interest pricing first, then custom (swap or not), then the
			// plain product. Custom calls pass side, tenor mnemonic(s), currency code and
			// amount(s); plain calls pass only the pair code and client id.
			if (rateSubscription.isInterestPricing()) {
				id = fxApi.subscribeSpot(
					rateSubscription.getCcyPair().getCode(), 
					rateSubscription.getClientPK().getClientId());
			}
			else if (rateSubscription.isCustom()) {
				if (rateSubscription.getProduct() == Product.SWAP) {
					id = fxApi.subscribeCustomSwap(
						rateSubscription.getCcyPair().getCode(),
						rateSubscription.getBuySell().getName(),
						rateSubscription.getTenor().getMnemonic(),
						rateSubscription.getFarTenor().getMnemonic(),
						rateSubscription.getTradingCurrency().getCode(), 
						rateSubscription.getAmount(),
						rateSubscription.getFarAmount(),
						"");
					
				}
				else {
					id = fxApi.subscribeCustom(
						rateSubscription.getCcyPair().getCode(),
						rateSubscription.getBuySell().getName(),
						rateSubscription.getTenor().getMnemonic(),
						rateSubscription.getTradingCurrency().getCode(), 
						rateSubscription.getAmount(),
						"");
				}	
			}
			else {
				if (rateSubscription.getProduct() == Product.SPOT) {					
					id = fxApi.subscribeSpot(
						rateSubscription.getCcyPair().getCode(),
						rateSubscription.getClientPK().getClientId());
				}
				else if (rateSubscription.getProduct() == Product.OUTRIGHT){
					id = fxApi.subscribeForward( 
						rateSubscription.getCcyPair().getCode(), 
						rateSubscription.getClientPK().getClientId());
				}
				else {
					id = fxApi.subscribeSwap(
						rateSubscription.getCcyPair().getCode(), 
						rateSubscription.getClientPK().getClientId());
				}	
			}
		}
		
		catch (FxApiException e) {
			
			// On failure the id is left unset and the subscription is included in the message.
			throw new RuntimeException("Subscription failed - " + rateSubscription, e);
		}
		// The returned stream id is stored for the receiver map, refreshQuotes and unsubscribe.
		rateSubscription.setId(id);
	}
	

	/**
	 * Unsubscribe for quotes using the id of the given rate subscription.
	 */	
	public void unsubscribeRateSubscription(RateSubscription rateSubscription) {
		
		// Uses the id stored by subscribeRateSubscription, so the subscription must have been
		// subscribed first.
		fxApi.unsubscribe(rateSubscription.getId());
	}
	
	public void synchronousReceive(QuoteReceiver quoteReceiver) {
		
		// 120000 / 1000 gives a default wait of 120 seconds.
		synchronousReceive(quoteReceiver, (int)(timeoutInMillis/1000));
	}

	public void synchronousReceive(QuoteReceiver quoteReceiver, int timeoutInSecs) {
		
		// Boolean.valueOf is true only for "true" in any case. Refresh therefore happens unless
		// the system property is set to some other value, such as "false".
		boolean doRefresh = Boolean.valueOf(System.getProperty("fxapidemorefresh","true")).booleanValue();
		synchronousReceive(quoteReceiver, timeoutInSecs, doRefresh);
	}

	public void synchronousReceive(QuoteReceiver quoteReceiver, int timeoutInSecs, boolean doRefresh) {
		
		// wait() returns on notify or on timeout. Either way the receiver's mode decides whether
		// the stored Quotes or the stored Quote must be present, and an absent one raises a
		// RuntimeException naming the stream id.
		waitForQuotes(quoteReceiver, timeoutInSecs, doRefresh);
		if (quoteReceiver.isQuotesReceiver()) {
			if (quoteReceiver.getQuotes() == null) {
				throw new RuntimeException("No Quotes for given subscription=" + quoteReceiver.getId());
			}
		}
		else {
			if (quoteReceiver.getQuote() == null) {
				throw new RuntimeException("No Quote for given subscription=" + quoteReceiver.getId());
			}
		}
	}


	/**
	 * Register the receiver under its stream id so incoming quotes can be routed to it.
	 */	
	public void addQuoteReceiver(QuoteReceiver quoteReceiver) {
		// A receiver already stored under the same id is replaced.
		quoteReceiverByStreamId.put(quoteReceiver.getId(), quoteReceiver);
	}
	
	/**
	 * Wait until quotes for given stream-id
	 */
	public void waitForQuotes(QuoteReceiver quoteReceiver, int timeoutInSecs, boolean doRefresh) {
		
		// The receiver's monitor is held from its registration through the refresh and until
		// wait() releases it. onQuotes and onSubscriptionEnded must take the same monitor before
		// notify(), so a quote that finds the receiver cannot notify before this thread is waiting.
		synchronized (quoteReceiver) { 
			addQuoteReceiver(quoteReceiver);
			if (doRefresh) {
				try {
					// Runs while this thread holds the receiver's monitor, so a quote it causes to
					// arrive on the listener thread is stored but blocks at its notify until this
					// thread is waiting.
					fxApi.refreshQuotes(quoteReceiver.getId());
				} catch (FxApiException e) {
					throw new RuntimeException("Error refreshing quotes", e);
				} 
			}
			try {
				// A single wait with no loop: the first notify wakes it, including one from
				// onSubscriptionEnded that carries no data. Example: 120 seconds becomes 120000
				// ms, and the long multiply keeps large second counts from overflowing int.
				quoteReceiver.wait(timeoutInSecs * 1000L);
			} catch (InterruptedException e) {
				throw new RuntimeException("receiveQuotes is interruped", e);
			}

		}
	}
	
	public void disconnect() {

		// Drops the connection; connect or reconnect is needed before any further subscription.
		fxApi.disconnect();
	}
	

	
	public void init() {
		
		// The logging properties file must sit at the classpath root under this name.
		String log4jConfigurationFile = "fx-api-stress-log4j.properties";
		

		// The log factory is set up by class name before log4j reads its properties.
		LogFactory.initialize("com.db.tradingplus.server.logging.Log4JLogFactory");
		
		
        // Search for the given file in the class path.
		URL url = FxApiTestHelper.class.getResource("/" + log4jConfigurationFile);
        // A missing properties file stops startup, and the message includes the classpath to help
        // locate the problem.
        if (url == null) {
            throw new RuntimeException("Unable to find log4j configuration file (" + log4jConfigurationFile + ") on classpath = " + System.getProperty("java.class.path"));
        }
		PropertyConfigurator.configure(url);
		
	}
	
	
	public static Configuration loadConfiguration(String configuration) {
		
		log.info("Loading configuration from " + configuration);
		InputStream is = null;
		try {
			is = getResourceStream(configuration);
			
			// A missing resource is raised as an IOException so that it gets the same
			// RuntimeException wrapping as a parse failure.
			if (is == null) {
				throw new IOException("Configuration resource " + configuration + " not found");
			}
			// Parses the stream as an XML configuration tree.
			return new DefaultConfigurationBuilder().build(is);
		} 
		catch (ConfigurationException ce) {
			throw new RuntimeException("Exception loading configuration from " + configuration, ce);
		} 
		catch (SAXException e) {			
			throw new RuntimeException("Exception loading configuration from " + configuration, e);
		} 
		catch (IOException e) {			
			throw new RuntimeException("Exception loading configuration from " + configuration, e);
		}
		finally {
			try {
				// Closes the stream on every path, and a failure to close is also wrapped in a
				// RuntimeException.
				if (is != null) is.close();
			}
			catch (IOException e) {
				throw new RuntimeException("Exception loading configuration from " + configuration, e);
			}
		}
	}
	
	  private static InputStream getResourceStream(String configFile) {
		  // The system class loader is tried first and the thread's context loader second; the
		  // name is used as given, with no leading slash.
		  InputStream is = ClassLoader.getSystemResourceAsStream(configFile);
		  if (is == null) {
			  is = Thread.currentThread().getContextClassLoader().getResourceAsStream(configFile);
		  }
		  return is;
	  }

	  public void unsubscribe(RateSubscription rateSubscription) {
			// Same as unsubscribeRateSubscription: it relies on the id set at subscribe time.
			fxApi.unsubscribe(rateSubscription.getId());
	  }
	  
	  public static void validateTradeResult(Quote quote, TradeResult tradeResult, Product product, CcyPair ccyPair) {
		  
		  
		  // A client reference is required whatever the status; the field-by-field checks below
		  // run only for dealt trades.
		  assertNotNull("Client ref", tradeResult.getClientReference());
		  // status 1: dealt
		  if (tradeResult.getStatus() == 1) {
			  
			  assertDouble("nearRate",quote.getNearRate(), tradeResult.getNearRate(), quote);
			  assertString("nearDate",quote.getNearDate(), tradeResult.getNearValueDate(), quote);
			  
			  // When the trading currency is the pair's base currency, the near amount is compared
			  // with the left amount and the sides must match directly. Otherwise the right amount
			  // is used, and the quote's side must equal the trade's side after invert().
			  if (quote.getTradingCurrency().equals(ccyPair.getBaseCcy().getCode())) {
				  assertDouble("nearAmount",quote.getNearAmount(), tradeResult.getNearLeftAmount(), quote);
				  assertString("buySell",quote.getBuySell(), tradeResult.getBuySell(), quote);				  
			  }
			  else {
				  assertDouble("nearAmount",quote.getNearAmount(), tradeResult.getNearRightAmount(), quote);
				  assertString("buySell",BuySell.valueOf(quote.getBuySell()).getName(), BuySell.valueOf(tradeResult.getBuySell()).invert().getName(), quote);				  	  
			  }
			  // Swaps also check far rate, far date, far amount (choosing left or right by the
			  // same base-currency rule) and swap points.
			  if (product == Product.SWAP) {
				  assertDouble("farRate",quote.getFarRate(), tradeResult.getFarRate(), quote);
				  assertString("farDate",quote.getFarDate(), tradeResult.getFarValueDate(), quote);
				  if (quote.getTradingCurrency().equals(ccyPair.getBaseCcy().getCode())) {
					  assertDouble("farAmount",quote.getFarAmount(), tradeResult.getFarLeftAmount(), quote);
				  }
				  else {
					  assertDouble("farAmount",quote.getFarAmount(), tradeResult.getFarRightAmount(), quote);
				  }
				  assertDouble("swapPoints",quote.getSwapPoints(), tradeResult.getSwapPoints(), quote);
			  }
		  }
	  }

	  public static void validateQuote(Quote quote, RateSubscription rateSub, double fixedPointDivider) {
		  

		  Product product = rateSub.getProduct();
		  // Custom subscriptions first check the quoted tenor or date against the request;
		  // non-custom ones check only the rate arithmetic.
		  if (rateSub.isCustom()) {
			  if (product == Product.SWAP) {
				  validateSwapQuote(quote, rateSub.getTenor(), rateSub.getFarTenor(), fixedPointDivider);
			  }
			  else {
				  validateQuote(quote, rateSub.getTenor(), fixedPointDivider);
			  }
		  }
		  else {
			  if (product == Product.SWAP) {
				  validateSwapRate(quote, fixedPointDivider);
			  }
			  else {
				  validateOutrightRate(quote, fixedPointDivider);
			  }
		  }
	  }
	  public static void validateSwapQuote(Quote quote, Tenor column, Tenor row, double fixedPointDivider) {
		  
		  
		  // The near leg is checked through validateQuote, then the far leg's date or tenor, then
		  // the swap arithmetic.
		  validateQuote(quote, column, fixedPointDivider);
		  
		  // A date-style tenor is compared with the quote's far date; any other tenor is compared
		  // with its far tenor mnemonic.
		  if (row.isDate()) {
			  assertString("date", row.getMnemonic(), quote.getFarDate(), quote);
		  }
		  else {
			  assertString("tenor", row.getMnemonic(), quote.getFarTenor(), quote);
		  }
		  validateSwapRate(quote, fixedPointDivider);
	  }

	  private static void validateSwapRate(Quote quote, double fixedPointDivider) {
		  
		  // Far rate must equal spot plus far forward points scaled by the divider. Example: spot
		  // 1.1000, points 25 and divider 0.0001 give 1.1025. Any nonzero result from
		  // Utilities.compare counts as a mismatch.
		  double calculatedFarRate   = quote.getSpotRate() + (quote.getFarForwardPoints() * fixedPointDivider);
		  if (Utilities.compare(calculatedFarRate,quote.getFarRate()) != 0) {
			  throw new RuntimeException("quote.getSpotRate() + quote.getFarForwardPoints()=" +
					  (quote.getSpotRate() + quote.getFarForwardPoints()) +
					  " !=  quote.getFarRate()=" +
					  quote.getFarRate() + " for " + quote);				  
		  }
		  
		  // Swap points must equal far minus near forward points, for example 25 - 10 = 15.
		  double calculatedSwapPoints  = quote.getFarForwardPoints() - quote.getNearForwardPoints();
		  if (Utilities.compare(calculatedSwapPoints,quote.getSwapPoints()) != 0) {
			  throw new RuntimeException("quote.getFarForwardPoints() - quote.getNearForwardPoints()=" +
					  (quote.getFarForwardPoints() - quote.getNearForwardPoints()) +
					  " !=  quote.getSwapPoints()=" +
					  quote.getSwapPoints() + " for " + quote);				  
		  }
	  }
	  
	  public static void validateQuote(Quote quote, Tenor column, double fixedPointDivider) {
		  
		  
		  // A date-style tenor is compared with the quote's near date; any other tenor is compared
		  // with its near tenor mnemonic.
		  if (column.isDate()) {
			  assertString("date", column.getMnemonic(), quote.getNearDate(), quote);
		  }
		  else {
			  assertString("tenor", column.getMnemonic(), quote.getNearTenor(), quote);
		  }
		  validateOutrightRate(quote, fixedPointDivider);
	  }
	  private static void validateOutrightRate(Quote quote, double fixedPointDivider) {
		  
		  // Near rate must equal spot plus near forward points times the divider, for example
		  // 1.1000 + 10 * 0.0001 = 1.1010.
		  double calculatedNearRate = quote.getSpotRate() + (quote.getNearForwardPoints() * fixedPointDivider);
		  if (Utilities.compare(calculatedNearRate,quote.getNearRate()) != 0) {
			  throw new RuntimeException("quote.getSpotRate() + quote.getNearForwardPoints()=" +
					  (quote.getSpotRate() + quote.getNearForwardPoints()) +
					  " !=  quote.getNearRate()=" +
					  quote.getNearRate() + " for " + quote);				  
		  }
	  }
	  public static void assertNotNull(String attr, Object value) {
		  
		  // Only the attribute name goes into the message, because the value is null.
		  if (value == null) {
			  String msg = attr + " is NULL";
			  throw new RuntimeException(msg);
		  }
	  }
	  
	  public static void assertString(String attr, String expectedValue, String actualValue, Quote quote) {
		  
		  // The expected value must be non-null, since equals is called on it; a null actual value
		  // simply counts as a mismatch.
		  if (!expectedValue.equals(actualValue)) {
			  String msg = "Asked for " + attr + "='" + expectedValue + "' but got '" + actualValue + "' from " + quote;
			  throw new RuntimeException(msg);
		  }
	  }
	  
	  
	  public static void assertDouble(String attr, double expectedValue, double actualValue, Quote quote) {
		  
		  // Equality is decided by Utilities.compare returning 0, not by ==.
		  if (Utilities.compare(expectedValue, actualValue) != 0) {
			  String msg = "Asked for " + attr + "='" + expectedValue + "' but got '" + actualValue + "' from " + quote;
			  throw new RuntimeException(msg);
		  }
	  }
	  
	  public void lockLiquidity(SpotLockedLiquidity spotLockedLiquidity, FwdLockedLiquidity fwdLockedLiquidity, RateSubscription rateSubscription) {
		  
		  
		  // Only spot and swap subscriptions lock liquidity; outright subscriptions leave both
		  // lock objects untouched.
		  if (rateSubscription.getProduct() == Product.SPOT || rateSubscription.getProduct() == Product.SWAP) {
			
			  if (rateSubscription.getProduct() == Product.SPOT) {
				  lockLiquidity(spotLockedLiquidity, fwdLockedLiquidity, rateSubscription.getClientPK().getClientId(), rateSubscription.getAmount(), rateSubscription.getTradingCurrency().getCode(), rateSubscription.getCcyPair().getCode(), rateSubscription.getTenor().getMnemonic(), rateSubscription.getBuySell().getName(), rateSubscription.getId());
			  }
			  else if (rateSubscription.getProduct() == Product.SWAP) {
				  lockSwapLiquidity(spotLockedLiquidity, fwdLockedLiquidity, rateSubscription.getClientPK().getClientId(), rateSubscription.getAmount(), rateSubscription.getFarAmount(), rateSubscription.getTradingCurrency().getCode(), rateSubscription.getCcyPair().getCode(), rateSubscription.getTenor().getMnemonic(), rateSubscription.getFarTenor().getMnemonic(), rateSubscription.getBuySell().getName(), rateSubscription.getId());
			  }
		  }
		}
	private void lockLiquidity(SpotLockedLiquidity spotLocked, FwdLockedLiquidity fwdLocked, String clientId, double amount, String tradingCurrency, String ccyPair, String tenor, String buySell, String id) {
		
		// Both lock objects are first registered with their batch services under the subscription
		// id, and only then are the amounts added to them.
		BatchSpotLockedLiquidity batchSpot = (BatchSpotLockedLiquidity)Registry.getInstance().lookup("BatchSpotLockedLiquidity");
		BatchFwdLockedLiquidity batchFwd = (BatchFwdLockedLiquidity)Registry.getInstance().lookup("BatchFwdLockedLiquidity");
		batchSpot.lockLiquidity(id, spotLocked);
		batchFwd.lockLiquidity(id, fwdLocked);
		spotLocked.add(amount, tradingCurrency, ccyPair, buySell);
		fwdLocked.add(clientId, amount, tradingCurrency, ccyPair, buySell, tenor);

	}
	/**
	 * The column is the near tenor and the row the far tenor, and both amounts go into the spot
	 * and forward lock objects.
	 */
	private void lockSwapLiquidity(SpotLockedLiquidity spotLocked, FwdLockedLiquidity fwdLocked, String clientId, double nearAmount, double farAmount, String tradingCurrency, String ccyPair, String column, String row, String buySell, String id) {
		
		BatchSpotLockedLiquidity batchSpot = (BatchSpotLockedLiquidity)Registry.getInstance().lookup("BatchSpotLockedLiquidity");
		BatchFwdLockedLiquidity batchFwd = (BatchFwdLockedLiquidity)Registry.getInstance().lookup("BatchFwdLockedLiquidity");

		batchSpot.lockLiquidity(id, spotLocked);
		batchFwd.lockLiquidity(id, fwdLocked);
		spotLocked.addSwap(ccyPair, column, row, tradingCurrency, nearAmount, farAmount, buySell);
		fwdLocked.addSwap(ccyPair, column, row, tradingCurrency, nearAmount, farAmount, buySell, clientId);
	}

 	public FboInstruction[] parseFboInstructions(org.apache.avalon.framework.configuration.Configuration[] fboConfig, RateSubscription rateSub) throws ConfigurationException  {

 		// One instruction per configuration element, kept in the same order.
 		FboInstruction[] fbos = new FboInstruction[fboConfig.length];
 		for (int i =0; i< fboConfig.length; i++) {

 			FboInstruction fbo = new FboInstruction();
 			fbos[i] = fbo;
 			fbo.setClientId(fboConfig[i].getAttribute("clientName"));
 			// An empty clientName falls back to the authenticator's client id.
 			if (fbo.getClientId().equals("")) {
 				fbo.setClientId(((UserAuthenticator)Registry.getInstance().lookup("UserAuthenticator")).getClientId());
 			}
 			// Only the first character of the buySell attribute is kept.
 			fbo.setServerBuySell(fboConfig[i].getAttribute("buySell").charAt(0));
 			// When the trading currency is the pair's base currency the amount goes on the left
 			// side, otherwise on the right.
 			if (rateSub.getCcyPair().getBaseCcy().equals(rateSub.getTradingCurrency())) {
 				fbo.setNearLeftAmount(Double.parseDouble(fboConfig[i].getAttribute("nearAmount")));
 			}
 			else {
 				fbo.setNearRightAmount(Double.parseDouble(fboConfig[i].getAttribute("nearAmount")));
 			}

 			// farAmount is read and set on every instruction whether isFar is true or false, so
 			// both attributes are required.
 			fbo.setFarLeg(fboConfig[i].getAttributeAsBoolean("isFar"));
 			if (rateSub.getCcyPair().getBaseCcy().equals(rateSub.getTradingCurrency())) {
 				fbo.setFarLeftAmount(Double.parseDouble(fboConfig[i].getAttribute("farAmount")));
 			}
 			else {
 				fbo.setFarRightAmount(Double.parseDouble(fboConfig[i].getAttribute("farAmount")));
 			}
 		}
 		
 		return fbos;	
 	}
 	
	/**
	 * Receives API callbacks and passes quotes to waiting receivers through
	 * quoteReceiverByStreamId, which it shares with the enclosing helper.
	 */
	private class FxApiListenerImpl implements FxApiListener {
		
		public void onConnectionChanged(int status) {
		
			log.info("onConnectionChanged - " + status);
			
			// status 1: connection replaced, keep retrying every minute until connected (0)
			if (status == 1) {
				// Runs on the callback thread and blocks it, sleeping 60 seconds between tries; an
				// interrupt is only printed and the loop continues.
				while (FxApi.getInstance().connect(this) != 0) {
					log.info("FxApiTestHelper Try to reconnect");
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				log.info("FxApiTestHelpter has been reconnected");
			}
			
		}
		
		public void onQuotes(Quotes quotes) {
	
			log.info("onQuotes - " + quotes);
			
			// SSP quotes are only logged here, and an FxApiException while reading them is logged
			// without stopping the routing below.
			if (quotes instanceof SspQuotes) {
				SspQuotes sspQuotes = (SspQuotes)quotes;
				try {
					Quote[] sspQuote = sspQuotes.getSspQuote();
					Quote[] orderedSspQuotes = sspQuotes.getOrderedSspQuote();
					log.info("Ssp quotes received " + sspQuote + ", " + orderedSspQuotes);
					
				}
				catch (FxApiException e) {
					log.error("Exception processing ssp quotes", e);
				}
			}
			
			// Quotes are matched to a receiver by subscription id; unknown ids are logged and
			// nobody is notified.
			if (!quoteReceiverByStreamId.containsKey(quotes.getSubscriptionId())) {
				log.error("Received quote which was not subscribed to");
			}
			else {
								
				QuoteReceiver quoteReceiver = (QuoteReceiver)quoteReceiverByStreamId.get(quotes.getSubscriptionId());
				// In quotes mode the whole Quotes is stored, with no tradable or valid check.
				if (quoteReceiver.isQuotesReceiver()) {
					quoteReceiver.setQuotes(quotes);
					if (quotes instanceof InterestQuotes) {
						((InterestQuotes)quotes).getInterestRungs();
					}
				}
				else {				
	
					// In single-quote mode one quote is picked: the first SSP quote, a swap quote
					// chosen by side, both tenors, currency and both amounts, or an outright/spot
					// quote chosen by side, tenor, currency and amount.
					RateSubscription rateSubscription = quoteReceiver.getRateSubscription();
					try {
						Quote quote = null;
						if (quotes instanceof SspQuotes) {
							SspQuotes sspQuotes = (SspQuotes)quotes;
							Quote sspQuote[] = sspQuotes.getSspQuote();
							quote = sspQuote[0];
						}
						else if (rateSubscription.getProduct() == Product.SWAP) {
							quote = quotes.getSwapQuote(
								rateSubscription.getBuySell().getName(), 
								rateSubscription.getTenor().getMnemonic(),
								rateSubscription.getFarTenor().getMnemonic(),
								rateSubscription.getTradingCurrency().getCode(), 
								rateSubscription.getAmount(),
								rateSubscription.getFarAmount());
						}
						else {
							quote = quotes.getQuote(
								rateSubscription.getBuySell().getName(), 
								rateSubscription.getTenor().getMnemonic(),
								rateSubscription.getTradingCurrency().getCode(), 
								rateSubscription.getAmount());
						}
						log.info("Quote - " + quote);
						// Untradable or invalid quotes return before the notify, so the waiter
						// keeps waiting for a later update or for its timeout.
						if (!quote.isTradable()) {
							log.info("Quote not tradable ");
							
							//ignore untradable quotes
							return;
						}
						if (!quote.isValid()) {
							log.info("Quote not valid");
	
							//ignore invalid quotes
							return;
						}			
						
						// Both the full Quotes and the chosen Quote are stored before the waiter
						// is woken.
						quoteReceiver.setQuotes(quotes);
						quoteReceiver.setQuote(quote);
					}
					catch (FxApiException e) {
						// A lookup failure is logged and returns without notify, so the waiter may
						// time out.
						log.error("Exception trying to get quote:rateSubscription=" + rateSubscription, e);
						return;
					}
				}
				// Takes the receiver's monitor, which waitForQuotes holds until it calls wait(),
				// so this notify cannot happen before the waiter is waiting.
				synchronized (quoteReceiver) { 
					quoteReceiver.notify();
				}
			}
		}
		
		/**
		 * Error, warning, info and debug callbacks are ignored.
		 */
		public void onError(String error) {

		}
		
		public void onWarning(String warning) {
		
		}
		
		public void onInfo(String info) {

		}
		
		public void onDebug(String debug) {

		}
		
		public void onSubscriptionEnded(String streamId) {
	
			log.info("onSubscriptionEnded - " + streamId);
			
			// Wakes the waiter without storing anything, so unless a quote was stored earlier
			// synchronousReceive throws at once instead of waiting for the timeout.
			QuoteReceiver quoteReceiver = (QuoteReceiver)quoteReceiverByStreamId.get(streamId);
			if (quoteReceiver != null) {
				synchronized (quoteReceiver) { 
					quoteReceiver.notify();
				}
			}
		}
	}
	
}
