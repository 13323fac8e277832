/*
 * Replays trades recorded in a database as new trade requests against a trading server, spacing
 * them by their original request times. main opens a session for login commands and one session
 * per client realm, starts the rates API and logging, and reads an XML configuration named by the
 * first argument. It then connects the API and opens the database. For each selected row it logs
 * the user in and subscribes the currency pair, each at most once. It rebuilds a Price from
 * pricing services found in a registry, writes the recorded rates onto its legs, and publishes the
 * serialized trade request, an occasional blotter query and two affirmation updates on that
 * client's commands channel. Static sets, sessions and timing fields are shared by main, login and
 * subscribe, so the login session and the API helper must be initialised before either helper
 * runs.
 */
package ratesapi.fx.test;

import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.PriceLeg;
import com.db.abfx.cash.common.domain.RateType;
import com.db.abfx.cash.common.service.fwdcomponentsrepository.FwdComponentsRepository;
import com.db.abfx.cash.common.service.fwdpricer.FwdPricer;
import com.db.abfx.cash.common.service.pricefactory.PriceFactory;
import com.db.abfx.cash.common.service.spotpricer.SpotPricer;
import com.db.fxit.fxplusimpl.coreserver.trading.DefaultTradeRequest;
import com.db.fxit.fxplusimpl.coreserver.trading.DefaultTradeSortBy;
import com.db.fxit.fxplusimpl.gui.fxplusapplet.util.TradeRequestFactory;
import com.db.fxplus.coreserver.trading.TradeFilter;
import com.db.fxplus.coreserver.trading.TradeRequest;
import com.db.fxplus.coreserver.trading.TradeRequestSerializer;
import com.db.fxplus.coreserver.trading.TradeSortBy;
import com.db.tradingplus.common.command.CommandWrapper;
import com.db.tradingplus.common.comms.callwrapper.RemoteReference;
import com.db.tradingplus.common.comms.callwrapper.Request;
import com.db.tradingplus.common.comms.callwrapper.Utils;
import com.db.tradingplus.common.comms.realm.ChannelNameFactory;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.FinDate;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;
import com.db.tradingplus.common.enum_.GuiType;
import com.db.tradingplus.common.enum_.ProductType;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.system.Registry;
import com.db.tradingplus.server.command.login.ProductLoginCommand;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nReconnectHandler;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.log4j.PropertyConfigurator;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiException;
import ratesapi.fx.FxApiListener;
import ratesapi.fx.Quotes;

/**
 * Instances serve only as API listener and session reconnect handler. Every callback body below is
 * empty except onSubscriptionEnded and tryAgain.
 */
public class ServerStabilityTest implements FxApiListener, nReconnectHandler {
    private static Log log = LogFactory.getLog(FxApiStressBooker.class);
    /**
     * Formats whole numbers as exactly nine digits with no fraction and no grouping, so 42 becomes
     * "000000042"; the static block below applies these settings once at class load.
     */
    private static NumberFormat format9digits = NumberFormat.getInstance();

    static {
        format9digits.setMinimumIntegerDigits(9);
        format9digits.setMaximumIntegerDigits(9);
        format9digits.setMinimumFractionDigits(0);
        format9digits.setMaximumFractionDigits(0);
        format9digits.setGroupingUsed(false);
    }

    public static int pauseInMillis = 0;
    private static FxApiTestHelper fxApiTestHelper;

    /**
     * Holds user ids whose login publish returned normally. login checks this set and
     * failedTologinSet before sending anything, so each user is attempted at most once per run.
     */
    private static Set loggedinSet = new HashSet();
    /**
     * Holds user ids whose login threw. Their rows are skipped for the rest of the run and counted
     * in the row total but not as errors.
     */
    private static Set failedTologinSet = new HashSet();
    /**
     * Session to the realm that receives login commands. main creates and initialises it before
     * the first call to login.
     */
    private static nSession mySessionInt = null;
    /**
     * Secure realm addresses handed to the server at login, indexed by user id length modulo
     * three. clientNspRealms holds the plain address for the same index, and main publishes that
     * user's requests there. A ten-character id such as TEST.USER1 maps to index 1 in both arrays.
     */
    private static String[] clientRealms = {"nsps://messaging.example:10382", "nsps://messaging.example:10579", "nsps://messaging.example:10582"};
    private static String[] clientNspRealms = {"nsp://broker.example:10381", "nsp://messaging.example:10578", "nsp://messaging.example:10581"};

    /**
     * Currency pairs already handled by subscribe, including pairs whose subscription threw.
     */
    private static Set subscribedSet = new HashSet();

    /**
     * REQUEST_TIME of the first row that reaches the publishing step, paired with startTime as the
     * wall-clock origin of the replay. Zero means not yet fixed.
     */
    private static long firstTradeRequestTime = 0;
    private static long startTime = 0;
    /**
     * Running total of milliseconds by which rows were published later than their scheduled
     * offset.
     */
    private static long lostMillis = 0;

