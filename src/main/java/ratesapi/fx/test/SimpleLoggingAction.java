/*
 * Logs each received quote set's text form through the inherited logger.
 */
package ratesapi.fx.test;

import ratesapi.fx.Quotes;

public class SimpleLoggingAction extends LoggingAction
{

    public void action(Quotes quotes)
    {
        log.info(" onQuotes: " + quotes.toString());
    }

}
