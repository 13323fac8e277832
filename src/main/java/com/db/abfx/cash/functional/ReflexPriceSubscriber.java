/*
 * Cross-checks spot prices from two sources: ABFX quotes that arrive through FxApi callbacks, and
 * Reflex prices that CalculatedPriceCacheImpl computes from Reflex database caches. The
 * constructor connects to both sources, subscribes each configured currency pair and starts a
 * cleaner. After that, Reflex cache updates reprice the subscribed pair through ccyPairChanged,
 * and ABFX quotes arrive in onQuotes. Both sides store their per-amount prices in one
 * AbfxReflexQuotePairs entry keyed by a Reflex id string, and whichever side arrives second runs
 * compare and logs any mismatch. The mutable maps and flags that callbacks touch are accessed
 * under the lock object, and neither handler does work until both sources have produced data.
 */
package com.db.abfx.cash.functional;

import com.db.abfx.cash.common.domain.PriceConfig;
import com.db.abfx.cash.common.domain.RateComponents;
import com.db.abfx.cash.common.domain.spread.ClientProfile;
import com.db.abfx.cash.common.domain.spread.SpotTraderSpread;
import com.db.abfx.cash.common.service.client.ClientProfileRepository;
import com.db.abfx.cash.common.service.quote.RateComponentsRepository;
import com.db.abfx.cash.common.service.spread.SpotTraderSpreadRepository;
import com.db.reflex.cache.ArmCache;
import com.db.reflex.cache.Cache;
import com.db.reflex.cache.CacheListener;
import com.db.reflex.cache.CrossDependenciesCache;
import com.db.reflex.cache.OutputSpotRateCache;
import com.db.reflex.cache.SpotAdminConfigCache;
import com.db.reflex.cache.SpotAdminConfigCacheImpl;
import com.db.reflex.crosscalculator.CalculatedPrice;
import com.db.reflex.crosscalculator.CalculatedPriceCacheImpl;
import com.db.reflex.database.connection.DBConnection;
import com.db.reflex.database.connection.defaultImpl.DBConnectionImpl;
import com.db.reflex.database.load.ApplicationDataLoad;
import com.db.reflex.messages.config.ArmShade;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.config.CrossConfig;
import com.db.reflex.messages.config.LadderGroup;
import com.db.reflex.messages.config.LadderRung;
import com.db.reflex.messages.config.SubLadder;
import com.db.reflex.messages.rates.ReflexSpotPrice;
import com.db.reflex.messages.rates.SimplePrice;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.services.userauthenticator.UserAuthenticator;
import com.db.tradingplus.common.system.Registry;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.log4j.PropertyConfigurator;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;
import ratesapi.fx.FxApiListener;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.common.BuySell;
import ratesapi.fx.common.PriceQuotes;

/**
 * Subscribes to ABFX spot quotes and to the Reflex price caches, pairs the
 * quotes by their Reflex id and logs any mismatch between ABFX and Reflex rates.
 */
public class ReflexPriceSubscriber implements CacheListener {
	/**
	 * Type codes that the three cache listeners in connectToReflex pass to logReflexSpotRateInfo,
	 * to choose which cache's data is logged.
	 */
	public static final int BASE_SPOT_RATE = 0;
	public static final int ARM_SHADE = 1;
	public static final int CCY_CONFIG = 2;

    private DBConnection conn = null;
    private SpotAdminConfigCache spotAdminConfigCache;
    private CalculatedPriceCacheImpl spotCache;
    private OutputSpotRateCache outputSpotRateCache;
    private CrossDependenciesCache crossDependenciesCache;
    private ArmCache armCache;
	private FxApi fxApi;
	private FxApiListener fxApiListener;
    /**
     * Maps each ABFX subscription id to the QuoteConfig array of its quotes element. It is filled
     * only in subscribeToQuotes during construction and afterwards only read. Later code reads
     * element 0 for the pair, so each quotes element needs at least one quote child.
     */
    private Map quoteConfigsBySubscriptionId = new HashMap();
    /**
     * Maps a Reflex id string to the AbfxReflexQuotePairs that joins both sources. ccyPairChanged
     * and onQuotes write it and QuoteCleaner prunes it, always under lock.
     */
    private Map quoteByReflexId = new HashMap();
    /**
     * Serialises the FxApi quote callback, the Reflex cache listeners and the cleaner's timer
     * thread over quoteByReflexId, crossesSetByMajor and the two connected flags. The shared
     * DecimalFormat instances, which are not thread-safe, are also used only while it is held.
     */
    private final Object lock = new Object();
    /**
     * Set by the first ABFX quote and by the first CalculatedPriceCacheImpl update respectively,
     * and never cleared. Each side's handler returns early until the other side's flag is set.
     */
    private boolean abfxConnected;
    private boolean reflexConnected;
    private Timer timer = new Timer();
	private final static Log log = LogFactory.getLog(ReflexPriceSubscriber.class);
	/**
	 * Separate log categories under the class name, so Reflex inputs, Reflex outputs and ABFX
	 * outputs can each be switched to debug independently. The message builders guarded by
	 * isDebugEnabled cost nothing when a category is off.
	 */
	private final static Log reflexRatesInLog  = LogFactory.getLog(ReflexPriceSubscriber.class.getName() + ".reflexrates.in");
	private final static Log reflexRatesOutLog = LogFactory.getLog(ReflexPriceSubscriber.class.getName() + ".reflexrates.out");
	private final static Log abfxRatesOutLog   = LogFactory.getLog(ReflexPriceSubscriber.class.getName() + ".abfxrates.out");
	/**
	 * Up to ten decimals for rates and two for amounts, with trailing zeros dropped, e.g.
	 * 1.2345000000 prints as 1.2345.
	 */
	private static final DecimalFormat RATE_FORMAT   = new DecimalFormat("0.##########");
	private static final DecimalFormat AMOUNT_FORMAT = new DecimalFormat("0.##");
	/**
	 * Serves both as the idle time after which QuoteCleaner drops an entry and as the cleaner's
	 * period.
	 */
	public static final long QUOTES_TTL = 300000;  // = 5minutes
	/**
	 * Maps each non-calculated Reflex pair to every Cross or Reciprocal pair derived from it,
	 * directly or through other derived pairs. It is rebuilt on every spot admin config update.
	 */
	private Map crossesSetByMajor = new HashMap();