    public static void main(String[] argv) throws Exception {

        // A fresh ServerStabilityTest acts as reconnect handler for this session.
        mySessionInt = nSessionFactory.create(new nSessionAttributes(new String[]{"nsp://broker.example:10380"}),
                new ServerStabilityTest(), "SESSION_USER_PLACEHOLDER@localhost");

        mySessionInt.init();

        // Logs in one fixed user before the replay. It must follow init because login publishes on
        // mySessionInt.
        login("TEST.USER1", "CL0000001");

        fxApiTestHelper = new FxApiTestHelper();
        fxApiTestHelper.init();

        // One session per plain realm address. Both address arrays have three entries, so the
        // array size and the loop bound agree.
        nSession[] mySessionExt = new nSession[clientRealms.length];
        for (int i = 0; i < clientNspRealms.length; i++) {
            mySessionExt[i] = nSessionFactory.create(new nSessionAttributes(new String[]{clientNspRealms[i]}),
                    new ServerStabilityTest(), "SESSION_USER_PLACEHOLDER@localhost");

            mySessionExt[i].init();
        }

        // Logging is configured from a properties file on the classpath. A missing file stops the
        // run with the classpath in the message.
        String log4jPropertiesName = "fx-api-stress-log4j.properties";
        LogFactory.initialize("com.db.tradingplus.server.logging.Log4JLogFactory");
        URL url = FxApiTestHelper.class.getResource("/" + log4jPropertiesName);
        if (url == null)
            throw new RuntimeException("Unable to find log4j configuration file (" + log4jPropertiesName
                    + ") on classpath = " + System.getProperty("java.class.path"));
        PropertyConfigurator.configure(url);

        // argv[0] is a classpath resource path, not a file path. Running with no argument throws
        // ArrayIndexOutOfBoundsException here.
        String configPath = argv[0];

        log.info("Loading configuration from " + configPath);
        Configuration configuration = null;
        InputStream in = null;
        // A missing resource throws IOException out of main. A failure while closing the stream is
        // rethrown as a RuntimeException naming the path.
        try {
            in = FxApiTestHelper.class.getClassLoader().getResourceAsStream(configPath);
            if (in == null) {
                throw new IOException("Configuration resource " + configPath + " not found");
            }
            configuration = new DefaultConfigurationBuilder().build(in);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                throw new RuntimeException("Exception loading configuration from " + configPath, e);
            }
        }

        // Expects system/property and connection/property elements, each with name and value
        // attributes. A property without one of them makes getAttribute throw.
        Configuration[] sysProps = configuration.getChild("system").getChildren("property");
        Configuration[] connProps = configuration.getChild("connection").getChildren("property");
        
        // JVM system properties are set before the API connects, so they are already in place when
        // it connects.
        for ( int i = 0; i < sysProps.length; i++) {
        	System.setProperty(sysProps[i].getAttribute("name"), sysProps[i].getAttribute("value"));
        }
        
        for (int i = 0; i < connProps.length; i++) {
        	String name = connProps[i].getAttribute("name");
        	String value = connProps[i].getAttribute("value");
        	fxApiTestHelper.getFxApi().setProperty(name, value);
        }
        
		log.info("ABFX API Connecting...");
        // connect returns non-zero until it succeeds, each time with a new listener instance. The
        // loop retries every ten seconds with no limit.
        while (fxApiTestHelper.getFxApi().connect(new ServerStabilityTest()) != 0) {
	        // blocks until connected
			log.info("ABFX API Connecting...");
	        Thread.sleep(10000);
        }
		log.info("ABFX API Connected");
        
        // EURUSD is subscribed up front; other pairs are subscribed as rows first need them.
        subscribe("EURUSD");
        
        log.info("Connecting to database " + configuration.getChild("dbConnection").getChild("url").getValue() + "...");

        // Connection caching is turned on, with a ten-second login timeout. Only one connection is
        // taken from this data source, and it is closed in the finally below.
        OracleDataSource ds = new OracleDataSource();
        ds.setConnectionCachingEnabled(true);
        ds.setImplicitCachingEnabled(true);

        ds.setURL(configuration.getChild("dbConnection").getChild("url").getValue());
        ds.setUser(configuration.getChild("dbConnection").getChild("userName").getValue());
        ds.setPassword(configuration.getChild("dbConnection").getChild("password").getValue());
        ds.setConnectionCachingEnabled(true);
        ds.setLoginTimeout(10);

        Connection conn = ds.getConnection();

        // Divides the gaps between recorded request times. With 4, trades requested a minute apart
        // are replayed fifteen seconds apart. Zero makes the integer division in the pacing step
        // throw for every row, so every row counts as failed.
        int accelerator = Integer.parseInt(configuration.getChild("trades").getChild("accelerator").getValue());

