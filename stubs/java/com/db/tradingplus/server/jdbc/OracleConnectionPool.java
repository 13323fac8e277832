/*
 * Stand-in for the platform's Oracle connection pool (com.db.tradingplus.server.jdbc), which is not
 * available. It is given "jdbc:oracle:thin:@" + url and connects, through the OracleDataSource
 * stand-in, to the JDBC URL after the "@", an H2 URL in this project. The pool sizes and timeout
 * are accepted and ignored: every call to getConnection opens a new connection, and close closes
 * all of them.
 */
package com.db.tradingplus.server.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleDataSource;

public class OracleConnectionPool
{
    private String name;
    private OracleDataSource dataSource = new OracleDataSource();

    public OracleConnectionPool(String name, String jdbcUrl, String user, String password,
                                int minConnections, int maxConnections, int initialConnections,
                                int increment, int timeoutSeconds) throws SQLException
    {
        this.name = name;
        int at = jdbcUrl.indexOf('@');
        if (at < 0)
            throw new SQLException("Pool " + name + ": no '@' in " + jdbcUrl);
        dataSource.setURL(jdbcUrl.substring(at + 1));
        if (user != null)
            dataSource.setUser(user);
        if (password != null)
            dataSource.setPassword(password);
    }

    public Connection getConnection() throws SQLException
    {
        return dataSource.getConnection();
    }

    public void close()
    {
        try
        {
            dataSource.close();
        }
        catch (SQLException e)
        {
            System.err.println("Pool " + name + ": " + e);
        }
    }
}
