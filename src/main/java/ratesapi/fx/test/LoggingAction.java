/*
 * Base for actions that log through a logger named after the concrete subclass and report that
 * they are not threadable.
 */
package ratesapi.fx.test;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;

public abstract class LoggingAction implements Action {
    protected Log log = LogFactory.getLog(getClass());

    public boolean isThreadable() {
        return false;
    }
}