        // Each of the four criteria is added only when its element exists. A missing child makes
        // getValue throw ConfigurationException, which is ignored. The id bounds are compared as
        // quoted strings; the time bounds are parsed with the given day-month-year pattern.
        String sql = "";
        try {
            sql += "'" + configuration.getChild("trades").getChild("fromId").getValue() + "'<=TRADE_ID AND ";
        } catch (ConfigurationException ex) {
        }
        try {
            sql += "TRADE_ID<='" + configuration.getChild("trades").getChild("toId").getValue() + "' AND ";
        } catch (ConfigurationException ex) {
        }
        try {
            sql += "To_Date('" + configuration.getChild("trades").getChild("fromTime").getValue() + "','DD-MM-YY HH24:MI:SS')<=t.TRADE_INPUT_TIME AND ";
        } catch (ConfigurationException ex) {
        }
        try {
            sql += "t.TRADE_INPUT_TIME<=To_Date('" + configuration.getChild("trades").getChild("toTime").getValue() + "','DD-MM-YY HH24:MI:SS') AND ";
        } catch (ConfigurationException ex) {
        }

        // Cuts the trailing four characters "AND " left by the last criterion present. At least
        // one criterion must be configured: with none, the empty string gives a negative end index
        // and main throws before any row is read.
        sql = sql.substring(0, sql.length() - 4);


        String report = "";

        // Start time for the total and average booking times in the report.
        long t1 = System.currentTimeMillis();

