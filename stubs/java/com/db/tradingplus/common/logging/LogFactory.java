/*
 * Stand-in for the platform's log factory: initialize(className) picks the factory class, the
 * default being the log4j one.
 */
package com.db.tradingplus.common.logging;

import com.db.tradingplus.server.logging.Log4JLogFactory;

public abstract class LogFactory
{
    private static LogFactory factory = new Log4JLogFactory();

    public static synchronized void initialize(String factoryClassName)
    {
        try
        {
            factory = (LogFactory) Class.forName(factoryClassName).newInstance();
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Unknown log factory " + factoryClassName + ": " + e);
        }
    }

    public static Log getLog(Class type)
    {
        return getLog(type.getName());
    }

    public static synchronized Log getLog(String name)
    {
        return factory.createLog(name);
    }

    protected abstract Log createLog(String name);
}
