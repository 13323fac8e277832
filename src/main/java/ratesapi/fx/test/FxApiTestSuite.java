/*
 * Builds a JUnit suite from the comma-separated class names in the "test" system property, each
 * resolved in the ratesapi.fx.test package. The suite is wrapped in a TestSetup that connects the
 * shared FxApiTestHelper once before all tests and disconnects it afterwards. The helper, client
 * name, pair and trade entries are statics, read by tests through the getters and null until
 * configure has run.
 */
package ratesapi.fx.test;

import com.db.tradingplus.common.util.Utilities;

import junit.extensions.TestSetup;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

/**
 * Suite of all unit tests for the FX API.
 */
public class FxApiTestSuite extends TestCase
{
    private static Configuration configuration;
    private static FxApiTestHelper fxApiTestHelper;
    private static String resource = "fx-api-test.xml";
    private static String clientName;
    private static String ccyPair;
    private static Configuration[] tradeEntries;


    /**
     * Runs its body only while configuration is null. If loading throws, configuration stays null,
     * and the next call creates and initialises a new helper again.
     */
    protected static void configure() throws ConfigurationException
    {
        if (configuration == null)
        {
            fxApiTestHelper = new FxApiTestHelper();
            fxApiTestHelper.init();

            // Reads clientName and ccyPair from the "trading" child and collects every "trade"
            // child.
            configuration = FxApiTestHelper.loadConfiguration(resource);
            Configuration tradingConfiguration = configuration.getChild("trading");
            clientName = tradingConfiguration.getAttribute("clientName");
            ccyPair = tradingConfiguration.getAttribute("ccyPair");

            tradeEntries = configuration.getChildren("trade");
        }
    }

    protected static void start() throws Exception
    {
        configure();

        // configure must run first, because it creates the helper and loads the configuration
        // passed here.
        fxApiTestHelper.connect(configuration);
    }


    protected static void stop() throws Exception
    {
        fxApiTestHelper.disconnect();
    }

    /**
     * Returns a suite with additional tests to be run.
     */
    public static Test suite()
    {
        TestSuite testSuite = new TestSuite();

        // For example, -Dtest=FxApiSnapshottingManualTest,FxApiTest gives two classes, each added
        // as its own TestSuite.
        String[] testClasses = Utilities.parseToStringArray(System.getProperty("test"), ",");
        for (int index = 0; index < testClasses.length; index++)
        {
            try
            {
                Class clazz = Class.forName("ratesapi.fx.test." + testClasses[index]);
                testSuite.addTest(new TestSuite(clazz));
            }
            catch (ClassNotFoundException e)
            {
                // An unknown class name aborts building the whole suite rather than skipping that
                // class.
                throw new RuntimeException("Test class isn't found for test - " + testClasses[index], e);
            }
        }
        return wrap(testSuite);
    }


    /**
     * Connects once before the wrapped test or suite runs and disconnects once after it finishes.
     */
    public static Test wrap(final Test testcase)
    {
        return new TestSetup(testcase)
        {
            protected void setUp() throws Exception
            {
                start();
            }


            protected void tearDown() throws Exception
            {
                stop();
            }
        };
    }


    public static FxApiTestHelper getTestHelper()
    {
        return fxApiTestHelper;
    }


    public static String getCcyPair()
    {
        return ccyPair;
    }


    public static String getClientName()
    {
        return clientName;
    }


    public static Configuration[] getTradeEntries()
    {
        return tradeEntries;
    }


}
