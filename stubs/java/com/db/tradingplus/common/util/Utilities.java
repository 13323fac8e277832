/*
 * Stand-in for the platform's numeric and string utilities.
 */
package com.db.tradingplus.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Utilities
{
    private static final double TOLERANCE = 1e-9;

    public static long now()
    {
        return System.currentTimeMillis();
    }

    /** 0 when the two values are equal within a small tolerance, else -1 or 1. */
    public static int compare(double a, double b)
    {
        if (Math.abs(a - b) <= TOLERANCE * Math.max(1.0, Math.max(Math.abs(a), Math.abs(b))))
        {
            return 0;
        }
        return a < b ? -1 : 1;
    }

    public static boolean equals(double a, double b)
    {
        return compare(a, b) == 0;
    }

    /** 10 to the power of -decimals, e.g. 0.0001 for 4. */
    public static double getDecimalValue(int decimals)
    {
        return new BigDecimal(1).movePointLeft(decimals).doubleValue();
    }

    public static double roundHalfUp(double value, int decimals)
    {
        return round(value, decimals, BigDecimal.ROUND_HALF_UP);
    }

    public static double roundDown(double value, int decimals)
    {
        return round(value, decimals, BigDecimal.ROUND_DOWN);
    }

    private static double round(double value, int decimals, int mode)
    {
        return new BigDecimal(Double.toString(value)).setScale(decimals, mode).doubleValue();
    }

    /** The trimmed tokens of text; an empty array for null or "". */
    public static String[] parseToStringArray(String text, String separator)
    {
        List tokens = new ArrayList();
        if (text != null)
        {
            StringTokenizer tokenizer = new StringTokenizer(text, separator);
            while (tokenizer.hasMoreTokens())
            {
                String token = tokenizer.nextToken().trim();
                if (token.length() > 0)
                {
                    tokens.add(token);
                }
            }
        }
        return (String[]) tokens.toArray(new String[tokens.size()]);
    }
}
