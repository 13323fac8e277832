/*
 * Stand-in for the price engine's default database connection: the price engine's database is the
 * simulated server's view of it (ratesapi.fx.mock), so connecting only checks and keeps the
 * settings.
 */
package com.db.reflex.database.connection.defaultImpl;

import com.db.reflex.database.connection.DBConnection;
import com.db.reflex.reflexIIutils.ConfigurationException;

public class DBConnectionImpl implements DBConnection
{
    private String alias;
    private String environment;

    public void connect(String alias, String rmsDatabase, String rmsUsername, String rmsPassword, String environment)
        throws ConfigurationException
    {
        if (empty(alias) || empty(rmsDatabase) || empty(rmsUsername) || empty(environment))
        {
            throw new ConfigurationException("Database alias, database, user and environment are all needed: " + alias
                                             + ", " + rmsDatabase + ", " + rmsUsername + ", " + environment);
        }
        this.alias = alias;
        this.environment = environment;
    }

    public boolean isConnected()
    {
        return environment != null;
    }

    public String toString()
    {
        return alias + "/" + environment;
    }

    private static boolean empty(String value)
    {
        return value == null || value.trim().length() == 0;
    }
}