    public ReflexPriceSubscriber(String configResource)
    {
        try {
			// Looks on the system class loader first, then on the thread's context class loader.
			// If neither finds the resource, the IOException ends up wrapped in the
			// RuntimeException below.
			InputStream input = ClassLoader.getSystemResourceAsStream(configResource);
			if (input == null) {
                input = Thread.currentThread().getContextClassLoader().getResourceAsStream(configResource);
			}
			if (input == null) {
				throw new IOException("Configuration resource " + configResource + " not found");
			}
            Configuration config;
            try {
                // The stream is closed even when parsing fails.
                config = new DefaultConfigurationBuilder().build(input);
            } finally {
                input.close();
            }
			// The steps depend on each other's state, so they must stay in this order.
			// connectToAbfx sets the fxApi that subscribeToQuotes uses, and connectToReflex
			// creates the caches that buildCrossesByMajor and synchronizeCcyConfigIds read.
			connectToAbfx(config);
        	connectToReflex(config.getChild("reflexEnv"));
			buildCrossesByMajor();
            synchronizeCcyConfigIds();
            subscribeToQuotes(config);
            // The first run is immediate; with an empty map it only logs a size of 0.
            timer.schedule(new QuoteCleaner(), 0, QUOTES_TTL);
        } catch (Exception e) {
            // The cleaner's timer thread and the ABFX connection would keep the process alive.
            timer.cancel();
            if (fxApi != null) {
                fxApi.disconnect();
            }
        	throw new RuntimeException(e);
        }
    }

	/**
	 * For each quotes element, subscribes one ABFX spot stream for its currencyPair and
	 * clientName, then builds one QuoteConfig per nested quote element holding the dealt currency
	 * and amount. An empty clientName is passed as-is to subscribeSpot. In the QuoteConfig it is
	 * replaced by the authenticated user's client id, which createLadderMap later uses to find the
	 * client's spread ladders.
	 */
	private void subscribeToQuotes(Configuration config) throws ConfigurationException, FxApiException {
		Configuration[] quoteConfigs = config.getChildren("quotes");
        UserAuthenticator ua = (UserAuthenticator) Registry.getInstance().lookup("UserAuthenticator");
		for (int i = 0; i < quoteConfigs.length; i++) {
			Configuration quoteConfig = quoteConfigs[i];
			String ccyPair = quoteConfig.getAttribute("currencyPair");
			String clientName = quoteConfig.getAttribute("clientName");
			String subscriptionId = fxApi.subscribeSpot(ccyPair, clientName);
			Configuration[] innerQuoteConfigs = quoteConfig.getChildren("quote");
			QuoteConfig[] subscriptionQuoteConfigs = new QuoteConfig[innerQuoteConfigs.length];
			for (int j = 0; j < innerQuoteConfigs.length; j++)
            {
                Configuration innerQuoteConfig = innerQuoteConfigs[j];
				subscriptionQuoteConfigs[j] = new QuoteConfig(ccyPair, clientName.equals("")?ua.getClientId():clientName, innerQuoteConfig);
			}
			quoteConfigsBySubscriptionId.put(subscriptionId, subscriptionQuoteConfigs);
		}
	}

	/**
	 * Copies every property name and value under connection into the FxApi singleton before
	 * connecting, and treats any non-zero result from connect as failure.
	 */
	public void connectToAbfx(Configuration config) throws Exception
    {
		fxApi = FxApi.getInstance();

		Configuration connConfig = config.getChild("connection");
		Configuration[] properties = connConfig.getChildren("property");
		for (int i = 0; i < properties.length; i++) {
			Configuration property = properties[i];
			String name = property.getAttribute("name");
			String value = property.getAttribute("value");
			fxApi.setProperty(name, value);
		}

		fxApiListener = new FxApiListenerImpl();
		if (fxApi.connect(fxApiListener) != 0) {
			log.error("Connect failed");
			throw new RuntimeException("Connect failed");
		}
		log.info("Connection successfull");
	}

