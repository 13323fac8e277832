/*
 * Stand-in for Oracle's JDBC data source (oracle.jdbc.pool.OracleDataSource, ojdbc), which is not
 * available. It connects to the URL it is given, a full JDBC URL (an H2 URL in this project).
 * Caching and the login timeout are accepted and ignored; close closes every connection it handed
 * out.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;

public class OracleDataSource
{
    private String url;
    private Properties credentials = new Properties();
    private List connections = new ArrayList();

    public OracleDataSource() throws SQLException
    {
    }

    /**
     * Oracle's class turns on its implicit connection cache here; this stub ignores the flag.
     */
    public void setConnectionCachingEnabled(boolean enabled) throws SQLException
    {
    }

    /**
     * Oracle's class turns on implicit statement caching here; this stub ignores the flag.
     */
    public void setImplicitCachingEnabled(boolean enabled)
    {
    }

    public void setURL(String url)
    {
        this.url = url;
    }

    public void setUser(String user)
    {
        credentials.setProperty("user", user);
    }

    public void setPassword(String password)
    {
        credentials.setProperty("password", password);
    }

    public void setLoginTimeout(int seconds)
    {
    }

    public synchronized Connection getConnection() throws SQLException
    {
        Connection connection = null;
        // The driver is looked up on this class's own loader: FxApiStressBooker loads each instance
        // in a class loader of its own, which DriverManager may not trust.
        ServiceLoader drivers = ServiceLoader.load(Driver.class, OracleDataSource.class.getClassLoader());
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

    public synchronized void close() throws SQLException
    {
        for (Iterator it = connections.iterator(); it.hasNext();)
        {
            ((Connection) it.next()).close();
        }
        connections.clear();
    }
}
