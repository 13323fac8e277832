/*
 * Replays recorded FX trades against the rates API as a load test, running several booker
 * instances as threads in one process. main builds a shared class loader plus one class loader per
 * instance, creates each instance reflectively, hands it the arguments and a CommonData holder,
 * and starts it on its own thread. Each instance connects to the API, opens a quote subscription
 * per client, currency pair and product found in the TRADES table, then streams matching trades in
 * request-time order to a pool of booking threads. tradeTradeEntry delays each trade to its
 * original time offset, scaled by the accelerator, and books it against the latest received
 * quotes.
 */
package ratesapi.fx.test;

import com.db.abfx.cash.common.domain.Product;
import com.db.fxit.fxplusimpl.exception.FormattedException;
import com.db.fxplus.exception.ExceptionType;
import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;

import edu.emory.mathcs.backport.java.util.concurrent.CountDownLatch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.pool.OracleDataSource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.log4j.PropertyConfigurator;

import ratesapi.fx.FxApi;
import ratesapi.fx.FxApiListener;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;
import ratesapi.fx.common.FailedTradeResult;

public class FxApiStressBooker implements FxApiListener, Runnable {
  
  /**
   * Resolved through this instance's own class loader, so every instance has its own logger class
   * and factory.
   */
  private Log log = LogFactory.getLog(FxApiStressBooker.class);

  /**
   * Default only; setArgs always replaces it with args[0] before run is called.
   */
  private String resource = "fx-api-stress-booker0-db2.xml";
  /**
   * Written by onQuotes and read by tradeTradeEntry, so it needs the synchronized wrapper; it
   * holds the latest Quotes per subscription id.
   */
  private Map quoteBySubscriptionId = Collections.synchronizedMap(new HashMap());
  /**
   * Key is "client-ccypair-product", value is the subscription id. It is filled completely before
   * the booking threads start and is only read after that.
   */
  private Map SubscriptionIdByClientCcyPairProduct = new HashMap();

  /**
   * Zero means no trade has been loaded yet; the first loaded trade sets it together with
   * startTime, and the two anchor the replay clock.
   */
  private long firstTradeRequestTime = 0;

  private long startTime;

  private int instanceNumber;
  private int instanceCount;
  private String user = "";
  /**
   * Total milliseconds by which trades started after their scheduled replay time.
   */
  private long lost = 0;

  private FxApi fxApi;

  /**
   * Divisor for recorded time gaps: 4 replays one minute of recorded trading in 15 seconds.
   */
  private int accelerator = 1;

  /**
   * True when this process hosts every instance, so there is no need to wait for the start file.
   */
  private boolean onlyOneInstance=false;
  /**
   * A CommonData created by the launching class loader, so it is typed as Object and read
   * reflectively.
   */
  Object commonData;


  private static final String FILE_URL = "file:///";