        try {

            log.info("Loading trades by: SELECT * FROM TRADES t, mis_trade_requests m WHERE " + sql + " AND t.request_ref=m.request_ref ORDER BY m.REQUEST_TIME");

            // Joins each trade to its request record and orders by REQUEST_TIME. This keeps the
            // pacing offsets non-decreasing, so rows go out in the order they were originally
            // requested.
            PreparedStatement stmt = conn.prepareStatement("SELECT * FROM TRADES t, mis_trade_requests m WHERE " + sql + " AND t.request_ref=m.request_ref ORDER BY m.REQUEST_TIME");
            stmt.execute();
            ResultSet rs = stmt.getResultSet();

            // no counts every row read, including rows skipped for failed login. error counts rows
            // whose processing threw.
            int no = 0;
            int error = 0;

            String userId = null;
            String clientId = null;
            String tradeId = null;
            String requestRef = null;
            String product = null;
            String dir = null;
            String lr = null;

            // Progress lines are stamped in GMT with UK month names.
            final SimpleDateFormat frmt = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS", Locale.UK);
            frmt.setTimeZone(TimeZone.getTimeZone("GMT"));

            while (rs.next()) {
                no++;


                try {

                    // load
                    userId = rs.getString("USER_ID");

                    clientId = rs.getString("CLIENT_ID");

                    // Rows whose user could not be logged in are skipped without counting as
                    // errors.
                    if (!login(userId, clientId)) continue;


                    tradeId = rs.getString("TRADE_ID");

                    if (no % 100 == 0) {
                        System.err.println(frmt.format(new Date()) + " Replaying no=" + no);
                    }

                    CcyPair ccyPair = CcyPair.createCcyPair(rs.getString("CCY_PAIR"));

                    // Subscribes the row's pair once per run, so the quotes for that pair have
                    // been requested before the pricers run.
                    subscribe(ccyPair.getCode());

                    // book
                    requestRef = "TEST:" + (new Date()).toString() + " " + no;
                    product = rs.getString("PRODUCT");
                    dir = rs.getString("BUY_SELL");
                    lr = rs.getString("LEFT_RIGHT");

                    double leftAmt = rs.getDouble("CCY1_AMT");
                    double rightAmt = rs.getDouble("CCY2_AMT");

                    // LEFT_RIGHT "L" selects the CCY1 amounts and the base currency; any other
                    // value selects CCY2 and the quoted currency. The far amount and the dealt
                    // currency below follow the same rule.
                    double amount = lr.equals("L") ? leftAmt : rightAmt;

                    double farLeftAmount = rs.getDouble("FAR_CCY1_AMT");
                    double farRightAmount = rs.getDouble("FAR_CCY2_AMT");

                    double farAmount = lr.equals("L") ? farLeftAmount : farRightAmount;

                    String quoteId = rs.getString("QUOTE_ID");

                    // A null IS_SPOT_PRICE_INTERVENTION makes equals fail here, and the row counts
                    // as failed.
                    boolean isInterventionSpot = rs.getString("IS_SPOT_PRICE_INTERVENTION").equals("Y");

                    double spotSalesPrice = rs.getDouble("SPOT_CLIENT_PRICE");
                    double spotTraderPrice = rs.getDouble("SPOT_TRADER_PRICE");

                    double swapNearSalesPrice = rs.getDouble("NEAR_CLIENT_PRICE");
                    double swapNearTraderPrice = rs.getDouble("NEAR_TRADER_PRICE");

                    double swapFarSalesPrice = rs.getDouble("FAR_CLIENT_PRICE");
                    double swapFarTraderPrice = rs.getDouble("FAR_TRADER_PRICE");

                    String spotRoutingInfo = rs.getString("SPOT_ROUTING_INFO");
                    String fwdRoutingInfo = rs.getString("FWD_ROUTING_INFO");

                    String tenorNear = null;
                    FinDate valueDateNear = null;
                    String valueDateNearStr = null;

                    String tenorFar = null;
                    FinDate valueDateFar = null;
                    String valueDateFarStr = null;

                    log.info("Replaying no=" + no + ", originalTradeId=" + tradeId + ", userId=" + userId + ": " + product + " " + dir + " " + lr + " " + ccyPair.getCode() + " " + leftAmt + " " + (product.equals("SWAP") ? farLeftAmount + " " : ""));

                    // Splits QUOTE_ID on hyphens. The second part is the near tenor and the third
                    // the far tenor, so "Q-1M-3M" gives near "1M" and far "3M". With fewer parts
                    // the missing tenors and value dates stay null.
                    String[] quoteIdParts = quoteId.split("\\-");
                    if (quoteIdParts.length > 1) {
                        tenorNear = quoteIdParts[1];
                        FwdComponentsRepository fr = (FwdComponentsRepository) Registry.getInstance().lookup("FwdComponentsRepository");
                        try {
                            // A six-character tenor is read as day (characters 0 to 1) and month
                            // (characters 2 to 3) in a fixed year. Any other tenor is resolved
                            // through the EURUSD quote set whatever the row's pair is. Any
                            // exception falls back to a fixed date, so once a near tenor exists
                            // its value date is set.
                            if (tenorNear.length() == 6)
                                valueDateNear = FinDate.forYMD(2007, Integer.parseInt(tenorNear.substring(2, 4)), Integer.parseInt(tenorNear.substring(0, 2)));
                            else
                                valueDateNear = FinDate.forGmtDate(new Date(fr.getQuoteSet(CcyPair.createCcyPair("EURUSD")).getMaturityDateFromTenorId(tenorNear).getTime()));
                        } catch (Exception ex) {
                            valueDateNear = FinDate.forYMD(2007, 8, 8);
                        }
                        valueDateNearStr = valueDateNear.format();
                    }
                    if (quoteIdParts.length > 2) {
                        tenorFar = quoteIdParts[2];

                        FwdComponentsRepository fr = (FwdComponentsRepository) Registry.getInstance().lookup("FwdComponentsRepository");
                        try {
                            // The far tenor is resolved by the same rules as the near one, with
                            // the same fixed fallback date.
                            if (tenorFar.length() == 6)
                                valueDateFar = FinDate.forYMD(2007, Integer.parseInt(tenorFar.substring(2, 4)), Integer.parseInt(tenorFar.substring(0, 2)));
                            else
                                valueDateFar = FinDate.forGmtDate(new Date(fr.getQuoteSet(CcyPair.createCcyPair("EURUSD")).getMaturityDateFromTenorId(tenorFar).getTime()));
                        } catch (Exception ex) {
                            valueDateFar = FinDate.forYMD(2007, 8, 8);
                        }
                        valueDateFarStr = valueDateFar.format();
                    }

                    // BUY_SELL "S" maps to ASK and anything else to BID. The opposite side is used
                    // for the near leg of a swap.
                    final MarketSide side = dir.equals("S") ? MarketSide.ASK : MarketSide.BID;
                    final MarketSide oppositeSide = side.invert();

                    // The request direction is the reverse of the recorded one: "B" becomes "S",
                    // and any other value becomes "B". Only its first character is passed on.
                    final String requestDir = dir.equals("B") ? "S" : "B";

                    //  constructing price
                    ClientPK pk = ClientPK.valueOf(clientId, "DBAG");

                    PriceFactory pf = (PriceFactory) Registry.getInstance().lookup("PriceFactory");

                    SpotPricer spotPricer = (SpotPricer) Registry.getInstance().lookup("SpotPricer");

                    Price price = null;
                    // Products other than SPOT, OUTRIGHT and SWAP get no price here, and the later
                    // branches treat them as swaps.
                    if (product.equals("SPOT")) {
                        price = pf.createLadderedSpotPrice(ccyPair, ClientPK.valueOf(clientId, "DBAG"), lr.equals("L") ? ccyPair.getBaseCcy() : ccyPair.getQuotedCcy(), amount);
                    } else if (product.equals("OUTRIGHT")) {
                        price = pf.createLadderedOutrightPrice(ccyPair, pk, lr.equals("L") ? ccyPair.getBaseCcy() : ccyPair.getQuotedCcy(), amount);

                        if ( tenorNear != null )
                            price.getOutrightLeg().setTenor(tenorNear);
                        price.getOutrightLeg().setValueDate(valueDateNear);
                    } else if (product.equals("SWAP")) {
                        price = pf.createLadderedSwapPrice(ccyPair, pk, lr.equals("L") ? ccyPair.getBaseCcy() : ccyPair.getQuotedCcy(), amount, farAmount);
                        if ( tenorNear != null )
                            price.getNearSwapLeg().setTenor(tenorNear);
                        price.getNearSwapLeg().setValueDate(valueDateNear);
                        if ( tenorFar != null )
                            price.getFarSwapLeg().setTenor(tenorFar);
                        price.getFarSwapLeg().setValueDate(valueDateFar);
                    }

                    // Spot pricing, validation and forward pricing run first. The recorded rates
                    // and markups are written afterwards, so for the fields set below the request
                    // carries the original values.
                    spotPricer.price(price);

                    FwdPricer fwdPricer = (FwdPricer) Registry.getInstance().lookup("FwdPricer");

                    pf.validatePrice(price);

                    fwdPricer.price(price);

                    // Marks both sides tradable before the spot leg is filled in.
                    price.setTradable(true, MarketSide.BID);
                    price.setTradable(true, MarketSide.ASK);

                    PriceLeg spotLeg = price.getSpotLeg();
                    // The spot leg's value date comes from the priced configuration's spot date,
                    // not from the row.
                    spotLeg.setValueDate(price.getRateComponents().getPriceConfig().getSpotDate());
                    spotLeg.setTenor("SPOT");

                    spotLeg.setAmount(amount);
                    spotLeg.setTraderSpot(spotTraderPrice, side);
                    // Spot markup is the absolute gap between the sales and trader rates. For
                    // example, trader 1.2000 and sales 1.1990 give a markup of 0.0010.
                    spotLeg.setSalesSpotMarkup(Math.abs(spotSalesPrice - spotTraderPrice), side);

                    // Routing info is used only when it has exactly five dot-separated parts;
                    // parts three to five become dealer, area and portfolio. A null
                    // SPOT_ROUTING_INFO throws here, and the row counts as failed.
                    String[] routingInfoArr = spotRoutingInfo.split("\\.");
                    if (routingInfoArr.length == 5) {
                        spotLeg.setReflexDealer(routingInfoArr[2]);
                        spotLeg.setArea(routingInfoArr[3]);
                        spotLeg.setPortfolio(routingInfoArr[4]);
                    }
                    // Forward routing is optional. It is applied to the outright leg, or to each
                    // swap leg whose tenor is specified and is not SPOT.
                    if (fwdRoutingInfo != null) {

                        routingInfoArr = fwdRoutingInfo.split("\\.");
                        if (routingInfoArr.length == 5) {
                            if (product.equals("OUTRIGHT")) {
                                price.getOutrightLeg().setReflexDealer(routingInfoArr[2]);
                                price.getOutrightLeg().setArea(routingInfoArr[3]);

                                price.getOutrightLeg().setPortfolio(routingInfoArr[4]);
                            }
                            if (product.equals("SWAP")) {
                                if (price.getNearSwapLeg().isTenorSpecified() && !price.getNearSwapLeg().getTenor().equals("SPOT")) {
                                    price.getNearSwapLeg().setReflexDealer(routingInfoArr[2]);
                                    price.getNearSwapLeg().setArea(routingInfoArr[3]);
                                    price.getNearSwapLeg().setPortfolio(routingInfoArr[4]);
                                }
                            }
                            if (product.equals("SWAP")) {
                                if (price.getFarSwapLeg().isTenorSpecified() && !price.getFarSwapLeg().getTenor().equals("SPOT")) {
                                    price.getFarSwapLeg().setReflexDealer(routingInfoArr[2]);
                                    price.getFarSwapLeg().setArea(routingInfoArr[3]);
                                    price.getFarSwapLeg().setPortfolio(routingInfoArr[4]);
                                }
                            }
                        }
                    }

                    // ratesToValidate stays null and is passed as-is to the outright request.
                    TradeRequest tradeRequest = null;
                    Set ratesToValidate = null;
                    if (product.equals("SPOT")) {
                        tradeRequest = TradeRequestFactory.createSpotTradeRequest("STUB ID", spotTraderPrice, ccyPair.getCode(), requestDir.charAt(0), lr.charAt(0), amount, userId, clientId, "CLIENT_TRADE_REQUEST_TYPE", isInterventionSpot);
                    } else if (product.equals("OUTRIGHT")) {
                        // Trader swap points are the near rate minus the spot rate, and the sales
                        // markup is how far the trader points exceed the sales points. With spot
                        // trader 1.2000, sales 1.1990, near trader 1.2050 and near sales 1.2035,
                        // the trader points are 0.0050, the sales points 0.0045 and the markup
                        // 0.0005. The spot markup keeps its sign here, unlike the spot leg's.
                        price.getOutrightLeg().setTraderSpot(spotTraderPrice, side);
                        price.getOutrightLeg().setSalesSpotMarkup(spotSalesPrice - spotTraderPrice, side);
                        price.getOutrightLeg().setSalesSwapPointsMarkup(swapNearTraderPrice - spotTraderPrice - (swapNearSalesPrice - spotSalesPrice), side);
                        price.getOutrightLeg().setTraderSwapPoints(swapNearTraderPrice - spotTraderPrice, side);
                        tradeRequest = TradeRequestFactory.createOutrightTradeRequest("STUB ID", spotTraderPrice, ccyPair.getCode(), requestDir.charAt(0), lr.charAt(0), amount, "", tenorNear, valueDateNearStr, swapNearSalesPrice, userId, clientId, "CLIENT_TRADE_REQUEST_TYPE", isInterventionSpot, ratesToValidate);
                    } else {
                        // For swaps the spot leg is also priced on the opposite side. The near leg
                        // uses the opposite side and the far leg the row's side, each with its own
                        // swap points computed as in the outright case.
                        spotLeg.setTraderSpot(spotTraderPrice, oppositeSide);
                        spotLeg.setSalesSpotMarkup(Math.abs(spotSalesPrice - spotTraderPrice), oppositeSide);
                        
                        price.getNearSwapLeg().setTraderSpot(spotTraderPrice, oppositeSide);
                        price.getNearSwapLeg().setSalesSpotMarkup(spotSalesPrice - spotTraderPrice, oppositeSide);
                        price.getNearSwapLeg().setSalesSwapPointsMarkup(swapNearTraderPrice - spotTraderPrice - (swapNearSalesPrice - spotSalesPrice), oppositeSide);
                        price.getNearSwapLeg().setTraderSwapPoints(swapNearTraderPrice - spotTraderPrice, oppositeSide);

                        price.getFarSwapLeg().setTraderSpot(spotTraderPrice, side);
                        price.getFarSwapLeg().setSalesSpotMarkup(spotSalesPrice - spotTraderPrice, side);
                        price.getFarSwapLeg().setSalesSwapPointsMarkup(swapFarTraderPrice - spotTraderPrice - (swapFarSalesPrice - spotSalesPrice), side);
                        price.getFarSwapLeg().setTraderSwapPoints(swapFarTraderPrice - spotTraderPrice, side);

                        tradeRequest = TradeRequestFactory.createSwapTradeRequest("STUB ID", spotTraderPrice, ccyPair.getCode(), requestDir.charAt(0), lr.charAt(0), amount, "", tenorNear, valueDateNearStr, swapNearSalesPrice, tenorFar, valueDateFarStr, swapFarSalesPrice, farAmount, userId, clientId, "CLIENT_TRADE_REQUEST_TYPE", isInterventionSpot);
                    }


                    // Every request is stamped with the current time as both timestamp and trade
                    // date. The cast relies on the factories returning DefaultTradeRequest.
                    tradeRequest.setRateType(RateType.SERVER_SUPPLIED);
                    tradeRequest.setRequestRef(requestRef);
                    tradeRequest.setTimestamp((new Date()).getTime());
                    tradeRequest.setPrice(price);
                    tradeRequest.setTradeDate(new Date());
                    ((DefaultTradeRequest) tradeRequest).setUserId(userId);

                    // Command ids are the prefix plus the current millisecond.
                    String cmdId = "STRESS" + System.currentTimeMillis();

                    // The event properties repeat the user and the receiver name and command id of
                    // the Request wrapped below.
                    nEventProperties p = new nEventProperties();
                    p.put("U", userId);
                    p.put("R", "TradeRequester");
                    p.put("T", 0);
                    p.put("I", cmdId);

                    Object[] args = new Object[1];
                    // The trade request travels as a byte array, the single argument of the remote
                    // submit method.
                    args[0] = TradeRequestSerializer.toByteArray(tradeRequest);

                    Request r = new Request(new RemoteReference("TradeRequester"), cmdId, "_secure_submitRequest", new Class[]{
                            byte[].class}, args);

                    nConsumeEvent evt = new nConsumeEvent(p, Utils.toByteArray(r));


                    nChannelAttributes clientChannelAttributes = new nChannelAttributes();


                    // Uses the same client commands channel name that login gave the server for
                    // this client.
                    String clientChannelName = ChannelNameFactory.createClientCommandsChannel("dbag", clientId);

                    clientChannelAttributes.setName(clientChannelName);

                    // Fixes the replay time origin on the first row that gets this far.
                    if ( firstTradeRequestTime == 0 ) {
                        firstTradeRequestTime = rs.getLong("REQUEST_TIME");
                        startTime = System.currentTimeMillis();
                    }


                    // Uses the same modulo rule as login, so the request goes to the plain realm
                    // at the index whose secure address was sent at login.
                    int realmIndex = userId.length() % clientRealms.length;

                    log.info("Sending trade request " + tradeRequest.getRequestRef() + " to " + clientNspRealms[realmIndex]);

                    // Looks the channel up on the external session for that realm for every row.
                    nChannel clientChannel = mySessionExt[realmIndex].findChannel(clientChannelAttributes);

                    clientChannel.publish(evt);

                    // Every tenth row, counting skipped rows, also sends a blotter query whose
                    // date filter is today in GMT at both ends.
                    if (no % 10 == 0) {

                        log.info("getBlotterTrades");

                        String commandId = "STRESSB" + System.currentTimeMillis();

                        TradeFilter tradeFilter = new TradeFilter();
                        tradeFilter.setStartTradeDate(getTodayDate());
                        tradeFilter.setEndTradeDate(getTodayDate());

                        Object[] blotterArgs = new Object[3];
                        blotterArgs[0] = "EXTERNAL_BLOTTER_VIEW";
                        blotterArgs[1] = tradeFilter;
                        blotterArgs[2] = new DefaultTradeSortBy();

                        r = new Request(new RemoteReference("TradeRequester"), commandId, "getBlotterTrades", new Class[]{
                                String.class, TradeFilter.class, TradeSortBy.class}, blotterArgs);

                        p = new nEventProperties();
                        p.put("U", userId);
                        p.put("R", "TradeRequester");
                        p.put("T", 0);
                        p.put("I", commandId);

                        nConsumeEvent blotterEvt = new nConsumeEvent(p, Utils.toByteArray(r));

                        clientChannel.publish(blotterEvt);

                    }

                    // replay at the original pace, sped up by the accelerator
                    long deltaSollShould = (rs.getLong("REQUEST_TIME") - firstTradeRequestTime) / accelerator;
                    // Milliseconds actually elapsed since the first request was published.
                    long deltaSollIs = System.currentTimeMillis() - startTime;

                    // If the recorded gap, already divided by the accelerator, is 15000 ms and
                    // 9000 ms have elapsed, the pause is 6000 ms. A negative pause is added to
                    // lostMillis, and a zero pause does nothing.
                    long pause = deltaSollShould - deltaSollIs;

                    if ( pause > 0 ) {
                        log.info("Waiting for " + pause + " ms");
                        Thread.sleep(pause);
                    } else if ( pause < 0  ) {
                        lostMillis += -pause;
                        log.error("Late for " + (-pause) + " ms, lost=" + lostMillis);
                    }

                    // Both affirmation updates go out after the pause and name the original trade
                    // id, not the new request.
                    publishAffirmation1(clientChannel, userId, tradeId);

                    publishAffirmation2(clientChannel, userId, tradeId);

                } catch (Exception ex) {
                    // Any exception in a row is logged and counted, and the loop carries on with
                    // the next row.
                    error++;
                    log.error("", ex);
                }

            }

            long t2 = System.currentTimeMillis();

            // Divides by the row count, so an empty result set throws here, and the outer catch
            // records it in the report.
            report += "TOTAL = " + no + " FAILED = " + error + " total book time=" + (t2 - t1) + " ms, avg book time=" + ((t2 - t1) / (no)) + " ms";

        } catch (Exception ex) {
            log.error("BOOKING", ex);
            report += ex.toString();
        } finally {
            // The connection is closed whether booking succeeded or threw. The report is logged
            // afterwards in both cases.
            conn.close();
        }
        log.info(report);

    }

    /**
     * Publishes a one-way affirmation-status update for the given trade with two fixed string
     * arguments and type property 2. Publish failures are only logged. A failure while building or
     * serializing the event propagates to the caller's per-row catch.
     */
    private static void publishAffirmation1(nChannel channel, String userId, String tradeId) {
        String commandId = "STRESSC" + System.currentTimeMillis();

        Object[] args = new Object[3];

        args[0] = tradeId;
        args[1] = "hrBlo_OBJECT";
        args[2] = "0";

        Request r = new Request(new RemoteReference("TradeRequester"), commandId, "_oneway_updateAffirmationStatus", new Class[]{
                String.class, String.class, String.class}, args);

        nEventProperties p = new nEventProperties();
        p.put("U", userId);
        p.put("R", "TradeRequester");
        p.put("T", 2);
        p.put("I", commandId);

        nConsumeEvent evt = new nConsumeEvent(p, Utils.toByteArray(r));

        try {
            channel.publish(evt);
        } catch (Exception ex) {
            log.error("Cannot publish", ex);
        }
    }


    /**
     * Works the same way as publishAffirmation1, with a different command id prefix and different
     * fixed status strings.
     */
    private static void publishAffirmation2(nChannel channel, String userId, String tradeId) {
        String commandId = "STRESSD" + System.currentTimeMillis();

        Object[] args = new Object[3];

        args[0] = tradeId;
        args[1] = "trAff_SPOT";
        args[2] = "focus";

        Request r = new Request(new RemoteReference("TradeRequester"), commandId, "_oneway_updateAffirmationStatus", new Class[]{
                String.class, String.class, String.class}, args);

        nEventProperties p = new nEventProperties();
        p.put("U", userId);
        p.put("R", "TradeRequester");
        p.put("T", 2);
        p.put("I", commandId);
        nConsumeEvent evt = new nConsumeEvent(p, Utils.toByteArray(r));

        try {
            channel.publish(evt);
        } catch (Exception ex) {
            log.error("Cannot publish", ex);
        }
    }


    /**
     * Returns today's midnight in GMT; the blotter filter uses it as both start and end date.
     */
    private static Date getTodayDate() {
	    Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
    }



    /**
     * Sends a product login command for the user and caches the outcome. true means the publish
     * returned normally; no server reply is read. Any exception marks the user failed for the rest
     * of the run.
     */
    private static boolean login(String userId, String clientId) {

        if (loggedinSet.contains(userId)) {
            return true;
        }

        if (failedTologinSet.contains(userId)) {
            return false;
        }

        log.info("logging in " + userId + " " + clientId + " already logged " + loggedinSet.size() + " failed to login " + failedTologinSet.size());


        nChannelAttributes attrib = new nChannelAttributes();

        try {
            // The login goes to the product command channel on the internal session, not to a
            // client realm.
            attrib.setName(ChannelNameFactory.createProductCommandChannel("dbag", ProductType.FX));

            nChannel ch = mySessionInt.findChannel(attrib);


            // The user's secure realm is picked by user id length modulo the realm count, matching
            // the plain realm main later publishes to.
            String realm = clientRealms[userId.length() % clientRealms.length];

            // The login names the user's realm as its comms session id and the client commands
            // channel where that client's requests will arrive.
            ProductLoginCommand loginCommand = new ProductLoginCommand(1L, new byte[]{1}, realm, ChannelNameFactory.createClientCommandsChannel("dbag", clientId));
            loginCommand.setUserCommsSessionId(realm);
            loginCommand.setGuiType(GuiType.RICH_CLIENT);
            loginCommand.setClientVersion("1");
            loginCommand.setClientSystemInfo("1");


            CommandWrapper wrapper = new CommandWrapper(loginCommand, ProductType.FX, clientId, userId, "dbag", true);
            wrapper.setUserId(userId);

            nEventProperties p = new nEventProperties();
            p.put("R", "REMOTE_COMMAND_RECEIVER");
            p.put("T", 0);
            // The property id and the Request id are each built from the current time separately,
            // so they can differ by a millisecond.
            p.put("I", "XXX" + System.currentTimeMillis());

            Object[] args = new Object[1];
            args[0] = wrapper;

            Request r = new Request(new RemoteReference("REMOTE_COMMAND_RECEIVER"), "XXX" + System.currentTimeMillis(), "execute", new Class[]{
                    CommandWrapper.class}, args);

            nConsumeEvent evt = new nConsumeEvent(p, Utils.toByteArray(r));

            ch.publish(evt);


            // Waits one second after each first-time login before the caller goes on to publish.
            Thread.sleep(1000);
        } catch (Exception ex) {
            log.error("Cannot login", ex);
            // Records the failure so later rows for this user are skipped without retrying.
            failedTologinSet.add(userId);
            return false;
        }

        loggedinSet.add(userId);
        return true;
    }



    public void onConnectionChanged(int connectionState) {
    }

    public void onDebug(String message) {
    }

    public void onError(String message) {
    }

    public void onInfo(String message) {
    }

    public void onQuotes(Quotes quotes) {
    }

    /**
     * The only listener callback that produces output; it writes the ended subscription id to
     * standard error.
     */
    public void onSubscriptionEnded(String subscriptionID) {
        System.err.println("onSubscriptionEnded " + subscriptionID);
    }

    public void onWarning(String message) {
    }

    public void disconnected(nSession session) {
    }

    public void reconnected(nSession session) {
    }

    /**
     * Answers false whenever a session asks whether to try again.
     */
    public boolean tryAgain(nSession session) {
        return false;
    }

    /**
     * Subscribes spot and forward quotes for a pair, at most once per run, and asks for a refresh
     * after each subscription.
     */
    private static void subscribe(String ccyPair) {

        if ( subscribedSet.contains(ccyPair) ) {
            return;
        }

        String id = null;
        try {

            log.info("Subscribing " + ccyPair + ", " + subscribedSet.size() + " already subscribed");

            // Subscriptions go through the helper's API instance, while refreshes go through
            // FxApi.getInstance().
            id = fxApiTestHelper.getFxApi().subscribeSpot(ccyPair, "CURRENEX1.API");
            FxApi.getInstance().refreshQuotes(id);
            id = fxApiTestHelper.getFxApi().subscribeForward(ccyPair, "CURRENEX1.API");
            FxApi.getInstance().refreshQuotes(id);
        } catch (FxApiException e) {
            log.error("Cannot subscribe", e);
        }
        // The pair is recorded even when subscribing threw, so a failed pair is not retried.
        subscribedSet.add(ccyPair);

    }

}
