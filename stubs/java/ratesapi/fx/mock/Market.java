/*
 * Part of the FX API stand-in's simulated rates server: the market settings of
 * fxapi-mock-market.properties and the mids of the Direct pairs, which walk randomly per tick.
 */
package ratesapi.fx.mock;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import ratesapi.fx.FxApiException;

public class Market
{
    /** The settings of one currency. */
    public static class Currency
    {
        final String code;
        final double interestRate;
        final int decimals;
        final Set holidays = new HashSet();

        Currency(String code, String definition)
        {
            String[] fields = definition.split("\\|");
            this.code = code;
            interestRate = Double.parseDouble(fields[0].trim());
            decimals = Integer.parseInt(fields[1].trim());
            if (fields.length > 2)
            {
                String[] dates = fields[2].split(";");
                for (int i = 0; i < dates.length; i++)
                {
                    if (dates[i].trim().length() > 0)
                    {
                        holidays.add(dates[i].trim());
                    }
                }
            }
        }
    }

    /** The settings of one currency pair. */
    public static class Pair
    {
        final String code;
        final String source;
        final String[] legs;
        final int spotDecimals;
        final int tickSize;
        final int forwardPointsDecimals;
        final boolean major;
        double[] rungAmounts;
        long[] rungSpreads;

        Pair(String code, String definition)
        {
            String[] fields = definition.split("\\|");
            String[] sourceFields = fields[0].trim().split(":");
            this.code = code;
            source = sourceFields[0];
            legs = new String[sourceFields.length - 1];
            System.arraycopy(sourceFields, 1, legs, 0, legs.length);
            spotDecimals = Integer.parseInt(fields[2].trim());
            tickSize = Integer.parseInt(fields[3].trim());
            forwardPointsDecimals = Integer.parseInt(fields[4].trim());
            major = Boolean.valueOf(fields[5].trim()).booleanValue();
        }

        void setLadder(String definition)
        {
            String[] rungs = definition.split(",");
            rungAmounts = new double[rungs.length];
            rungSpreads = new long[rungs.length];
            for (int i = 0; i < rungs.length; i++)
            {
                String[] rung = rungs[i].trim().split(":");
                rungAmounts[i] = Double.parseDouble(rung[0]);
                rungSpreads[i] = Long.parseLong(rung[1]);
            }
        }
    }

    private final Map pairs = new HashMap();
    private final Map currencies = new HashMap();
    /** Mid of each Direct pair in units of its spot price rounding. */
    private final Map midUnits = new HashMap();
    /** The tick at which the mid of each Direct pair last moved: the id of its base spot rate. */
    private final Map rateTicks = new HashMap();
    private final Map valueDates = new HashMap();
    private final double forwardLiquidityFactor;
    private final Random random = new Random();
    private long tick;

    public Market(String resource)
    {
        Properties settings = new Properties();
        try
        {
            InputStream in = Market.class.getResourceAsStream(resource);
            settings.load(in);
            in.close();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot read the market settings " + resource + ": " + e);
        }
        forwardLiquidityFactor = Double.parseDouble(settings.getProperty("forward.liquidity.factor"));
        for (Iterator keys = settings.keySet().iterator(); keys.hasNext();)
        {
            String key = (String) keys.next();
            if (key.startsWith("ccy."))
            {
                currencies.put(key.substring(4), new Currency(key.substring(4), settings.getProperty(key)));
            }
            else if (key.startsWith("pair."))
            {
                String code = key.substring(5);
                String definition = settings.getProperty(key);
                Pair pair = new Pair(code, definition);
                pair.setLadder(settings.getProperty("ladder." + code, settings.getProperty("ladder.default")));
                pairs.put(code, pair);
                if (pair.source.equals("Direct"))
                {
                    BigDecimal mid = new BigDecimal(definition.split("\\|")[1].trim());
                    midUnits.put(code, new Long(mid.movePointRight(pair.spotDecimals).longValue()));
                    rateTicks.put(code, new Long(0));
                }
            }
        }
    }

