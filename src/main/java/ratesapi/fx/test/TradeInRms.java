/*
 * Holds a system id and a row of key-value properties, and reports field differences between two
 * such rows. setRowInDatabase must be called before getDiffs or hashCode, since both read the row
 * directly.
 */
package ratesapi.fx.test;

import java.util.Iterator;
import java.util.Properties;

public class TradeInRms {
    private Object rmsSystemId;
    private Properties rowInDatabase;

    public TradeInRms(Object rmsSystemId) {
        this.rmsSystemId = rmsSystemId;
    }

    public Object getRmsSystemId() {
        return rmsSystemId;
    }

    public Properties getRowInDatabase() {
        return rowInDatabase;
    }

    public void setRowInDatabase(Properties rowInDatabase) {
        this.rowInDatabase = rowInDatabase;
    }

    public String getDiffs(TradeInRms other) {
        String diffs = "";

        // Only keys in this row are checked, so a key present only in the other row is never
        // reported.
        for (Iterator it = rowInDatabase.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            String thisValue = rowInDatabase.getProperty(key);
            String otherValue = other.getRowInDatabase().getProperty(key);
            // Example: key "x" with "1" here and "2" there adds the line "    x: 1 <> 2"; a
            // missing value prints as null.
            if (thisValue == null && otherValue == null) {
                // Ignore
            } else if (thisValue == null || otherValue == null) {
                diffs += "    " + key + ": " + thisValue + " <> " + otherValue + "\n";
            } else if (!thisValue.equals(otherValue)) {
                diffs += "    " + key + ": " + thisValue + " <> " + otherValue + "\n";
            }
        }

        // An empty result is replaced by "OK", so callers get either "OK" or the list of differing
        // lines.
        if (diffs.equals("")) {
            diffs = "OK";
        }
        return diffs;
    }

    /**
     * The hash depends only on the row's contents, not on the system id.
     */
    public int hashCode() {
        return rowInDatabase.hashCode();
    }

    public String toString() {
        return "rmsSystemId=" + rmsSystemId;
    }
}
