/*
 * Compares how the same trades were recorded in two RMS databases and builds a per-field
 * difference report. Each side pairs a PositionManagerIdLoader, which turns an ABFX trade id into
 * a position-manager id, with an RmsTradeLoader that uses that id to fetch every RMS trade of the
 * matching structure. match walks the given ids, and match1 pairs id n on the first side with id
 * n+1 on the second. compare then lines the loaded trades up by position and appends the output of
 * TradeInRms.getDiffs. The constructors open database pools, so closeConnections is called once
 * matching is done, as main does in its finally block.
 */
package ratesapi.fx.test;

import com.db.tradingplus.server.jdbc.OracleConnectionPool;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

public class RmsMatcher {

    private Properties testRun1;
    private Properties testRun2;
    private RmsTradeLoader loader1;
    private RmsTradeLoader loader2;
    private PositionManagerIdLoader positionManagerIdLoader1;
    private PositionManagerIdLoader positionManagerIdLoader2;

    /**
     * Each path is read as a classpath resource through loadProperties. The id loaders are built
     * first because each RmsTradeLoader needs its own side's id loader.
     */
    public RmsMatcher(String dbPropertiesPath1,
                      String dbPropertiesPath2,
                      String abfxDbPropertiesPath1,
                      String abfxDbPropertiesPath2,
                      String testRunProperties1,
                      String testRunProperties2) throws IOException, SQLException
    {
        super();
        positionManagerIdLoader1 = new PositionManagerIdLoader(loadProperties(abfxDbPropertiesPath1));
        positionManagerIdLoader2 = new PositionManagerIdLoader(loadProperties(abfxDbPropertiesPath2));
        loader1 = new RmsTradeLoader(loadProperties(dbPropertiesPath1), positionManagerIdLoader1);
        loader2 = new RmsTradeLoader(loadProperties(dbPropertiesPath2), positionManagerIdLoader2);
        testRun1 = loadProperties(testRunProperties1);
        testRun2 = loadProperties(testRunProperties2);
    }

    /**
     * Same wiring as the path-based constructor, but with properties that are already loaded.
     */
    public RmsMatcher(Properties dbProperties1,
                      Properties dbProperties2,
                      Properties abfxDbProperties1,
                      Properties abfxDbProperties2,
                      Properties testRunProperties1,
                      Properties testRunProperties2) throws SQLException
    {
        positionManagerIdLoader1 = new PositionManagerIdLoader(abfxDbProperties1);
        positionManagerIdLoader2 = new PositionManagerIdLoader(abfxDbProperties2);

        loader1 = new RmsTradeLoader(dbProperties1, positionManagerIdLoader1);
        loader2 = new RmsTradeLoader(dbProperties2, positionManagerIdLoader2);
        testRun1 = testRunProperties1;
        testRun2 = testRunProperties2;
    }

    /**
     * The four-path form used by main; it leaves testRun1 and testRun2 unset.
     */
    public RmsMatcher(String dbPropertiesPath1,
                      String dbPropertiesPath2,
                      String abfxDbPropertiesPath1,
                      String abfxDbPropertiesPath2) throws IOException, SQLException
    {
        super();
        positionManagerIdLoader1 = new PositionManagerIdLoader(loadProperties(abfxDbPropertiesPath1));
        positionManagerIdLoader2 = new PositionManagerIdLoader(loadProperties(abfxDbPropertiesPath2));

        loader1 = new RmsTradeLoader(loadProperties(dbPropertiesPath1), positionManagerIdLoader1);
        loader2 = new RmsTradeLoader(loadProperties(dbPropertiesPath2), positionManagerIdLoader2);
    }

    private Properties loadProperties(String path) throws IOException
    {
        // Class.getResourceAsStream resolves a path without a leading "/" relative to this class's
        // package. A missing resource is reported together with the current classpath.
        InputStream ins = this.getClass().getResourceAsStream(path);
        if(ins == null)
            throw new RuntimeException("Can't open file '" + path + "' from classPath " + System.getProperties().getProperty("java.class.path"));

        Properties properties = new Properties();
        properties.load(ins);
        ins.close();

        return properties;
    }

    public void closeConnections()
    {
        if(loader1 != null)
            loader1.close();
        if(loader2 != null)
            loader2.close();
    }

    /**
     * Each element is cast to String. Reports come out in HashSet iteration order, not insertion
     * order, and each is followed by a newline.
     */
    public String match(Set positionManagerTradeIds) throws SQLException
    {
        StringBuffer buffer = new StringBuffer();
        for (Iterator it = positionManagerTradeIds.iterator(); it.hasNext();)
        {
            String positionManagerTradeId = (String) it.next();
            String report = match1(positionManagerTradeId);
            buffer.append(report + '\n');
        }
        return buffer.toString();
    }

    public String match1(final String positionManagerTradeId) throws SQLException
    {
        StringBuffer buffer = new StringBuffer();
        // The second side is looked up with the next integer id, so "25865" is compared with
        // "25866". A non-numeric id throws NumberFormatException.
        compare(positionManagerTradeId,
                String.valueOf(Integer.parseInt(positionManagerTradeId) + 1),
                buffer);
        return buffer.toString();
    }

