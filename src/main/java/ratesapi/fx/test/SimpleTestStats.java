/*
 * Counts subscription starts, ends and failures, received quote sets and trade outcomes for one
 * named test. It renders them as a single text line, and toString prefixes that line with the
 * name.
 */
package ratesapi.fx.test;

import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;

/**
 * Implementation of <code>TestStats</code> interface that gathers information
 * about subscription status and number of quotes / successful trades /
 * rejected trades / unknown trades
 */
public class SimpleTestStats implements TestStats
{
    private final String name;
    private int subscriptionsStarted = 0;
    private int subscriptionsEnded = 0;
    private int subscriptionsFailed = 0;
    private int quotesCount = 0;
    private int successfulTradesCount = 0;
    private int rejectedTradesCount = 0;
    private int unknownTradesCount = 0;

    public SimpleTestStats(String name)
    {
        this.name = name;
    }

    public void quotesReceived(Quotes quotes)
    {
        quotesCount++;
    }

    /**
     * Any status other than 1 or 2 counts as unknown, so each result lands in exactly one counter
     * and the three add up to the trade total.
     */
    public void traded(TradeResult result)
    {
        // status 1 is a successful trade, status 2 a rejected one
        if (result.getStatus() == 1)
        {
            successfulTradesCount++;
        }
        else if (result.getStatus() == 2)
        {
            rejectedTradesCount++;
        }
        else
        {
            unknownTradesCount++;
        }
    }

    public void subscriptionEnded()
    {
        subscriptionsEnded++;
    }

    public void subscriptionFailed()
    {
        subscriptionsFailed++;
    }

    public void subscriptionStarted()
    {
        subscriptionsStarted++;
    }

    /**
     * Started 2, ended 1, failed 0, 50 quotes, and 3 successful plus 1 rejected trade give
     * "subscriptions(S/E/F):2/1/0) quotes:50 trades(S/F/U):4(3/1/0)".
     */
    public String format()
    {
        final int tradesCount = successfulTradesCount + rejectedTradesCount + unknownTradesCount;
        StringBuffer buf = new StringBuffer();
        buf.append("subscriptions(S/E/F):").append(subscriptionsStarted);
        buf.append("/").append(subscriptionsEnded);
        buf.append("/").append(subscriptionsFailed).append(")");
        buf.append(" quotes:").append(quotesCount);
        buf.append(" trades(S/F/U):").append(tradesCount).append("(");
        buf.append(successfulTradesCount).append("/");
        buf.append(rejectedTradesCount).append("/");
        buf.append(unknownTradesCount).append(")");
        return buf.toString();
    }

    public String toString()
    {
        return name + " " + format();
    }
}