	/**
	 * Connects to the Reflex database using the alias attribute and the rmsDatabase, rmsUsername,
	 * rmsPassword and environment children of reflexEnv, loads application data, then builds the
	 * caches. CalculatedPriceCacheImpl is built on the other four, and only it reports to
	 * onCacheUpdate. The other three listeners feed the debug log; the spot admin config listener
	 * also rebuilds crossesSetByMajor.
	 */
	private void connectToReflex(Configuration config) throws Exception
    {
        log.info("Connecting to database.");
        conn = new DBConnectionImpl();

        String environment = config.getChild("environment").getValue();
        conn.connect(config.getAttribute("alias"),
            config.getChild("rmsDatabase").getValue(),
            config.getChild("rmsUsername").getValue(),
            config.getChild("rmsPassword").getValue(),
            environment);

        ApplicationDataLoad.loadConfiguration(conn, environment);

        log.info("Creating caches");
		spotAdminConfigCache = new SpotAdminConfigCacheImpl(conn);
		spotAdminConfigCache.addCacheListener(new CacheListener() {
            public void onCacheUpdate(Object key, Object value, Object oldValue) {
                buildCrossesByMajor();	
                logReflexSpotRateInfo(CCY_CONFIG, (String) key);
            }
        });
		armCache = new CustomArmCacheImpl(conn);
		armCache.addCacheListener(new CacheListener() {
			public void onCacheUpdate(Object key, Object value, Object oldValue) {
				logReflexSpotRateInfo(ARM_SHADE, (String) key);
			}
		});
		outputSpotRateCache = new OutputSpotRateCache();
		outputSpotRateCache.addCacheListener(new CacheListener() {
			public void onCacheUpdate(Object key, Object value, Object oldValue) {
				logReflexSpotRateInfo(BASE_SPOT_RATE, (String) key);
			}
		});
		crossDependenciesCache = new CrossDependenciesCache(spotAdminConfigCache, true);
        spotCache = new CalculatedPriceCacheImpl(spotAdminConfigCache, armCache,
		    outputSpotRateCache, crossDependenciesCache, false, null);
        spotCache.addCacheListener(this);

		log.info("Price Subscriber Initialised successfully");
	}

	/**
	 * Handles updates from CalculatedPriceCacheImpl. Any update marks Reflex as live, so the only
	 * remaining gate is whether an ABFX quote has arrived. The pair is taken from a
	 * CalculatedPrice, CcyConfig or ArmShade value, and other value types are ignored. Any
	 * exception, including the RuntimeException from createLadderMap, is logged here rather than
	 * propagated to the cache.
	 */
	public void onCacheUpdate(Object key, Object value, Object oldValue) {
        synchronized (lock) {
            reflexConnected = true;
            if (!reflexConnected || !abfxConnected) return;
            try
            {
                if (value instanceof CalculatedPrice)
                {
                    CalculatedPrice cp = (CalculatedPrice) value;
                    String ccyPair = cp.getCcyPair();
                    ccyPairChanged(ccyPair);
                }
                else if (value instanceof CcyConfig)
                {
                    CcyConfig cc = (CcyConfig) value;
                    String ccyPair = cc.getCcyPair();
                    ccyPairChanged(ccyPair);
                } else if (value instanceof ArmShade)
                {
                    ArmShade as = (ArmShade) value;
                    String ccyPair = as.getCcyPair();
                    ccyPairChanged(ccyPair);
                }
			} catch (Exception e)
            {
				log.error("Exception while obtaining Reflex prices", e);
			}
		}
	}