  public static void main(String[] args) {
  
    // Each path gets a trailing slash so that file names and the file URL prefix can be appended
    // directly.
    String etcPath = System.getProperty("stress.etc", "e:/fxplus/stress-booker/etc/").trim();
    if(!etcPath.endsWith("/")){
      etcPath=etcPath+"/";
    }    
    String libPath = System.getProperty("stress.lib", "../lib/").trim();
    if(!libPath.endsWith("/")){
      libPath=libPath+"/";
    }    
    String patchesPath = System.getProperty("stress.patches", "e:/fxplus/stress-booker/patches/").trim();
    if(!patchesPath.endsWith("/")){
      patchesPath=patchesPath+"/";
    }

    // Removed at launch so that instances block until an operator creates it again, which lets
    // several processes start booking together.
    File fileStart = new File("start");
    if (fileStart.exists()) {
      fileStart.delete();
    }

    try {

      String[] customLibs = { "ojdbc14.jar", "fx-common.jar", "gui.jar",
          "ratesapi.jar", "ratesapitest.jar", "tplus-common.jar",
          "tplus-gui.jar", };
      List customUrls = new ArrayList();

      // The patches directory comes first so its classes are found before those in the custom
      // jars; the etc directory is last so configuration files load as resources.
      customUrls.add(new URL(FILE_URL + patchesPath));
      for (int i = 0; i < customLibs.length; ++i) {
        customUrls.add((new File(libPath + customLibs[i])).toURL());
      }
      customUrls.add(new URL(FILE_URL + etcPath));
      URL[] aCustomUrls = (URL[]) customUrls.toArray(new URL[0]);

      String[] sharedLibs = { "avalon-framework-4.1.4.jar",
          "backport-util-concurrent.jar", "commonapi.jar",
          "commons-cli-1.0.jar", "commons-httpclient-2.0-beta1.jar",
          "commons-logging-1.0.2.jar", "database.jar", "reflexprice.jar",
          "messages.jar", "cache.jar", "jms.jar", "log4j-1.2.8.jar",
          "nClient.jar", "interestapi.jar", "utils.jar" };
      List sharedUrls = new ArrayList();
      for (int i = 0; i < sharedLibs.length; ++i) {
        sharedUrls.add((new File(libPath + sharedLibs[i])).toURL());
      }
      sharedUrls.add(new URL(FILE_URL + etcPath));
      URL[] aSharedUrls = (URL[]) sharedUrls.toArray(new URL[0]);
     
      System.out.println("Shared Classpath:");
      for (int i = 0; i < aSharedUrls.length; ++i) {
        System.out.println(aSharedUrls[i].toString());
      }
      System.out.println("Custom Classpath:");
      for (int i = 0; i < aCustomUrls.length; ++i) {
        System.out.println(aCustomUrls[i].toString());
      }
      
      //threads in one process
      int fromInstance = Integer.valueOf(args[1]).intValue();
      int toInstance = Integer.valueOf(args[2]).intValue();
      
      //state shared by all instances
      CommonData commonData = new CommonData();
      // One count per instance in this process, e.g. instances 3 to 6 give a count of 4.
      commonData.ready = new CountDownLatch(toInstance - fromInstance + 1);
      
      //shared jars
      URLClassLoader sharedCL = new URLClassLoader(aSharedUrls, ClassLoader.getSystemClassLoader()
          .getParent());
      
      //for each thread/instance
      for (int i = fromInstance; i <= toInstance; ++i) {

        // Each booker is loaded by a fresh class loader, so its static state, such as the FxApi
        // singleton, is separate from the other instances'.
        System.gc(); 
        
        //only the classes effected by patched jars would be reloaded, all other shared
        URLClassLoader cl = new URLClassLoader(aCustomUrls, sharedCL);
        
        //create instance
        Runnable instance = (Runnable) Class.forName(FxApiStressBooker.class.getName(),
            true, cl).newInstance();
        
        //pass arguments to the instance
        instance
            .getClass()
            .getMethod("setArgs",
                new Class[] { String[].class, Integer.class, Object.class })
            .invoke(instance, new Object[] { args, new Integer(i), commonData });
        
        //serve
        new Thread(instance, "Instance"+i).start();
        // Spaces instance start-up five seconds apart.
        Thread.sleep(5000);
      }

    } catch (Exception e) {
      // Any launch failure ends the whole process with status 1, including instances already
      // started.
      e.printStackTrace();
      System.exit(1);
    }
  }    
    
  /**
   * Builds the per-instance user by appending the instance number to the prefix, e.g. prefix
   * "stress" and instance 3 give "stress3".
   */
  public void setArgs(String[] args, Integer instanceNumber, Object commonData){
    this.resource = args[0];
    this.instanceNumber = instanceNumber.intValue();
    this.instanceCount = Integer.parseInt(args[3]);
    this.user = args[4] + instanceNumber;
    this.commonData = commonData;
    
    int fromInstance = Integer.valueOf(args[1]).intValue();
    int toInstance = Integer.valueOf(args[2]).intValue();
    // Compares how many instances this process runs with the total count; e.g. from 1 to 4 with a
    // count of 4 gives true.
    this.onlyOneInstance = (toInstance - fromInstance + 1  == this.instanceCount);
  }
  
