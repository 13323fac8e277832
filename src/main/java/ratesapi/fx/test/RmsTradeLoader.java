/*
 * Loads, for one position-manager trade id, every RMS trade in the same structure and turns each
 * into a TradeInRms whose column values are held as text. loadRmsTrade resolves the id through the
 * shared PositionManagerIdLoader and runs the trade query by prefix. For each row it copies the
 * common trade columns and then, depending on TRADETABLE, the FXCASH or FXSWAP columns for that
 * systemid. The constructor prepares three statements once on one pooled connection, every call
 * reuses them, and close releases the pool.
 */
package ratesapi.fx.test;

import com.db.tradingplus.server.jdbc.OracleConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RmsTradeLoader
{
    /**
     * This list is both the trade query's select list and the set of keys read back, so a name
     * added here is fetched and compared.
     */
    private static final String[] TRADE_COLUMNS = new String[]
    {
        "BOOK",
        "TRADETABLE",
        "COUNTERPARTY",
        "BOOKINGLOCATION",
        "CUSTOMER",
        "TRADEDATE",
        "MARKUPAMT",
        "MARKUPCCY",
        "MARKUPLOCATION",
        "ATRISKAMT",
        "ATRISKCCY",
        "ATRISKLOCATION",
        "ATRISKINDICATOR"
    };
    /**
     * The cash query uses SELECT *, so only the columns listed here are copied for comparison, and
     * each must exist in fxcash.
     */
    private static final String[] FXCASH_COLUMNS = new String[]
    {
        "UNDERCURRENCY",
        "ACCCURRENCY",
        "NOTIONAL",
        "SETTLEMENTDATE",
        "FIXINGREFERENCE"
    };
    private static final String[] FXSWAP_COLUMNS = new String[]
    {
        "UNDERCURRENCY",
        "ACCCURRENCY",
        "NEARNOTIONAL",
        "NEARSETTLEMENTDATE",
        "FARNOTIONAL",
        "FARSETTLEMENTDATE"
    };

    /**
     * Joins names with ", " and no trailing separator: {"BOOK", "CUSTOMER"} gives "BOOK,
     * CUSTOMER"; an empty array gives "".
     */
    private String getColumnList(String[] columnNames)
    {
        String result = "";
        for (int i = 0; i < columnNames.length; i++)
        {
            result += columnNames[i] + (i == columnNames.length - 1? "" : ", ");
        }
        return result;
    }

    private PreparedStatement selectFromTrade;
    private PreparedStatement selectFromFxCash;
    private PreparedStatement selectFromFxSwap;
    private OracleConnectionPool rmsConnectionPool;
    private RmsMatcher.PositionManagerIdLoader positionManagerIdLoader;

    public RmsTradeLoader(Properties config,  RmsMatcher.PositionManagerIdLoader positionManagerIdLoader) throws SQLException
    {
        this.positionManagerIdLoader = positionManagerIdLoader;
        rmsConnectionPool = connectToRmsDatabase(config);
        Connection rmsConnection = rmsConnectionPool.getConnection();
        // The subquery finds the structure whose sourcesystemid starts with the bound prefix, and
        // every trade in that structure is returned. Ordering by systemid gives both databases the
        // same order for positional comparison.
        this.selectFromTrade = rmsConnection.prepareStatement("SELECT SYSTEMID, " +
                                                                   getColumnList(TRADE_COLUMNS) +
                                                              " FROM trade" +
                                                              " WHERE structureid = (SELECT distinct structureid from trade where sourcesystemid like ?) ORDER BY systemid");
        this.selectFromFxCash = rmsConnection.prepareStatement(
                "SELECT * from fxcash where systemid = ?");
        this.selectFromFxSwap = rmsConnection.prepareStatement(
                "SELECT * from fxswap where systemid = ?");
    }

    private OracleConnectionPool connectToRmsDatabase(Properties config) throws SQLException
    {
        String url = config.getProperty("RMS_DATABASE_URL");
        String user = config.getProperty("RMS_DATABASE_USER");
        String password = config.getProperty("RMS_DATABASE_PASSWORD");

        return new OracleConnectionPool("rms", "jdbc:oracle:thin:@" + url, user, password, 0, 1, 1, 1, 300);
    }

    public List loadRmsTrade(String positionManagerTradeId) throws SQLException
    {
        ResultSet tradesResult = null;
        try
        {
            // The ABFX id is translated to a position-manager id before the RMS query runs.
            tradesResult = loadResultSet(positionManagerIdLoader.getPositionManagerId(positionManagerTradeId));

            List result = new ArrayList();
            while(tradesResult.next())
            {
                // SYSTEMID is kept as an Object and reused unchanged as the bind value for the
                // detail queries.
                TradeInRms trade = new TradeInRms(tradesResult.getObject("SYSTEMID"));

                Properties fieldValues = new Properties();
                // Keys take the table prefix, for example "TRADE.BOOK".
                fillPropertiesFromCurrentRow(fieldValues, tradesResult, TRADE_COLUMNS, "TRADE.");

                // TRADETABLE chooses the detail table. Any value other than FXCASH or FXSWAP
                // leaves only the trade columns.
                if(tradesResult.getString("TRADETABLE").equals("FXCASH"))
                {
                    loadFxCashColumns(trade.getRmsSystemId(), fieldValues);
                }
                else if(tradesResult.getString("TRADETABLE").equals("FXSWAP"))
                {
                    loadFxSwapColumns(trade.getRmsSystemId(), fieldValues);
                }
                trade.setRowInDatabase(fieldValues);
                result.add(trade);
            }
            return result;
        }
        finally
        {
            if(tradesResult != null)
                tradesResult.close();
        }
    }

    private void loadFxCashColumns(Object systemId, Properties resultsHolder) throws SQLException
    {
        ResultSet fxCashResult = null;
        try
        {
            selectFromFxCash.setObject(1, systemId);
            fxCashResult = selectFromFxCash.executeQuery();
            // Moves to the first row, since one detail row per systemid is read.
            fxCashResult.next();
            fillPropertiesFromCurrentRow(resultsHolder, fxCashResult, FXCASH_COLUMNS, "FXCASH.");
        }
        finally
        {
            if(fxCashResult != null)
                fxCashResult.close();
        }
    }

    private void loadFxSwapColumns(Object systemId, Properties resultsHolder) throws SQLException
    {
        ResultSet fxSwapResult = null;
        try
        {
            selectFromFxSwap.setObject(1, systemId);
            fxSwapResult = selectFromFxSwap.executeQuery();
            fxSwapResult.next();
            fillPropertiesFromCurrentRow(resultsHolder, fxSwapResult, FXSWAP_COLUMNS, "FXSWAP.");
        }
        finally
        {
            if(fxSwapResult != null)
                fxSwapResult.close();
        }
    }

    /**
     * Null becomes the text "NULL" because Properties, being a Hashtable, rejects null values. The
     * prefix keeps same-named columns apart, so UNDERCURRENCY becomes "FXCASH.UNDERCURRENCY" or
     * "FXSWAP.UNDERCURRENCY".
     */
    private void fillPropertiesFromCurrentRow(Properties fieldValues, ResultSet results, String[] columnNames, String tablePrefix) throws SQLException
    {
        for(int i = 0; i < columnNames.length; i++)
        {
            Object value = results.getObject(columnNames[i]);
            fieldValues.put(tablePrefix + columnNames[i], value == null? "NULL" : value.toString());
        }
    }

    protected ResultSet loadResultSet(String positionManagerId) throws SQLException
    {
        // The trailing % turns LIKE into a prefix match, so "FXP2000025865" is bound as
        // "FXP2000025865%".
        selectFromTrade.setString(1, positionManagerId + "%");
        return selectFromTrade.executeQuery();
    }

    /**
     * Closes only this loader's RMS pool; the PositionManagerIdLoader passed in has its own close.
     */
    public void close()
    {
        rmsConnectionPool.close();
    }
}