    /**
     * Reprices every subscription whose pair equals ccyPair exactly. For each QuoteConfig it asks
     * the CalculatedPrice for the dealt currency and amount using the client's ladder map, then
     * stores the array under the current Reflex id. A new entry waits for ABFX. An existing entry
     * is compared only if its ABFX bid and ask arrays are present, and a failed comparison is
     * logged as an error.
     */
    private void ccyPairChanged(String ccyPair)
    {
        for (Iterator it = quoteConfigsBySubscriptionId.values().iterator(); it.hasNext();)
        {
            QuoteConfig[] quoteConfigs = (QuoteConfig[]) it.next();
            // Element 0 gives the pair, since all QuoteConfigs of one subscription share it.
            String subscribedCcyPair = quoteConfigs[0].ccyPair;
            if (subscribedCcyPair.equals(ccyPair))
            {
                CalculatedPrice cp = spotCache.getPrice(subscribedCcyPair);
                SimplePrice[] reflexQuotes = new SimplePrice[quoteConfigs.length];
                // Built once per subscription from the current cache state. It must equal the id
                // ABFX reports for the same inputs; otherwise the two sides land in different
                // entries and are never compared.
                String reflexId = buildReflexId(subscribedCcyPair);
                for (int j = 0; j < quoteConfigs.length; j++)
                {
                    QuoteConfig quoteConfig = quoteConfigs[j];
                    reflexQuotes[j] = cp.getPrice(quoteConfig.ccy, quoteConfig.amount, createLadderMap(quoteConfig.clientId, subscribedCcyPair));
                    if (reflexRatesOutLog.isDebugEnabled())
                    {
                        StringBuffer sb = new StringBuffer();
                        sb.append("[REFLEX OUT] - ").append(subscribedCcyPair);
                        sb.append(" bid=").append(RATE_FORMAT.format(reflexQuotes[j].getBid()));
                        sb.append(" | ask=").append(RATE_FORMAT.format(reflexQuotes[j].getAsk()));
                        sb.append(" | ").append(reflexQuotes[j].isTradeable()).append("/").append(reflexQuotes[j].isTradeable());
                        sb.append(" | ").append(AMOUNT_FORMAT.format(quoteConfig.amount));
                        sb.append(" | ").append(quoteConfig.ccy).append(" | ").append(reflexId);
                        reflexRatesOutLog.debug(sb.toString());
                    }
                }
                // A new id means inputs differ from every stored entry, e.g. a new base rate
                // header id, so these Reflex prices wait for an ABFX quote carrying the same id.
                if (!quoteByReflexId.containsKey(reflexId))
                {
                    AbfxReflexQuotePairs prices = new AbfxReflexQuotePairs();
                    prices.reflexId = reflexId;
                    prices.quoteConfigs = quoteConfigs;
                    prices.reflexQuotes = reflexQuotes;
                    prices.lastAccessedTimestamp = System.currentTimeMillis();
                    quoteByReflexId.put(reflexId, prices);
                } else
                {
                    AbfxReflexQuotePairs prices = (AbfxReflexQuotePairs) quoteByReflexId.get(reflexId);
                    prices.reflexQuotes = reflexQuotes;
                    prices.lastAccessedTimestamp = System.currentTimeMillis();
                    if (prices.bidQuotes != null && prices.askQuotes != null)
                    {
                        prices.compare();
                        if (!prices.checkPassed)
                            log.error(prices.errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Copies the rate components repository's unique id into the Reflex CcyConfig change id when
     * Reflex still has 0 and the repository value is positive. For example, Reflex 0 and
     * repository "42" gives 42, while a Reflex value of 17 is left alone. A unique id that is not
     * a decimal long makes Long.parseLong throw and fails construction. The change id feeds the
     * CcyConfigIds section of buildReflexId.
     */
    private void synchronizeCcyConfigIds()
    {
        RateComponentsRepository rateComponentsCache = (RateComponentsRepository) Registry.getInstance().lookup("RateComponentsRepository");
        CcyPair[] ccyPairs = rateComponentsCache.getCcyPairs();
        for (int i = 0; i < ccyPairs.length; i++)
        {
            CcyPair ccyPair = ccyPairs[i];
            PriceConfig rcPriceConfig = rateComponentsCache.getPriceConfig(ccyPair);
            CcyConfig saPriceConfig = spotAdminConfigCache.getCcyConfig(ccyPair.getCode());
            long changeId = Long.parseLong(rcPriceConfig.getUniqueId());
            if (saPriceConfig.getConfigChangeID() == 0 && changeId > 0)
            {
                saPriceConfig.setConfigChangeID(changeId);
            }
        }
    }

    /**
     * Maps each component pair code of ccyPair to the ladder name in the client's spot trader
     * spread. The client profile is looked up by clientId under a fixed second key. A major
     * component whose CcyConfig has no ladder of that name throws; onCacheUpdate logs that, and
     * the pair is not repriced.
     */
    private Map createLadderMap(String clientId, String ccyPair)
    {
        RateComponentsRepository rateComponentsCache = (RateComponentsRepository) Registry.getInstance().lookup("RateComponentsRepository");
        RateComponents rateComponents = rateComponentsCache.getCurrentRateComponents(CcyPair.createCcyPair(ccyPair));
        ClientPK clientPK = ClientPK.valueOf(clientId, "DBAG");
        Map map = new HashMap();
        ClientProfileRepository clientProfileCache = (ClientProfileRepository) Registry.getInstance().lookup("ClientProfileRepository");
        ClientProfile clientProfile = clientProfileCache.findClientProfileByClientPK(clientPK);
        SpotTraderSpreadRepository spotTraderSpreadCache = (SpotTraderSpreadRepository) Registry.getInstance().lookup("SpotTraderSpreadRepository");
        SpotTraderSpread spotTraderSpread = spotTraderSpreadCache.findSpotTraderSpreadByClientPk(clientProfile.getClientPK());
        CcyPair[] ccyPairs = rateComponents.getCcyPairs();
        for (int i = 0; i < ccyPairs.length; i++)
        {
            CcyPair componentPair = ccyPairs[i];
            String ladderName = spotTraderSpread.getLadderName(componentPair);
            map.put(componentPair.getCode(), ladderName);
            PriceConfig priceConfig = rateComponents.getPriceConfig(componentPair);
            if (priceConfig.isMajor() && priceConfig.getCcyConfig().getLadder(ladderName) == null)
            {
                throw new RuntimeException(componentPair + " spread settings invalid for " + clientPK.format());
            }
        }
        return map;
    }

    /**
     * Builds the key under which ABFX and Reflex prices for a pair meet, from the pair's
     * components. It uses the base spot rate header id after its first colon (for components that
     * are neither Cross nor Reciprocal and have a rate), every component's change id, and the last
     * ARM message id and timestamp where an id exists. Sorted maps fix the pair order. For
     * example, EURUSD with header X:123 and change id 7, plus USDJPY with X:456 and change id 9,
     * gives BaseSpotRateIds:EURUSD:123;USDJPY:456;CcyConfigIds:EURUSD:7;USDJPY:9;ArmShadeIds:
     */
    private String buildReflexId(String ccyPair)
    {
        SortedMap baseSpotRateIds = new TreeMap(); 
        SortedMap ccyConfigIds = new TreeMap();
        SortedMap armShadeIds = new TreeMap();
        RateComponentsRepository rateComponentsCache = (RateComponentsRepository) Registry.getInstance().lookup("RateComponentsRepository");
        RateComponents rateComponents = rateComponentsCache.getCurrentRateComponents(CcyPair.createCcyPair(ccyPair));
        CcyPair[] ccyPairs = rateComponents.getCcyPairs();
        for (int i = 0; i < ccyPairs.length; i++)
        {
            CcyPair componentPair = ccyPairs[i];
            String ccyPairS = componentPair.getCode();
            CcyConfig config = spotAdminConfigCache.getCcyConfig(ccyPairS);
            ccyConfigIds.put(ccyPairS, String.valueOf(config.getConfigChangeID()));
            // Computed even when the message id is null, but only the guarded put below uses it.
            // There the pair is prefixed again, giving entries such as EURUSD:EURUSD:id:ts in the
            // final string.
            String armShadeId = ((CustomArmCacheImpl) armCache).getLastArmMessageId(ccyPairS) + ':' +
                ((CustomArmCacheImpl) armCache).getLastArmMessageTimestamp(ccyPairS);
            if (((CustomArmCacheImpl) armCache).getLastArmMessageId(ccyPairS) != null)
                armShadeIds.put(ccyPairS, ccyPairS + ':' + armShadeId);
            if (!config.getSource().equalsIgnoreCase("Cross") && 
                !config.getSource().equalsIgnoreCase("Reciprocal") &&
                outputSpotRateCache.getPrice(ccyPairS) != null)
            {
                String baseId = outputSpotRateCache.getPrice(ccyPairS).getHeader().getID();
                // Keeps only the part after the first colon; with no colon, indexOf gives -1 and
                // the whole id is kept.
                baseId = baseId.substring(baseId.indexOf(':') + 1);
                baseSpotRateIds.put(ccyPairS, baseId);
            }
        }
        StringBuffer sb = new StringBuffer();
        sb.append("BaseSpotRateIds:");
        for (Iterator it = baseSpotRateIds.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            sb.append(entry.getKey()).append(':').append(entry.getValue()).append(';');
        }
        sb.append("CcyConfigIds:");
        for (Iterator it = ccyConfigIds.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            sb.append(entry.getKey()).append(':').append(entry.getValue()).append(';');
        }
        sb.append("ArmShadeIds:");
        for (Iterator it = armShadeIds.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            sb.append(entry.getKey()).append(':').append(entry.getValue()).append(';');
        }
        return sb.toString();
    }


    /**
     * Writes a debug line about a Reflex input for ccyPair. It does so only when the
     * reflexrates.in category is at debug and ccyPair is either a subscribed pair or, via
     * crossesSetByMajor, a major from which some subscribed pair is derived. type picks the
     * source: the base spot rate with its id, change id, odd pip and ARM message; the ARM shade;
     * or the CcyConfig, plus its active ladder rungs for non-calculated pairs.
     */
    private void logReflexSpotRateInfo(int type, String ccyPair) {
		synchronized (lock) {
			if (!reflexRatesInLog.isDebugEnabled()) return;
			boolean logging = false;
			for (Iterator it = quoteConfigsBySubscriptionId.values().iterator(); it.hasNext();) {
				String subscribedCcyPair = ((QuoteConfig[]) it.next())[0].ccyPair;
				// && binds tighter than ||, so this reads: exact match, or ccyPair has a derived
				// set that contains the subscribed pair.
				if (ccyPair.equals(subscribedCcyPair) || crossesSetByMajor.get(ccyPair) != null && ((Set) crossesSetByMajor.get(ccyPair)).contains(subscribedCcyPair)) {
					logging = true;
					break;
				}
			}
			if (!logging) return;
			switch (type) {
				case BASE_SPOT_RATE: {
					StringBuffer sb = new StringBuffer("[ REFLEX IN] - " + ccyPair + " ");
					ReflexSpotPrice price = outputSpotRateCache.getPrice(ccyPair);
					// No line is logged when the cache holds no price for the pair.
					if (price == null) return;
					String id = price.getHeader().getID();
					id = id.substring(id.indexOf(':') + 1);
					String changeId = String.valueOf(spotAdminConfigCache.getCcyConfig(ccyPair).getConfigChangeID());
					String armId = ((CustomArmCacheImpl) armCache).getLastArmMessageId(ccyPair);
					String armTs = ((CustomArmCacheImpl) armCache).getLastArmMessageTimestamp(ccyPair);
					// An empty bracket pair is logged when either ARM value is missing.
					String armShade = (armId == null || armTs == null) ? "" : (armId + ':' + armTs);
					sb.append(RATE_FORMAT.format(price.getBid()));
					sb.append('/');
					sb.append(RATE_FORMAT.format(price.getAsk()));
					sb.append(" [").append(id).append(']');
					sb.append(' ').append(changeId);
					sb.append(' ').append(armCache.getOddPip(ccyPair));
					sb.append(' ').append('[').append(armShade).append(']');
					reflexRatesInLog.debug(sb.toString());
					break;
				}
				case ARM_SHADE: {
					ArmShade armShade = armCache.getArmShade(ccyPair);
					reflexRatesInLog.debug("[ REFLEX IN] - [shade] " + armShade.getCcyPair() + " " + armShade.getShade() + " " + armShade.getOddPip());
					break;
				}
				case CCY_CONFIG: {
					CcyConfig ccyConfig = spotAdminConfigCache.getCcyConfig(ccyPair);
					StringBuffer sb = new StringBuffer();
					sb.append(ccyPair);
					sb.append(" ").append(ccyConfig.getConfigChangeID());
					sb.append(" ").append(ccyConfig.getManualTradeable() ? "tradable" : "untradable");
					if (ccyConfig.getSource().equalsIgnoreCase("Cross")) {
						CrossConfig cc = ccyConfig.getCrossConfig();
						sb.append(" [cross: ").append(cc.getCcyPair1()).append(cc.isDivision() ? " / " : " * ").append(cc.getCcyPair2()).append("]");
					} else if (ccyConfig.getSource().equalsIgnoreCase("Reciprocal")) {
						sb.append(" [reciprocal]");
					} else {
						sb.append(" [source: ").append(ccyConfig.getSource()).append("]");
					}
					sb.append(" ").append(ccyConfig.getOwner());
					sb.append(" ").append(ccyConfig.getValueDate());
					sb.append(" ").append(ccyConfig.getManualShade());
					sb.append(" ").append(ccyConfig.getTicksize()).append("/").append(ccyConfig.getDispayDecimals());
					reflexRatesInLog.debug("[ REFLEX IN] - [price-config] " + sb.toString());
					if (!ccyConfig.isCalculated()) {
						LadderGroup[] ladderGroups = ccyConfig.getLadders();
						for (int j = 0; j < ladderGroups.length; j++) {
							LadderRung[] rungs = ladderGroups[j].getActiveSubLadder().getRungs();
							for (int i = 0; i < rungs.length; i++) {
								sb = new StringBuffer();
								sb.append(ccyPair);
								SubLadder subLadder = ladderGroups[j].getActiveSubLadder();
								sb.append(" ").append(subLadder.getGroupName()).append(" ").append(subLadder.getSubName());
								if (subLadder.isActive()) sb.append(" active");
								if (subLadder.isAlwaysTradeable()) sb.append(" always-tradable");
								// Limits print in millions and spreads in ticks. For example, a
								// limit of 5000000 prints 5.0 mio, and a min spread of 0.0002 with
								// tick size 0.0001 prints 2; rounding absorbs floating error in
								// the division.
								sb.append(": ").append(rungs[i].getMaxTradingLimit() / 1000000.0).append(" mio ");
								sb.append(Math.round(rungs[i].getMinSpread() / ccyConfig.getTicksize()));
								sb.append("/");
								sb.append(Math.round(rungs[i].getMaxSpread() / ccyConfig.getTicksize()));
								sb.append(" ").append(rungs[i].getBook());
								reflexRatesInLog.debug("[ REFLEX IN] - [price-config] " + sb.toString());
							}
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * For each non-calculated pair in the spot admin config cache, replaces its set with a fresh
	 * one and fills it through putDependentCcyPairs. It holds lock because the config listener
	 * also calls it, while logReflexSpotRateInfo reads the map under the same lock.
	 */
	private void buildCrossesByMajor() {
		synchronized (lock) {
			for (Iterator it = ((Cache) spotAdminConfigCache).keySet().iterator(); it.hasNext();) {
				String ccyPair = (String) it.next();
				CcyConfig ccyConfig = spotAdminConfigCache.getCcyConfig(ccyPair);
				if (!ccyConfig.isCalculated()) {
					crossesSetByMajor.put(ccyPair, new HashSet());
					putDependentCcyPairs(ccyPair, ccyPair);
				}
			}
		}
	}

	/**
	 * Adds to majorCcyPair's set every Cross pair that has dependsOnCcyPair as either leg, and
	 * every Reciprocal pair whose swapped currencies equal dependsOnCcyPair, then recurses from
	 * each added pair. For example, with major EURUSD, reciprocal USDEUR matches because EUR plus
	 * USD is EURUSD. A cross EURJPY with legs EURUSD and USDJPY is added, and then its own
	 * dependents are searched. The substring split assumes six-character codes.
	 */
	private void putDependentCcyPairs(String majorCcyPair, String dependsOnCcyPair) {
		for (Iterator it = ((Cache) spotAdminConfigCache).keySet().iterator(); it.hasNext();) {
			String ccyPair = (String) it.next();
			CcyConfig ccyConfig = spotAdminConfigCache.getCcyConfig(ccyPair);
			if (ccyConfig.getSource().equalsIgnoreCase("Cross") &&
					(ccyConfig.getCrossConfig().getCcyPair1().equals(dependsOnCcyPair) ||
							ccyConfig.getCrossConfig().getCcyPair2().equals(dependsOnCcyPair)) ||
					ccyConfig.getSource().equalsIgnoreCase("Reciprocal") &&
							(ccyPair.substring(3) + ccyPair.substring(0, 3)).equals(dependsOnCcyPair)) {
				((Set) crossesSetByMajor.get(majorCcyPair)).add(ccyPair);
				putDependentCcyPairs(majorCcyPair, ccyPair);
			}
		}
	}

	/**
	 * Both arguments are optional: the first names the XML configuration resource and the second
	 * the log4j properties file, each with a default. Log4j is configured first so that
	 * construction is logged. The shutdown hook disconnects from ABFX on normal exit and also on
	 * the System.exit call in onConnectionChanged.
	 */
	public static void main(String[] args) {
    	try {
			PropertyConfigurator.configure(args.length > 1 ? args[1] : "reflexpricesubscriber.cfg");
			final ReflexPriceSubscriber rps = new ReflexPriceSubscriber(args.length > 0 ? args[0] : "reflexpricesubscriber.xml");
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() { public void run() {rps.fxApi.disconnect();}}));
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Receives FxApi callbacks and acts only on connection changes and quotes; debug, info,
	 * warning and error messages and subscription ends are ignored.
	 */
	private class FxApiListenerImpl implements FxApiListener {

		public void onDebug(String msg) {
			// do nothing.
		}

		public void onError(String msg) {
			// do nothing.
		}

		public void onInfo(String msg) {
			// do nothing.
		}

		public void onWarning(String msg) {
			// do nothing.
		}

		/**
		 * Logs the status name for codes 0 to 2 and UNKNOWN otherwise. On DISCONNECTED the process
		 * exits with status 0, which runs the shutdown hook registered in main.
		 */
		public void onConnectionChanged(int connectionStatus) {
			String status = "UNKNOWN";
			switch (connectionStatus) {
				case 0:
					status = "CONNECTED";
					break;
				case 1:
					status = "DISCONNECTED";
					break;
				case 2:
					status = "UNAVAILABLE";
					break;
				default:
					break;
			}
			log.warn("connection changed " + status);
			if (connectionStatus == 1) {
				System.exit(0);
			}
		}

		/**
		 * For each QuoteConfig of the subscription, collects the ABFX bid and ask quotes for the
		 * dealt currency and amount and stores them under the Reflex id carried by the quotes. If
		 * Reflex prices are already stored under that id, both sides are compared and a mismatch
		 * is logged. Quotes for unknown subscription ids, and all quotes before the first Reflex
		 * price update, are dropped. Only FxApiException is caught here.
		 */
		public void onQuotes(Quotes quotes) {
			synchronized (lock) {
                // Marks ABFX as live on the first rateComponents, so that Reflex updates are processed from
                // then on.
                abfxConnected = true;
			    if (!reflexConnected || !abfxConnected) {
                    return;
                }
                try
                {
                    if (!quoteConfigsBySubscriptionId.containsKey(quotes.getSubscriptionId()))
                    {
                        return;
                    }
                    QuoteConfig[] quoteConfigs = (QuoteConfig[]) quoteConfigsBySubscriptionId.get(quotes.getSubscriptionId());
                    Quote[] bidQuotes = new Quote[quoteConfigs.length];
                    Quote[] askQuotes = new Quote[quoteConfigs.length];
                    // The cast reads the Reflex id that ABFX attaches; it must equal the result of
                    // buildReflexId for the pairing to work.
                    String reflexId = ((PriceQuotes) quotes).getSpotReflexId();
                    for (int j = 0; j < quoteConfigs.length; j++) {
                        QuoteConfig quoteConfig = quoteConfigs[j];
                        // The rateComponents is looked up by the BuySell name for each side. Each side is
                        // derived from the dealt currency and the pair, not fixed to bid or ask.
                        String bidBuySell = BuySell.valueOf(MarketSide.BID, Ccy.createCcy(quoteConfig.ccy), CcyPair.createCcyPair(quoteConfig.ccyPair)).getName();
                        String askBuySell = BuySell.valueOf(MarketSide.ASK, Ccy.createCcy(quoteConfig.ccy), CcyPair.createCcyPair(quoteConfig.ccyPair)).getName();
                        bidQuotes[j] = quotes.getQuote(bidBuySell, "SPOT", quoteConfig.ccy, quoteConfig.amount);
                        askQuotes[j] = quotes.getQuote(askBuySell, "SPOT", quoteConfig.ccy, quoteConfig.amount);
                        if (abfxRatesOutLog.isDebugEnabled()) {
                            StringBuffer sb = new StringBuffer();
                            sb.append("[  ABFX OUT] - ").append(quotes.getCurrencyPair());
                            sb.append(" bid=").append(RATE_FORMAT.format(bidQuotes[j].getSpotRate()));
                            sb.append(" | ask=").append(RATE_FORMAT.format(askQuotes[j].getSpotRate()));
                            sb.append(" | ").append(bidQuotes[j].isTradable()).append("/").append(askQuotes[j].isTradable());
                            sb.append(" | ").append(AMOUNT_FORMAT.format(quoteConfig.amount));
                            sb.append(" | ").append(quoteConfig.ccy).append(" | ").append(reflexId);
                            abfxRatesOutLog.debug(sb.toString());
                        }
                    }
                    if (!quoteByReflexId.containsKey(reflexId))
                    {
                        AbfxReflexQuotePairs prices = new AbfxReflexQuotePairs();
                        prices.reflexId = reflexId;
                        prices.quoteConfigs = quoteConfigs;
                        prices.bidQuotes = bidQuotes;
                        prices.askQuotes = askQuotes;
                        prices.lastAccessedTimestamp = System.currentTimeMillis();
                        quoteByReflexId.put(reflexId, prices);
                    } else
                    {
                        AbfxReflexQuotePairs prices = (AbfxReflexQuotePairs) quoteByReflexId.get(reflexId);
                        prices.bidQuotes = bidQuotes;
                        prices.askQuotes = askQuotes;
                        prices.lastAccessedTimestamp = System.currentTimeMillis();
                        if (prices.reflexQuotes != null)
                        {
                            prices.compare();
                            if (!prices.checkPassed)
                                log.error(prices.errorMessage);
                        }
                    }
                } catch (FxApiException e)
                {
                    log.error("Exception while obtaining ABFX prices", e);
                }
            }
		}

		public void onSubscriptionEnded(String subscriptionId) {
			// do nothing.
		}

	}

    /**
     * Dealt currency and amount for one price check within a subscription, together with the pair
     * and the resolved client id. The amount is read as a float and widened to double.
     */
    private static class QuoteConfig {

        private String clientId;
        private String ccyPair;
        private String ccy;
        private double amount;

        public QuoteConfig(String ccyPair, String clientId, Configuration quoteConfig)
            throws ConfigurationException
        {
            this.ccyPair = ccyPair;
            this.clientId = clientId;
            this.ccy = quoteConfig.getAttribute("ccy");
            this.amount = quoteConfig.getAttributeAsFloat("amount");
        }

    }

    /**
     * Joins ABFX and Reflex prices for one Reflex id. The three price arrays are index-aligned
     * with quoteConfigs, and each side replaces only its own arrays. Both sides refresh
     * lastAccessedTimestamp, so QuoteCleaner keeps active entries.
     */
    private class AbfxReflexQuotePairs {
        private String reflexId;
        private QuoteConfig[] quoteConfigs;
        private Quote[] bidQuotes;
        private SimplePrice[] reflexQuotes;
        private Quote[] askQuotes;
        private long lastAccessedTimestamp;
        /**
         * Compares an amount only when the Reflex quote and both ABFX quotes are tradable. The
         * ABFX near rate must match the Reflex bid or ask within 1e-15, which for rates near 1
         * allows only a few units of double rounding. For example, ABFX bid 1.2345 against Reflex
         * bid 1.23451 differs by 1e-5, so the check fails and adds "Amount = 1000000; Ccy = EUR:
         * Mismatch of ABFX bid 1.2345 and Reflex bid 1.23451. ". The result is reset on each call.
         */
        private void compare()
        {
            checkPassed = true;
            errorMessage = "";
            for (int k = 0; k < quoteConfigs.length; k++)
            {
                SimplePrice reflexQuote = reflexQuotes[k];
                Quote bidQuote = bidQuotes[k];
                Quote askQuote = askQuotes[k];
                if (reflexQuote.isTradeable() && bidQuote.isTradable() && askQuote.isTradable())
                {
                    if (Math.abs(bidQuote.getNearRate() - reflexQuote.getBid()) > 1e-15)
                    {
                        checkPassed = false;
                        errorMessage += "Amount = " + AMOUNT_FORMAT.format(quoteConfigs[k].amount) +
                            "; Ccy = " + quoteConfigs[k].ccy +
                            ": Mismatch of ABFX bid " + RATE_FORMAT.format(bidQuote.getNearRate()) +
                            " and Reflex bid " + RATE_FORMAT.format(reflexQuote.getBid()) + ". ";
                    }
                    if (Math.abs(askQuote.getNearRate() - reflexQuote.getAsk()) > 1e-15)
                    {
                        checkPassed = false;
                        errorMessage += "Amount = " + AMOUNT_FORMAT.format(quoteConfigs[k].amount) +
                            "; Ccy = " + quoteConfigs[k].ccy +
                            ": Mismatch of ABFX ask " + RATE_FORMAT.format(askQuote.getNearRate()) +
                            " and Reflex ask " + RATE_FORMAT.format(reflexQuote.getAsk()) + ". ";
                    }
                }
            }
            // The pair and Reflex id are prepended once, after all amounts have been checked, and
            // only on failure.
            if (!checkPassed)
            {
                errorMessage = "CcyPair = " + quoteConfigs[0].ccyPair + "; Reflex Id: " + reflexId + ". " + errorMessage;
            }
        }
        /**
         * Outcome of the last compare call; the caller reads it immediately afterwards.
         */
        private boolean checkPassed = true;
        private String errorMessage = "";

    }

    /**
     * Drops entries that neither side has touched for more than QUOTES_TTL. It warns for each
     * dropped entry that lacked Reflex or ABFX prices and counts those that had both as matches.
     * Because it also runs every QUOTES_TTL, an idle entry can survive almost twice that: touched
     * 1 ms after a run at T, it is still within the limit at T+300000 and is removed at T+600000.
     */
    private class QuoteCleaner extends TimerTask
    {
        public void run()
        {
            synchronized (lock)
            {
                int count = 0;
                for (Iterator it = quoteByReflexId.entrySet().iterator(); it.hasNext();)
                {
                    Map.Entry entry = (Map.Entry) it.next();
                    AbfxReflexQuotePairs value = (AbfxReflexQuotePairs) entry.getValue();
                    if (value.lastAccessedTimestamp + QUOTES_TTL < System.currentTimeMillis())
                    {
                        boolean ok = true;
                        if (value.reflexQuotes == null)
                        {
                            ok = false;
                            log.warn("No reflex quotes for " + entry.getKey());
                        }
                        if (value.bidQuotes == null || value.askQuotes == null)
                        {
                            ok = false;
                            log.warn("No ABFX quotes for " + entry.getKey());
                        }
                        if (ok) count++;
                        // Removal goes through the iterator, so the map can shrink during
                        // iteration without a ConcurrentModificationException.
                        it.remove();
                    }
                }
                log.warn("Map size after cleanup: " + quoteByReflexId.size() + ". " + count + " matches erased");
            }
        }
    }
}
