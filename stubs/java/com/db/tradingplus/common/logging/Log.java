/*
 * Stand-in for the platform's logging interface (com.db.tradingplus commons): only the calls the
 * project makes. Log4JLogFactory gives the implementation over log4j.
 */
package com.db.tradingplus.common.logging;

public interface Log
{
    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable throwable);

    boolean isDebugEnabled();
}
