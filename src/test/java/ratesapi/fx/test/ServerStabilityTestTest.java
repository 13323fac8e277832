package ratesapi.fx.test;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import ratesapi.fx.FxApi;

/**
 * Runs ServerStabilityTest through its main on the ten rows of db/sst-rows.sql and checks what it
 * published on each channel of the messaging realm: a login per user on the product channel, then
 * per replayed row the trade request, the blotter request on the tenth and two affirmations on the
 * user's client channel of its realm. The row above the max tradable amount fails and publishes nothing.
 */
public class ServerStabilityTestTest extends TestCase
{
    private final List published = new ArrayList();
    private final List logged = new ArrayList();
    private final AppenderSkeleton appender = new AppenderSkeleton()
    {
        protected void append(LoggingEvent event)
        {
            String message = event.getRenderedMessage();
            // Messages from the messaging client's loggers are what was published. All other
            // messages are the job's log, with any throwable appended.
            if (event.getLoggerName().startsWith("com.zalvavio"))
            {
                // the command ids are times and the sizes vary with the rates: keep their prefix only
                published.add(message.replaceAll("I=([A-Z]+)\\d+\\}, \\d+ bytes", "I=$1}"));
            }
            else
            {
                logged.add(message + (event.getThrowableInformation() == null ? "" : " " + event.getThrowableInformation().getThrowable()));
            }
        }

        public boolean requiresLayout()
        {
            return false;
        }

        public void close()
        {
        }
    };

    protected void setUp()
    {
        // The appender is added per test and removed in tearDown, so later runs do not collect
        // lines twice.
        Logger.getLogger("com.zalvavio.nirvana.client").addAppender(appender);
        Logger.getLogger("ratesapi.fx.test").addAppender(appender);
    }

    protected void tearDown()
    {
        FxApi.getInstance().disconnect();
        Logger.getLogger("com.zalvavio.nirvana.client").removeAppender(appender);
        Logger.getLogger("ratesapi.fx.test").removeAppender(appender);
    }

    public void testMainPublishesTheReplayedRowsOnTheUsersChannels() throws Exception
    {
        ServerStabilityTest.main(new String[] {"server-stability-test-small.xml"});

        String login = "Published on /dbag/product/FX/commands (nsp://broker.example:10380): {R=REMOTE_COMMAND_RECEIVER, T=0, I=XXX}";
        List expected = new ArrayList();
        expected.add(login);
        // One login for each of the two users.
        expected.add(login);
        for (int row = 1; row <= 10; row++)
        {
            // Row 8 is the one above the max tradable amount and publishes nothing.
            if (row == 8)
            {
                continue;
            }
            // Odd rows belong to USR3 and even rows to USER1, each on its own client channel.
            boolean usr3 = row % 2 == 1;
            String channel = "Published on /dbag/client/CL000000" + (usr3 ? "3/commands (nsp://broker.example:10381): {U=TEST.USR3"
                : "1/commands (nsp://messaging.example:10578): {U=TEST.USER1") + ", R=TradeRequester, ";
            // For each row: the trade request, a blotter request only on row 10, then two
            // affirmations with T=2.
            expected.add(channel + "T=0, I=STRESS}");
            if (row == 10)
            {
                expected.add(channel + "T=0, I=STRESSB}");
            }
            expected.add(channel + "T=2, I=STRESSC}");
            expected.add(channel + "T=2, I=STRESSD}");
        }
        // List equality also fixes the order of the messages.
        assertEquals(expected, published);

        String log = logged.toString();
        assertTrue(log, log.indexOf("Replaying no=10, originalTradeId=2010, userId=TEST.USER1: SPOT B L EURUSD 100000.0") >= 0);
        assertTrue(log, log.indexOf("Amount 2.5E9 EUR of the spot leg is not in (0, ") >= 0);
        // paced by REQUEST_TIME from the first row's, a tenth of a second apart
        assertTrue(log, log.matches("(?s).*Waiting for \\d{1,3} ms.*") && !log.matches("(?s).*for \\d{4,} ms.*"));
        assertTrue(log, log.indexOf("TOTAL = 10 FAILED = 1 ") >= 0);
    }
}
