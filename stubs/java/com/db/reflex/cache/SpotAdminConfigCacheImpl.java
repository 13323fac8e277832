/*
 * Stand-in for the price engine's spot admin config cache: the config of every pair, as
 * ApplicationDataLoad loaded it through the connection.
 */
package com.db.reflex.cache;

import com.db.reflex.database.connection.DBConnection;
import com.db.reflex.database.load.ApplicationDataLoad;
import com.db.reflex.messages.config.CcyConfig;

public class SpotAdminConfigCacheImpl extends Cache implements SpotAdminConfigCache
{
    public SpotAdminConfigCacheImpl(DBConnection connection) throws Exception
    {
        super(1);
        CcyConfig[] configs = ApplicationDataLoad.getCcyConfigs(connection);
        for (int i = 0; i < configs.length; i++)
        {
            put(0, configs[i].getCcyPair(), configs[i]);
        }
    }

    public CcyConfig getCcyConfig(String ccyPair)
    {
        return (CcyConfig) get(0, ccyPair);
    }
}