    private void compare(final String positionManagerTradeId1, String positionManagerTradeId2, StringBuffer buffer) throws SQLException
    {
        buffer.append("ABFX tradeIds = " + positionManagerTradeId1 + " - " + positionManagerTradeId2 + ":\n");

        List rmsTrades1 = loader1.loadRmsTrade(positionManagerTradeId1);
        List rmsTrades2 = loader2.loadRmsTrade(positionManagerTradeId2);

        // When the counts differ, positional pairing would be meaningless, so only the two counts
        // are reported for this pair.
        if(rmsTrades1.size() != rmsTrades2.size())
        {
            buffer.append("Count mismatch: " + rmsTrades1.size() + " " + rmsTrades2.size() + "\n");
            return;
        }
        // Both lists are walked in step. The loader orders rows by systemid, so the nth trade on
        // one side is compared with the nth on the other.
        Iterator iterator2 = rmsTrades2.iterator();
        for(Iterator it = rmsTrades1.iterator(); it.hasNext();)
        {
            TradeInRms trade1 = (TradeInRms) it.next();
            TradeInRms trade2 = (TradeInRms) iterator2.next();

            String diffs = trade1.getDiffs(trade2);
            buffer.append("  RMS SystemIds = " + trade1.getRmsSystemId() + "-" + trade2.getRmsSystemId() + ":\n" + diffs);
        }

    }

    public static void main(String[] args)
    {
        Locale.setDefault(Locale.UK); // setting the London-like formats for numbers
        RmsMatcher matcher = null;
        try
        {
            // args[0] and args[1] are the RMS property paths and args[2] and args[3] the ABFX
            // ones. With fewer than four arguments, the exception is caught and printed below.
            matcher = new RmsMatcher(args[0],
                                     args[1],
                                     args[2],
                                     args[3]);
            Set positionManagerTradeIds = new HashSet();
            // match1 compares each of these ids with its successor.
            positionManagerTradeIds.add("25865");
            positionManagerTradeIds.add("25867");
            positionManagerTradeIds.add("25873");
            positionManagerTradeIds.add("25877");

            String report = matcher.match(positionManagerTradeIds);
            System.out.println(report);
        }
        catch (Exception e)
        {
            // Any failure is printed, and the finally block still closes whatever pools were
            // opened.
            e.printStackTrace();
        }
        finally
        {
            if(matcher != null)
                matcher.closeConnections();
        }
    }

    /**
     * Holds one pool and a single prepared lookup statement that every call reuses, so each call
     * overwrites the bind parameter of the previous one.
     */
    static class PositionManagerIdLoader
    {
        private OracleConnectionPool pool;
        private PreparedStatement selectTrade;
        private Properties abfxConfig;

        PositionManagerIdLoader(Properties abfxConfig) throws SQLException
        {
            this.abfxConfig = abfxConfig;
            pool = connectToAbfxDatabase(abfxConfig);
            selectTrade = pool.getConnection().prepareStatement("SELECT POSITION_MANAGER_TRADE_ID FROM TRADES WHERE TRADE_ID = ?");
        }

        void close()
        {
            pool.close();
        }

        /**
         * Only the first matching row is read. With no row, the id is built from the trade id, so
         * "25865" yields "FXP2" plus "000025865". A trade id that is not an integer then throws
         * NumberFormatException.
         */
        String getPositionManagerId(Object tradeId) throws SQLException
        {
            ResultSet result = null;
            try
            {
                selectTrade.setObject(1, tradeId);
                result = selectTrade.executeQuery();
                if(!result.next())
                {
                    // no stored id: build the default one from the trade id
                    return "FXP2" + RmsMatcher.format9digits.format(Integer.parseInt(tradeId.toString()));
                }
                return result.getString("POSITION_MANAGER_TRADE_ID");
            }
            finally
            {
                if(result != null)
                    result.close();
            }
        }

        /**
         * Reads the three fxplus.database keys. The url property holds only the part after "@" in
         * the thin-driver URL.
         */
        private OracleConnectionPool connectToAbfxDatabase(Properties config) throws SQLException
        {
            String url = config.getProperty("fxplus.database.url");
            String user = config.getProperty("fxplus.database.user");
            String password = config.getProperty("fxplus.database.password");

            return new OracleConnectionPool("abfx", "jdbc:oracle:thin:@" + url, user, password, 0, 1, 1, 1, 300);
        }
    }

    /**
     * Always formats exactly nine integer digits, zero-padded, with no fraction and no grouping,
     * so 25865 gives "000025865". NumberFormat drops leading digits of values longer than nine
     * digits.
     */
    private static NumberFormat format9digits;
    static
    {
        format9digits = NumberFormat.getInstance();
        format9digits.setMinimumIntegerDigits(9);
        format9digits.setMaximumIntegerDigits(9);
        format9digits.setMinimumFractionDigits(0);
        format9digits.setMaximumFractionDigits(0);
        format9digits.setGroupingUsed(false);
    }
}
