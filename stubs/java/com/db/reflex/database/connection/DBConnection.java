/*
 * Stand-in for the price engine's database connection.
 */
package com.db.reflex.database.connection;

public interface DBConnection
{
    void connect(String alias, String rmsDatabase, String rmsUsername, String rmsPassword, String environment)
        throws Exception;

    boolean isConnected();
}