    /** Moves the mid of every Direct pair by at most one rounding unit; gives the pairs that moved. */
    public synchronized String[] tick()
    {
        tick++;
        List moved = new ArrayList();
        for (Iterator entries = midUnits.entrySet().iterator(); entries.hasNext();)
        {
            Map.Entry entry = (Map.Entry) entries.next();
            long old = ((Long) entry.getValue()).longValue();
            long units = Math.max(old + random.nextInt(3) - 1, 1);
            if (units != old)
            {
                entry.setValue(new Long(units));
                rateTicks.put(entry.getKey(), new Long(tick));
                moved.add(entry.getKey());
            }
        }
        return (String[]) moved.toArray(new String[moved.size()]);
    }

    public synchronized long getTick()
    {
        return tick;
    }

    public synchronized PairState getPairState(String code) throws FxApiException
    {
        Pair pair = getPair(code);
        SortedMap components = new TreeMap();
        Map baseRateIds = new HashMap();
        addComponents(pair, components, baseRateIds);
        return new PairState(pair, mid(pair), getCurrency(code.substring(0, 3)), getCurrency(code.substring(3)),
                             valueDates(pair), forwardLiquidityFactor, tick, components, baseRateIds);
    }

    /**
     * The pair and the pairs its price derives from; each Direct one with the id of its current
     * base spot rate, PAIR.tick.
     */
    private void addComponents(Pair pair, SortedMap components, Map baseRateIds) throws FxApiException
    {
        components.put(pair.code, pair);
        if (pair.source.equals("Direct"))
        {
            baseRateIds.put(pair.code, pair.code + "." + rateTicks.get(pair.code));
        }
        for (int i = 0; i < pair.legs.length; i++)
        {
            addComponents(getPair(pair.legs[i]), components, baseRateIds);
        }
    }

    public synchronized Currency getCurrency(String code) throws FxApiException
    {
        Currency currency = (Currency) currencies.get(code);
        if (currency == null)
        {
            throw new FxApiException("fxapi.unknownCurrency", "Unknown currency " + code);
        }
        return currency;
    }

    public synchronized String[] getHolidays(String ccy) throws FxApiException
    {
        String[] holidays = (String[]) getCurrency(ccy).holidays.toArray(new String[0]);
        java.util.Arrays.sort(holidays);
        return holidays;
    }

    synchronized Pair getPair(String code) throws FxApiException
    {
        Pair pair = code == null ? null : (Pair) pairs.get(code.toUpperCase());
        if (pair == null)
        {
            throw new FxApiException("fxapi.unknownCurrencyPair", "Unknown currency pair " + code);
        }
        return pair;
    }

    /** The current mid of a pair: walked for Direct pairs, derived from the legs for the others. */
    private double mid(Pair pair) throws FxApiException
    {
        if (pair.source.equals("Direct"))
        {
            long units = ((Long) midUnits.get(pair.code)).longValue();
            return BigDecimal.valueOf(units, pair.spotDecimals).doubleValue();
        }
        double value;
        if (pair.source.equals("Reciprocal"))
        {
            value = 1.0 / mid(getPair(pair.legs[0]));
        }
        else
        {
            String base = pair.code.substring(0, 3);
            String quoted = pair.code.substring(3);
            value = valueIn(base, pair.legs) / valueIn(quoted, pair.legs);
        }
        return new BigDecimal(value).setScale(pair.spotDecimals, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /** Value of one unit of ccy in the currency that the two legs share. */
    private double valueIn(String ccy, String[] legs) throws FxApiException
    {
        for (int i = 0; i < legs.length; i++)
        {
            if (legs[i].startsWith(ccy))
            {
                return mid(getPair(legs[i]));
            }
            if (legs[i].endsWith(ccy))
            {
                return 1.0 / mid(getPair(legs[i]));
            }
        }
        throw new FxApiException("fxapi.unknownCurrencyPair", ccy + " is in none of " + legs[0] + ", " + legs[1]);
    }

    private ValueDates valueDates(Pair pair) throws FxApiException
    {
        String key = pair.code + "@" + ValueDates.format(java.util.Calendar.getInstance());
        ValueDates dates = (ValueDates) valueDates.get(key);
        if (dates == null)
        {
            Set holidays = new HashSet(getCurrency(pair.code.substring(0, 3)).holidays);
            holidays.addAll(getCurrency(pair.code.substring(3)).holidays);
            dates = new ValueDates(holidays, new Date());
            valueDates.put(key, dates);
        }
        return dates;
    }
}
