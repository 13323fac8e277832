/*
 * Stand-in for the price engine's application data load: reads the spot admin config of every pair
 * from the database (the simulated server's, ratesapi.fx.mock.Market), which keeps no config change
 * ids.
 */
package com.db.reflex.database.load;

import java.util.HashMap;
import java.util.Map;

import com.db.reflex.database.connection.DBConnection;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.reflexIIutils.ConfigurationException;

import ratesapi.fx.mock.MockServer;

public class ApplicationDataLoad
{
    private static final Map loaded = new HashMap();

    public static synchronized void loadConfiguration(DBConnection connection, String environment)
        throws ConfigurationException
    {
        if (!connection.isConnected())
        {
            throw new ConfigurationException("Not connected: cannot load the configuration of " + environment);
        }
        loaded.put(connection, MockServer.getInstance().getMarket().getSpotAdminConfig());
    }

    /** The spot admin config loaded through the connection. */
    public static synchronized CcyConfig[] getCcyConfigs(DBConnection connection) throws ConfigurationException
    {
        CcyConfig[] configs = (CcyConfig[]) loaded.get(connection);
        if (configs == null)
        {
            throw new ConfigurationException("No configuration loaded through " + connection);
        }
        return configs;
    }
}
