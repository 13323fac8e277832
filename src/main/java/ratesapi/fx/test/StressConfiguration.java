/*
 * Loads a properties resource from the classpath once, in the constructor, and sorts every key
 * into a setting. The settings are pass-through properties, a logging action class, threading and
 * retry flags, and per-subscription and per-trader configurations grouped by the id inside the
 * key. Any unrecognised key throws IllegalStateException, so the file may contain only keys this
 * class knows. The getters return the parsed results.
 */
package ratesapi.fx.test;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class StressConfiguration
{
  /**
   * Name of the default resource, resolved from the classpath root.
   */
  public final static String DEFAULT_RESOURCE_NAME = "fx-api-stress-configuration.txt";

  private Log log = LogFactory.getLog(StressConfiguration.class);
  /**
   * Raw contents of the file. properties below holds only the "property." entries, with that
   * prefix removed.
   */
  private Properties stressProperties;

  private Properties properties = new Properties();

  /**
   * These defaults apply when the file has no matching key.
   */
  private boolean multithreadTrading = true;
  private boolean retryFailedConnections = false;
  private int retryFailedConnectionsDelayMillis = 5000;

  private LoggingAction loggingAction = new SimpleLoggingAction();

  /**
   * Set by analyseProperties. The order follows HashMap iteration, not the order of the file.
   */
  private SubscriptionConfiguration[] subscriptionConfigurations;


  public StressConfiguration(String resourceName)
  {
    try
    {
      // The leading slash makes the lookup start at the classpath root rather than this class's
      // package.
      InputStream is = getClass().getResourceAsStream("/" + resourceName);

      // A missing resource fails at once with an unchecked exception.
      if (is == null)
        throw new RuntimeException("Can't open file from classpath " + resourceName);

      stressProperties = new Properties();
      try
      {
        stressProperties.load(is);
      }
      finally
      {
        // Closes the stream even if load throws. Any IOException is then wrapped in a
        // RuntimeException.
        is.close();
      }

      log.info("Loaded config from file " + resourceName);

      analyseProperties();
    }
    catch (IOException e)
    {
      throw new RuntimeException("Can't load configuration from file " + resourceName, e);
    }
  }

  private void analyseProperties()
  {
    Map subscriptionConfigurationsMap = new HashMap();
    for (Iterator it = stressProperties.keySet().iterator(); it.hasNext();)
    {
      String propertyName = (String) it.next();

      // E.g. "property.host" is stored under "host".
      if (propertyName.startsWith("property."))
      {
        properties.setProperty(propertyName.substring("property.".length()), propertyAsString(propertyName));
      }
      else if (propertyName.equals("logging.action.class"))
      {
        loggingAction = createLoggingAction(propertyAsString(propertyName));
      }
      else if (propertyName.equals("multithread.trading"))
      {
        multithreadTrading = propertyAsBoolean(propertyName);
      }
      else if (propertyName.equals("retry.failed.connections"))
      {
        retryFailedConnections = propertyAsBoolean(propertyName);
      }
      else if (propertyName.equals("retry.failed.connections.delay.millis"))
      {
        retryFailedConnectionsDelayMillis = propertyAsInt(propertyName);
      }
      else if (propertyName.startsWith("subscribe."))
      {
        String subscriptionId = null;
        String traderName = null;

        // Keys have the form "subscribe.<id>.<field>" or "subscribe.<id>.trader.<name>.<field>".
        // E.g. "subscribe.a.b.pair" gives id "a.b". A key with no field, such as "subscribe.x",
        // throws StringIndexOutOfBoundsException.
        if (propertyName.indexOf(".trader.") == -1)
        {
          subscriptionId = propertyName.substring("subscribe.".length(), propertyName.lastIndexOf("."));
        }
        else
        {
          int traderMarkerIndex = propertyName.lastIndexOf(".trader.");

          // E.g. "subscribe.s1.trader.t1.frequency" gives id "s1" and trader "t1", and frequency
          // becomes the field.
          subscriptionId = propertyName.substring("subscribe.".length(), traderMarkerIndex);
          traderName = propertyName.substring(traderMarkerIndex + ".trader.".length(), propertyName.lastIndexOf("."));
        }

        // The first key for an id creates its configuration, and later keys for the same id update
        // that same object.
        SubscriptionConfiguration configuration = (SubscriptionConfiguration) subscriptionConfigurationsMap.get(subscriptionId);

        if (configuration == null)
        {
          configuration = new SubscriptionConfiguration(subscriptionId);
          subscriptionConfigurationsMap.put(subscriptionId, configuration);
        }

        if (traderName == null)
          updateSubscriptionConfiguration(propertyName, configuration);
        else
          updateTraderConfiguration(propertyName, configuration.getTrader(traderName));
      }
      else
      {
        // A single unknown key aborts the whole load.
        throw new IllegalStateException("Unknown property: " + propertyName);
      }
    }

    subscriptionConfigurations = (SubscriptionConfiguration[]) subscriptionConfigurationsMap.values().toArray(new SubscriptionConfiguration[subscriptionConfigurationsMap.size()]);
  }

  private void updateSubscriptionConfiguration(String propertyName, SubscriptionConfiguration configuration)
  {
    // The field name is whatever follows the last dot.
    String propertyId = propertyName.substring(propertyName.lastIndexOf(".") + 1);

    if (propertyId.equals("pair"))
    {
      configuration.setPair(propertyAsString(propertyName));
    }
    else if (propertyId.equals("active"))
    {
      configuration.setActive(propertyAsBoolean(propertyName));
    }
    else if (propertyId.equals("buysell"))
    {
      configuration.setBuySell(propertyAsString(propertyName));
    }
    else if (propertyId.equals("neartenor"))
    {
      configuration.setNearTenor(propertyAsString(propertyName));
    }
    else if (propertyId.equals("fartenor"))
    {
      configuration.setFarTenor(propertyAsString(propertyName));
    }
    else if (propertyId.equals("amountcurrency"))
    {
      configuration.setCurrency(propertyAsString(propertyName));
    }
    else if (propertyId.equals("nearamount"))
    {
      configuration.setNearAmount(propertyAsDouble(propertyName));
    }
    else if (propertyId.equals("faramount"))
    {
      configuration.setFarAmount(propertyAsDouble(propertyName));
    }
    else if (propertyId.equals("onended"))
    {
      configuration.setOnEnded(propertyAsString(propertyName));
    }
    else if (propertyId.equals("resubscribedelaymillis"))
    {
      configuration.setResubscribeDelayMillis(propertyAsLong(propertyName));
    }
    else
    {
      // A field name not listed above is rejected.
      throw new IllegalStateException("Unknown property: " + propertyName);
    }
  }

  private void updateTraderConfiguration(String propertyName, TraderConfiguration configuration)
  {
    String propertyId = propertyName.substring(propertyName.lastIndexOf(".") + 1);

    if (propertyId.equals("frequency"))
    {
      configuration.setFrequency(propertyAsInt(propertyName));
    }
    else if (propertyId.equals("active"))
    {
      configuration.setActive(propertyAsBoolean(propertyName));
    }
    else if (propertyId.equals("maxtradecount"))
    {
      configuration.setMaxTradeCount(propertyAsInt(propertyName));
    }
    else if (propertyId.equals("neartenor"))
    {
      configuration.setNearTenor(propertyAsString(propertyName));
    }
    else if (propertyId.equals("fartenor"))
    {
      configuration.setFarTenor(propertyAsString(propertyName));
    }
    else if (propertyId.equals("buysell"))
    {
      configuration.setBuySell(propertyAsString(propertyName));
    }
    else if (propertyId.equals("currency"))
    {
      configuration.setCurrency(propertyAsString(propertyName));
    }
    else if (propertyId.equals("nearamount"))
    {
      configuration.setNearAmount(propertyAsDouble(propertyName));
    }
    else if (propertyId.equals("faramount"))
    {
      configuration.setFarAmount(propertyAsDouble(propertyName));
    }
    else if (propertyId.equals("amountfactor"))
    {
      configuration.setAmountFactor(propertyAsDouble(propertyName));
    }
    else
    {
      // A trader field name not listed above is rejected.
      throw new IllegalStateException("Unknown property: " + propertyName);
    }
  }

  private LoggingAction createLoggingAction(String loggingActionClassName)
  {
    try
    {
      // The class must be loadable and have an accessible no-argument constructor. It is
      // instantiated before the type check, so its constructor runs even if the class is rejected.
      Object instance = Class.forName(loggingActionClassName).newInstance();
      if (!LoggingAction.class.isInstance(instance))
        throw new RuntimeException("logging action class name is not valid: " + loggingActionClassName);
      return (LoggingAction) instance;
    }
    catch (ClassNotFoundException e)
    {
      throw new RuntimeException("can't find the logging action class: " + loggingActionClassName, e);
    }
    catch (InstantiationException e)
    {
      throw new RuntimeException("can't instantiate the logging action: " + loggingActionClassName, e);
    }
    catch (IllegalAccessException e)
    {
      throw new RuntimeException("can't instantiate the logging action: " + loggingActionClassName, e);
    }
  }

  private String propertyAsString(String propName)
  {
    // Always called with a key taken from the loaded file, so a value is present.
    return stressProperties.getProperty(propName);
  }

  private int propertyAsInt(String propName)
  {
    // A value that does not parse throws NumberFormatException out of the constructor unwrapped.
    return Integer.parseInt(propertyAsString(propName));
  }

  private long propertyAsLong(String propName)
  {
    return Long.parseLong(propertyAsString(propName));
  }

  private double propertyAsDouble(String propName)
  {
    return Double.parseDouble(propertyAsString(propName));
  }

  private boolean propertyAsBoolean(String propName)
  {
    // Only a case-insensitive "true" gives true; any other text, such as "yes" or "1", silently
    // gives false.
    return propertyAsString(propName).equalsIgnoreCase("TRUE");
  }

  Properties getProperties()
  {
    // Returns the field itself, so callers share this instance and see any changes to it.
    return properties;
  }

  SubscriptionConfiguration[] getSubscriptionConfigurations()
  {
    // Returns the array itself, not a copy.
    return subscriptionConfigurations;
  }

  LoggingAction getLoggingAction()
  {
    return loggingAction;
  }

  public boolean multithreadTrading()
  {
    return multithreadTrading;
  }

  public boolean retryFailedConnections()
  {
    return retryFailedConnections;
  }

  public int retryFailedConnectionsDelayMillis()
  {
    return retryFailedConnectionsDelayMillis;
  }
}
