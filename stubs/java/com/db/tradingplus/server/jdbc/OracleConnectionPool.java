/*
 * Stand-in for the platform's Oracle connection pool (com.db.tradingplus.server.jdbc), which is not
 * available. It is given "jdbc:oracle:thin:@" + url and connects to the JDBC URL after the "@", an
 * H2 URL in this project. The pool sizes and timeout are accepted and ignored: every call to
 * getConnection opens a new connection, and close closes all of them.
 */
package com.db.tradingplus.server.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;

public class OracleConnectionPool
{
    private String name;
    private String url;
    private Properties credentials = new Properties();
    private List connections = new ArrayList();

    public OracleConnectionPool(String name, String jdbcUrl, String user, String password,
                                int minConnections, int maxConnections, int initialConnections,
                                int increment, int timeoutSeconds) throws SQLException
    {
        this.name = name;
        int at = jdbcUrl.indexOf('@');
        if (at < 0)
            throw new SQLException("Pool " + name + ": no '@' in " + jdbcUrl);
        url = jdbcUrl.substring(at + 1);
        if (user != null)
            credentials.setProperty("user", user);
        if (password != null)
            credentials.setProperty("password", password);
    }

    public synchronized Connection getConnection() throws SQLException
    {
        Connection connection = null;
        // The driver is looked up on this class's own loader, so it is found even when this class
        // was loaded by a loader that DriverManager does not trust.
        ServiceLoader drivers = ServiceLoader.load(Driver.class, OracleConnectionPool.class.getClassLoader());
        for (Iterator it = drivers.iterator(); connection == null && it.hasNext();)
        {
            Driver driver = (Driver) it.next();
            if (driver.acceptsURL(url))
                connection = driver.connect(url, credentials);
        }
        if (connection == null)
            connection = DriverManager.getConnection(url, credentials);
        connections.add(connection);
        return connection;
    }

    public synchronized void close()
    {
        for (Iterator it = connections.iterator(); it.hasNext();)
        {
            try
            {
                ((Connection) it.next()).close();
            }
            catch (SQLException e)
            {
                System.err.println("Pool " + name + ": " + e);
            }
        }
        connections.clear();
    }
}
