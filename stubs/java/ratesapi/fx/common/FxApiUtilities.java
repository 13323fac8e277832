/*
 * Stand-in for the FX API's utilities: ISO-8601 date-times.
 */
package ratesapi.fx.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FxApiUtilities
{
    public static String dateTimeToIso8601(Date date)
    {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(date);
    }
}
