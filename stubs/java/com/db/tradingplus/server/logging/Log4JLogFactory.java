/*
 * Stand-in for the platform's log4j log factory: each Log writes to the log4j logger of its name.
 */
package com.db.tradingplus.server.logging;

import org.apache.log4j.Logger;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;

public class Log4JLogFactory extends LogFactory
{
    protected Log createLog(String name)
    {
        final Logger logger = Logger.getLogger(name);
        return new Log()
        {
            public void debug(String message)
            {
                logger.debug(message);
            }

            public void info(String message)
            {
                logger.info(message);
            }

            public void warn(String message)
            {
                logger.warn(message);
            }

            public void error(String message)
            {
                logger.error(message);
            }

            public void error(String message, Throwable throwable)
            {
                logger.error(message, throwable);
            }

            public boolean isDebugEnabled()
            {
                return logger.isDebugEnabled();
            }
        };
    }
}