  public void run() {

    try {
      // Failures are only printed, so one failing instance does not stop the others.
      runWithException();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void runWithException() throws Exception {
 
    fxApi = FxApi.getInstance();
    
    //Log4J configuration
    
    String log4jConfig = "fx-api-stress-log4j.properties";
    LogFactory.initialize("com.db.tradingplus.server.logging.Log4JLogFactory");
    // Looked up through FxApiTestHelper, which is loaded by this instance's loader, so it finds
    // the file in the etc directory on that loader's path.
    URL logUrl = FxApiTestHelper.class.getResource("/" + log4jConfig);
    if (logUrl == null)
      throw new RuntimeException("Unable to find log4j configuration file ("
          + log4jConfig + ") on classpath = "
          + System.getProperty("java.class.path"));
    PropertyConfigurator.configure(logUrl);
    
    //Reading and parsing XML configuration file
    
    log.info("Loading configuration from " + resource);

    Configuration configuration;
    {
      InputStream in = null;
  
      try {
        in = FxApiTestHelper.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
          throw new IOException("Configuration resource " + resource
              + " not found");
        }
        // The builder is created and closed inside this block; a failure while closing the stream
        // is wrapped in a RuntimeException.
        configuration = new DefaultConfigurationBuilder().build(in);
      } finally {
        try {
          if (in != null) {
            in.close();
          }
        } catch (IOException e) {
          throw new RuntimeException("Exception loading configuration from "
              + resource, e);
        }
      }
    }
    
    //Applying system properties from XML
    
    Configuration[] systemProperties = configuration.getChild("system")
        .getChildren("property");
    Configuration[] connectionProperties = configuration.getChild("connection")
        .getChildren("property");
    // Every system/property element becomes a JVM system property, visible to all instances in the
    // process.
    for (int i = 0; i < systemProperties.length; ++i) {
      System.setProperty(systemProperties[i].getAttribute("name"),
          systemProperties[i].getAttribute("value"));
    }
    
    //Applying connection properties from XML
    
    for (int i = 0; i < connectionProperties.length; ++i) {
      String name = connectionProperties[i].getAttribute("name");
      String value = connectionProperties[i].getAttribute("value");
      // A non-empty per-instance user overrides the configured user.name; if there is none, the
      // configured value becomes the user. Every property is passed to the API before connect.
      if (name.equals("user.name") && (user.length() > 0)) {
        value = user;
      }
      if (name.equals("user.name")) {
        user = value;
      }
      fxApi.setProperty(name, value);
    }
    
    //Connecting to ABFX API
    
    log.info("ABFX API Connecting as " + user + "...");
    // Retries every three seconds until connect returns 0, and passes this object to receive the
    // callbacks.
    while (fxApi.connect(this) != 0) {
      Thread.sleep(3000);
      log.info("ABFX API Connecting as " + user + "...");
    }
    log.info("ABFX API Connected as " + user);
    
    //Connecting to database
    
    OracleDataSource ds = null;
    Connection connection = null;
    try {
      
      log.info("Connecting to database "
          + configuration.getChild("dbConnection").getChild("url").getValue()
          + "...");
      
      ds = new OracleDataSource();
      ds.setConnectionCachingEnabled(true);
      ds.setImplicitCachingEnabled(true);
      ds.setURL(configuration.getChild("dbConnection").getChild("url")
          .getValue());
      ds.setUser(configuration.getChild("dbConnection").getChild("userName")
          .getValue());
      ds.setPassword(configuration.getChild("dbConnection").getChild(
          "password").getValue());
      ds.setConnectionCachingEnabled(true);
      // Login timeout is in seconds.
      ds.setLoginTimeout(10);
      
      connection = ds.getConnection();
      
      int threads = Integer.parseInt(configuration.getChild("trades").getChild("threadCount").getValue());
      accelerator = Integer.parseInt(configuration.getChild("trades").getChild("accelerator").getValue());
  
      //Loading subscription currency pairs by trades of each client using FXplus
      
      String tradesCondition = "";
      try {
        tradesCondition += "'" + configuration.getChild("trades").getChild("fromId").getValue() + "'<=TRADE_ID AND ";
      } catch (ConfigurationException e) {}
      try {
        tradesCondition += "TRADE_ID<='" + configuration.getChild("trades").getChild("toId").getValue() + "' AND ";
      } catch (ConfigurationException e) {}
      try {
        tradesCondition += "To_Date('" + configuration.getChild("trades").getChild("fromTime").getValue() 
        + "','DD-MM-YY HH24:MI:SS')<=t.TRADE_INPUT_TIME AND ";
      } catch (ConfigurationException e) {}
      try {
        tradesCondition += "t.TRADE_INPUT_TIME<=To_Date('" + configuration.getChild("trades").getChild("toTime").getValue() 
        + "','DD-MM-YY HH24:MI:SS') AND ";
      } catch (ConfigurationException e) {}
      
      String clients = "";
      try {
        clients = configuration.getChild("trades").getChild("clients").getValue();
      } catch (ConfigurationException e) {}
      String excludeClients = "";
      try {
        excludeClients = configuration.getChild("trades").getChild("excludeClients").getValue();
      } catch (ConfigurationException e) {}
      String instanceTradesCondition = "";
      if (clients.length() > 0) {
        instanceTradesCondition = tradesCondition + "(t.CLIENT_ID in (" + clients + ")) AND ";
      } else {
        instanceTradesCondition = tradesCondition + "(NOT t.CLIENT_ID in (" + excludeClients + ")) AND ";
        // Instances are numbered 1..N, but the modulo gives 0..N-1, so instance N takes residue 0.
        // This also changes the index used for CommonData and the thread names.
        if (instanceNumber == instanceCount) {
          instanceNumber = 0;
        }
        //clients are split between instances by the numeric part of the client id
        instanceTradesCondition +=  "(SubStr(t.CLIENT_ID,0,2)='CU' OR Mod(To_Number(SubStr(t.CLIENT_ID,3,7)), " 
          + instanceCount + ")=" + instanceNumber + ") and ";
      }
      
      // Strips the final "AND " or "and ", which is four characters, so the condition always ends
      // with a complete clause.
      String condition = instanceTradesCondition.substring(0, instanceTradesCondition.length() - 4);
      
      log.info("Selecting subscriptions by: SELECT distinct CCY_PAIR, CLIENT_ID, PRODUCT FROM TRADES t " +
                  "WHERE " + condition);
      PreparedStatement statement = connection.prepareStatement(
          "SELECT distinct CCY_PAIR, CLIENT_ID, PRODUCT FROM TRADES t WHERE " + condition);
      
      statement.execute();
      ResultSet resultSet = statement.getResultSet();
      int loadedTrades = 0;
      
      // Threads are created before subscribing but started only after the trade query runs.
      FxApiBookingThread[] processThread = new FxApiBookingThread[threads];
      for(int i = 0; i < threads; i++){
        processThread[i] = new FxApiBookingThread("TradeProcessor" + instanceNumber + "." + i, this);
      }
      
      log.info("Opening subscriptions...");
      
      while (resultSet.next()) {
        try {
          // The distinct query can still repeat a key, so the map check prevents a second
          // subscription for the same client, pair and product.
          if (!SubscriptionIdByClientCcyPairProduct.containsKey(resultSet.getString("CLIENT_ID") 
              + "-" + resultSet.getString("CCY_PAIR") 
              + "-" + resultSet.getString("PRODUCT"))) {
            log.info("Opening subscription: "+resultSet.getString("CLIENT_ID") 
              + "-" + resultSet.getString("CCY_PAIR") 
              + "-" + resultSet.getString("PRODUCT"));
            
            String id = null;
            // SPOT maps to a spot subscription and OUTRIGHT to a forward; every other product
            // value gets a swap subscription.
            if (resultSet.getString("PRODUCT").equals("SPOT")) {
              id = fxApi.subscribeSpot(resultSet.getString("CCY_PAIR"), resultSet.getString("CLIENT_ID"));
            } else if (resultSet.getString("PRODUCT").equals("OUTRIGHT")) {
              id = fxApi.subscribeForward(resultSet.getString("CCY_PAIR"), resultSet.getString("CLIENT_ID"));
            } else {
              id = fxApi.subscribeSwap(resultSet.getString("CCY_PAIR"), resultSet.getString("CLIENT_ID"));
            }
            SubscriptionIdByClientCcyPairProduct.put(resultSet.getString("CLIENT_ID") 
                + "-" + resultSet.getString("CCY_PAIR") 
                + "-" + resultSet.getString("PRODUCT"), id);
            
            // Requests quotes for the new subscription; they arrive through onQuotes and are
            // stored by subscription id.
            FxApi.getInstance().refreshQuotes(id);
  
          }
        } catch (Exception e) {
          // A failed subscription is logged and skipped, and trades that need it later fail with
          // "No rate".
          log.error("Cannot subscribe to " + resultSet.getString("CCY_PAIR"), e);
        }
      }
      resultSet.close();
      statement.close();
      
      log.info(SubscriptionIdByClientCcyPairProduct.size()+" subscribtions loaded");

      //Loading trades FXplus bookings made by each client
      
      log.info("Loading trades by: SELECT * FROM TRADES t, mis_trade_requests m WHERE " + condition 
          + " AND t.request_ref=m.request_ref ORDER BY m.REQUEST_TIME");
      statement = connection.prepareStatement("SELECT * FROM TRADES t, mis_trade_requests m WHERE " + condition 
          + " AND t.request_ref=m.request_ref ORDER BY m.REQUEST_TIME");
      statement.execute();
      resultSet = statement.getResultSet();
      
      
      for(int i = 0; i < threads; i++){
        processThread[i].start();
      }
      
      // The latch belongs to the launching class loader, so it is read and called through
      // reflection; getCount returns a long, which arrives boxed as a Long.
      Object/*CountDownLatch*/ ready = commonData.getClass().getField("ready").get(commonData);
      ready.getClass().getMethod("countDown").invoke(ready);
      Long remaining = (Long)ready.getClass().getMethod("getCount").invoke(ready);
      if(remaining.longValue() > 0){
        log.info(instanceNumber+": WAITING OTHERS..." + remaining);
        // Waiting on the latch's monitor rather than calling await; the count is checked again
        // under the monitor, so a notifyAll sent before this instance reaches wait is not missed.
        synchronized (ready) {
          while (((Long)ready.getClass().getMethod("getCount").invoke(ready)).longValue() > 0) {
            ready.wait();
          }
        }
      }else{
        // The last instance to count down wakes the instances waiting on the latch monitor.
        synchronized (ready) {
          ready.notifyAll();
        }
      }
      
      
      //synchronizing instances, each instance is waiting the start file
      File startFile = new File("start");
      // Polls every second for the start file in the working directory, unless this process hosts
      // all instances.
      while (!onlyOneInstance) {
        Thread.sleep(1000);
        if (startFile.exists()) {
          break;
        }
      }
      
      log.info(instanceNumber+": STARTING BOOKING...");
      
      while (resultSet.next()) {
      
        log.info("LOADING TRADE: "+loadedTrades+" "
            +resultSet.getString("TRADE_ID")
            +" "+resultSet.getString("PRODUCT")
            +" "+resultSet.getString("CCY_PAIR")
            +" "+resultSet.getString("CLIENT_ID"));
        String currencyPair = resultSet.getString("CCY_PAIR");
        // Builds an in-memory configuration node that carries one trade's attributes to a booking
        // thread.
        DefaultConfiguration tradeEntry  = new DefaultConfiguration("1");
        tradeEntry.setAttribute("tradeTime", resultSet.getString("REQUEST_TIME"));
        tradeEntry.setAttribute("originalTradeId", resultSet.getString("TRADE_ID"));
        tradeEntry.setAttribute("product", resultSet.getString("PRODUCT"));
        tradeEntry.setAttribute("currencyPair", resultSet.getString("CCY_PAIR"));
        tradeEntry.setAttribute("buySell", resultSet.getString("BUY_SELL"));
        // SPOT gets tenor SPOT, OUTRIGHT gets 1M, and SWAP gets 1M near with a 2M far leg. Any
        // other product gets no tenor.
        if (resultSet.getString("PRODUCT").equals("SPOT")) {
          tradeEntry.setAttribute("tenor","SPOT");
        }else{
          if (resultSet.getString("PRODUCT").equals("OUTRIGHT") || resultSet.getString("PRODUCT").equals("SWAP")) {
              tradeEntry.setAttribute("tenor","1M");
          }
          if (resultSet.getString("PRODUCT").equals("SWAP")) {
              tradeEntry.setAttribute("farTenor", "2M");
          }
        }
        // L selects the first currency of the pair, anything else the second: for "EURUSD", L
        // gives EUR and R gives USD.
        tradeEntry.setAttribute("tradingCurrency", resultSet.getString("LEFT_RIGHT").equals("L") 
                 ? currencyPair.substring(0, 3) : currencyPair.substring(3, 6));
        tradeEntry.setAttribute("amount", String.valueOf(resultSet.getDouble("CCY1_AMT")));
        if (resultSet.getString("PRODUCT").equals("SWAP")) {
          tradeEntry.setAttribute("farAmount", String.valueOf(resultSet.getDouble("FAR_CCY1_AMT")));
        }
        tradeEntry.setAttribute("clientName", resultSet.getString("CLIENT_ID"));

        
        // The earliest request time in this result set, because rows are ordered by REQUEST_TIME,
        // is paired with the current wall clock to start the replay timeline.
        if (firstTradeRequestTime == 0) {
          firstTradeRequestTime = resultSet.getLong("REQUEST_TIME");
          startTime = System.currentTimeMillis();
        }
        
        // Round-robin dispatch: with 3 threads, trade 5 goes to thread 2.
        processThread[loadedTrades%threads].addTrade(tradeEntry);
        loadedTrades++;
        
        //pause until the next thread's queue drains
        while(processThread[loadedTrades%threads].tradeCount()>10){
          Thread.sleep(500);
        }
      }
      
      resultSet.close();
      statement.close();
      connection.close();
      ds.close();
      
      log.info(user + " Loaded trades: " + loadedTrades 
          + " open subscriptions: "
            + SubscriptionIdByClientCcyPairProduct.keySet().size()
            );

      // With no trades loaded, the averaging below would divide by zero, so it is skipped.
      if(loadedTrades == 0){
        log.info("********** RESULTS: 0 Trades loaded.");
      }else{                 
        int bookedTrades;
        // Every ten seconds, publishes this instance's booked and failed counts into the shared
        // arrays and logs totals over all instances in this process; the loop stops once every
        // loaded trade has been booked or has failed.
        for (;;) {
          bookedTrades = 0;
          for (int i = 0; i < threads; i++) {
            bookedTrades += processThread[i].getBookedTrades();
          }
          int totalTrades = 0;
          for (int i = 0; i < threads; i++) {
            totalTrades += processThread[i].getBookedTrades()
                + processThread[i].getFailedTrades();
          }

          int counts[] = (int[]) commonData.getClass().getField("booked").get(commonData);
          // Indexed by instanceNumber, so instance numbers must stay below the 100 slots in
          // CommonData.
          counts[instanceNumber] = bookedTrades;
          int totalBooked = 0;
          for(int i = 0; i < counts.length; i++){
            totalBooked += counts[i];
          }
          counts = (int[]) commonData.getClass().getField("failed").get(commonData);
          counts[instanceNumber] = totalTrades-bookedTrades;
          int totalFailed = 0;
          for(int i = 0; i < counts.length; i++){
            totalFailed += counts[i];
          }
          log.info("TOTALS: booked: " + totalBooked + " failed: " + totalFailed);

          if (totalTrades == loadedTrades)
            break;
          Thread.sleep(10000);
        }
        bookedTrades = 0;
        for (int i = 0; i < threads; i++) {
          bookedTrades += processThread[i].getBookedTrades();
        }
        // The average is total elapsed milliseconds since the first trade divided by the number of
        // trades loaded, not the time per booking call.
        log.info(user + " ********** RESULTS: total trades=" + loadedTrades
            +", booked trades="+ bookedTrades
            + " avg booking time: "+((System.currentTimeMillis()-startTime)/loadedTrades)+" lost=" + lost);
        
      }
    } catch (Exception e) {
      log.error("Failed to book trades", e);
    } finally {
      // Runs on success and on failure; the connection and data source may already have been
      // closed on the normal path.
      fxApi.disconnect();
      log.info("ABFX API is disconnected");
      if (connection != null) connection.close();
      if (ds != null) ds.close();
    }
  }
  
  /**
   * Called with each queued trade entry; it waits until the trade's scaled offset, finds that
   * client's latest quotes and books a quote for the trade's amount and tenor.
   */
  public TradeResult tradeTradeEntry(Configuration tradeEntry) throws Exception {

    //the original time intervals shifted
    long tradeTime = (tradeEntry.getAttributeAsLong("tradeTime") - firstTradeRequestTime) / accelerator; 
    // Continuing that example, if 12000 ms have elapsed the thread sleeps 3000 ms; at 16000 ms it
    // is late by 1000 ms, which is added to lost.
    long timeDiff = tradeTime - (System.currentTimeMillis() - startTime);
    if(timeDiff > 0){
      log.info("Waiting for " + timeDiff+" ms, trade:"+tradeEntry.getAttribute("originalTradeId"));
      Thread.sleep(timeDiff);
    } else{
      if(timeDiff < 0){
        lost  += -timeDiff;
        log.error("Late for " + (-timeDiff)+" ms, trade:"+tradeEntry.getAttribute("originalTradeId"));        
      }
    }
    
    String id = (String) SubscriptionIdByClientCcyPairProduct.get(tradeEntry.getAttribute("clientName") 
        + "-" + tradeEntry.getAttribute("currencyPair") 
        + "-" + tradeEntry.getAttribute("product"));
    // Covers both a pair that was never subscribed (the id is null) and a subscription that has
    // not yet received quotes; either way the trade returns a failed result with status 2.
    if (quoteBySubscriptionId.get(id) == null) {
        log.debug("No subscription: " + id + " " + tradeEntry.getAttribute("clientName") 
            + "-" + tradeEntry.getAttribute("currencyPair") 
            + "-" + tradeEntry.getAttribute("product"));
        return new FailedTradeResult(2, tradeEntry.getAttribute("currencyPair"), Product.valueOf(tradeEntry.getAttribute("product")), 
            new FormattedException(ExceptionType.BUSINESS_NORMAL, "No rate", null), "0");
    }

    Quote quote = null;
    // Swaps need the far tenor and far amount, which the loader sets only for SWAP rows.
    if (tradeEntry.getAttribute("product").equals("SWAP")) {
        quote = ((Quotes)quoteBySubscriptionId.get(id)).getSwapQuote(tradeEntry.getAttribute("buySell"), 
            tradeEntry.getAttribute("tenor"), tradeEntry.getAttribute("farTenor"), tradeEntry.getAttribute("tradingCurrency"), 
            Double.parseDouble(tradeEntry.getAttribute("amount")), Double.parseDouble(tradeEntry.getAttribute("farAmount")));
    } else {
        quote = ((Quotes)quoteBySubscriptionId.get(id)).getQuote(tradeEntry.getAttribute("buySell"), 
            tradeEntry.getAttribute("tenor"), tradeEntry.getAttribute("tradingCurrency"), 
            Double.parseDouble(tradeEntry.getAttribute("amount")));
    }
    // The trade reference is the subscription key followed by the current milliseconds, which
    // keeps it distinct between calls unless two trades for the same key fall in the same
    // millisecond.
    TradeResult tradeResult = quote.trade(tradeEntry.getAttribute("clientName")
        + "-" + tradeEntry.getAttribute("currencyPair") 
        + "-" + tradeEntry.getAttribute("product")
        + System.currentTimeMillis());
    // Status 1 results are acknowledged before being returned; other statuses are returned
    // unchanged.
    if(tradeResult.getStatus() == 1){
      tradeResult.acknowledge();
    }

    return tradeResult;
  }

  public void onConnectionChanged(int status) {  }
  public void onDebug(String message) {  }
  public void onError(String message) {  }
  public void onInfo(String message) {  }
  /**
   * Replaces any earlier Quotes for the subscription, so trades always use the latest update.
   */
  public void onQuotes(Quotes quotes) {
    // Locks the same monitor as the synchronized map wrapper.
    synchronized (quoteBySubscriptionId) {
      quoteBySubscriptionId.put(quotes.getSubscriptionId(), quotes);
    }   
  }
  public void onSubscriptionEnded(String subscriptionId) {  }
  public void onWarning(String message) {  }

  /**
   * Created once by main and shared by every instance in the process; the booked and failed arrays
   * hold one slot per instance number, and the latch holds instances until all have finished
   * subscribing and loading.
   */
  static public class CommonData{
    public int[] booked = new int[100];
    public int[] failed = new int[100];
    public CountDownLatch ready;
  }
}
