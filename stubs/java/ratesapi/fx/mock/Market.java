/*
 * Part of the FX API stand-in's simulated rates server: the market settings of
 * fxapi-mock-market.properties and the mids of the Direct pairs, which walk randomly per tick; the
 * pairs' spot admin configs and spread ladders, the clients' ladders, and the ARM shades and base
 * spot rates it publishes to the price engine (ReflexFeed).
 */
package ratesapi.fx.mock;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.jms.Message;

import com.db.reflex.messages.config.ArmShade;
import com.db.reflex.messages.config.CcyConfig;
import com.db.reflex.messages.config.CrossConfig;
import com.db.reflex.messages.config.LadderGroup;
import com.db.reflex.messages.config.LadderRung;
import com.db.reflex.messages.config.SubLadder;
import com.db.reflex.messages.rates.ReflexSpotPrice;
import com.db.tradingplus.common.util.Utilities;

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
        /** The spreads of each named ladder, in units of the spot price rounding; the first is the default. */
        final Map ladderSpreads = new LinkedHashMap();
        /** The change id of the pair's current config. */
        long configChangeId;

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

        /** Every named ladder: this ladder with its spreads times the ladder's factor. */
        void setLadders(Map factors)
        {
            for (Iterator entries = factors.entrySet().iterator(); entries.hasNext();)
            {
                Map.Entry entry = (Map.Entry) entries.next();
                double[] spreads = new double[rungSpreads.length];
                for (int i = 0; i < spreads.length; i++)
                {
                    spreads[i] = rungSpreads[i] * ((Integer) entry.getValue()).intValue();
                }
                ladderSpreads.put(entry.getKey(), spreads);
            }
        }

        /** The spreads of the named ladder; of the default one for null. */
        double[] spreads(String ladder)
        {
            return (double[]) (ladder == null ? ladderSpreads.values().iterator().next() : ladderSpreads.get(ladder));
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
    /** The factor of each named spread ladder; the first is every client's unless it has its own. */
    private final Map ladderFactors = new LinkedHashMap();
    private final Map clientLadders = new HashMap();
    private final int armShadeTicks;
    /** Per major Direct pair: its mid units at its last ARM shade, that message, and its id:timestamp. */
    private final Map shadeUnits = new HashMap();
    private final Map shadeMessages = new TreeMap();
    private final Map shadeIds = new HashMap();
    private long armMessageCount;
    private final ReflexFeed feed = new ReflexFeed(this);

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
        armShadeTicks = Integer.parseInt(settings.getProperty("arm.shade.ticks").trim());
        String[] ladders = settings.getProperty("spread.ladders").split(",");
        for (int i = 0; i < ladders.length; i++)
        {
            String[] ladder = ladders[i].trim().split(":");
            ladderFactors.put(ladder[0], Integer.valueOf(ladder[1].trim()));
        }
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
                pair.setLadders(ladderFactors);
                pairs.put(code, pair);
                if (pair.source.equals("Direct"))
                {
                    BigDecimal mid = new BigDecimal(definition.split("\\|")[1].trim());
                    midUnits.put(code, new Long(mid.movePointRight(pair.spotDecimals).longValue()));
                    rateTicks.put(code, new Long(0));
                }
            }
            else if (key.startsWith("client.") && key.endsWith(".ladder"))
            {
                String ladder = settings.getProperty(key).trim();
                if (!ladderFactors.containsKey(ladder))
                {
                    throw new IllegalStateException("No spread ladder " + ladder + " for " + key);
                }
                clientLadders.put(key.substring(7, key.length() - 7), ladder);
            }
        }
        String[] codes = getPairCodes();
        for (int i = 0; i < codes.length; i++)
        {
            ((Pair) pairs.get(codes[i])).configChangeId = i + 1;
        }
    }

    /**
     * Moves the mid of every Direct pair by at most one rounding unit, or every arm.shade.ticks-th
     * tick shades one major Direct pair instead; then publishes to the price engine that ARM shade
     * and the base spot rates of all Direct pairs. Gives the pairs that moved.
     */
    public String[] tick()
    {
        synchronized (feed)
        {
            String[] moved = new String[0];
            List shades = new ArrayList();
            SortedMap rates = new TreeMap();
            synchronized (this)
            {
                tick++;
                if (tick % armShadeTicks == 0)
                {
                    shades.add(armShade());
                }
                else
                {
                    moved = move();
                }
                for (Iterator codes = midUnits.keySet().iterator(); feed.hasRateListeners() && codes.hasNext();)
                {
                    String code = (String) codes.next();
                    double mid = BigDecimal.valueOf(((Long) midUnits.get(code)).longValue(),
                                                    ((Pair) pairs.get(code)).spotDecimals).doubleValue();
                    rates.put(code, new ReflexSpotPrice("REFLEX:" + code + "." + rateTicks.get(code), mid, mid));
                }
            }
            feed.publish(shades, rates);
            return moved;
        }
    }

    private String[] move()
    {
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

    /**
     * The ARM shade message of the next major Direct pair in turn: the move of its mid since its
     * last shade, and the last digit of its mid units as its odd pip.
     */
    private Message armShade()
    {
        List majors = new ArrayList();
        for (Iterator codes = new TreeMap(midUnits).keySet().iterator(); codes.hasNext();)
        {
            String code = (String) codes.next();
            if (((Pair) pairs.get(code)).major)
            {
                majors.add(code);
            }
        }
        String code = (String) majors.get((int) (armMessageCount % majors.size()));
        long units = ((Long) midUnits.get(code)).longValue();
        Long last = (Long) shadeUnits.put(code, new Long(units));
        double shade = BigDecimal.valueOf(last == null ? 0 : units - last.longValue(),
                                          ((Pair) pairs.get(code)).spotDecimals).doubleValue();
        String id = "ID:ARM-" + (++armMessageCount);
        long timestamp = System.currentTimeMillis();
        Message message = ReflexFeed.objectMessage(id, timestamp, new ArmShade(code, shade, (int) (units % 10)));
        shadeMessages.put(code, message);
        shadeIds.put(code, id + ":" + timestamp);
        return message;
    }

    /** The last ARM shade message of each pair that has one, in pair order. */
    synchronized Message[] getArmShadeMessages()
    {
        return (Message[]) shadeMessages.values().toArray(new Message[shadeMessages.size()]);
    }

    /** Where the simulated server publishes to the price engine. */
    public ReflexFeed getFeed()
    {
        return feed;
    }

    /** The codes of every pair, in order. */
    public synchronized String[] getPairCodes()
    {
        return (String[]) new TreeMap(pairs).keySet().toArray(new String[pairs.size()]);
    }

    /** The spread ladder a client is priced with. */
    public synchronized String getClientLadder(String clientId)
    {
        String ladder = (String) clientLadders.get(clientId);
        return ladder != null ? ladder : (String) ladderFactors.keySet().iterator().next();
    }

    /** The spot admin config of every pair as the price engine's database keeps it: without change ids. */
    public synchronized CcyConfig[] getSpotAdminConfig()
    {
        String[] codes = getPairCodes();
        CcyConfig[] configs = new CcyConfig[codes.length];
        for (int i = 0; i < codes.length; i++)
        {
            configs[i] = ccyConfig((Pair) pairs.get(codes[i]), 0);
        }
        return configs;
    }

    /**
     * The price engine's config of a pair: its source (a cross divides when its legs share their
     * base or their quoted currency), the spot price rounding as tick size, and its named ladders,
     * each rung an amount band whose spread runs from the spread at the previous amount to this one's.
     */
    static CcyConfig ccyConfig(Pair pair, long changeId)
    {
        double tickSize = Utilities.getDecimalValue(pair.spotDecimals);
        CrossConfig cross = null;
        if (pair.source.equals("Cross"))
        {
            cross = new CrossConfig(pair.legs[0], pair.legs[1], pair.legs[0].substring(3).equals(pair.legs[1].substring(3))
                                    || pair.legs[0].substring(0, 3).equals(pair.legs[1].substring(0, 3)));
        }
        LadderGroup[] ladders = new LadderGroup[pair.ladderSpreads.size()];
        Iterator entries = pair.ladderSpreads.entrySet().iterator();
        for (int n = 0; n < ladders.length; n++)
        {
            Map.Entry entry = (Map.Entry) entries.next();
            String name = (String) entry.getKey();
            double[] spreads = (double[]) entry.getValue();
            LadderRung[] rungs = new LadderRung[pair.rungAmounts.length - 1];
            for (int i = 1; i < pair.rungAmounts.length; i++)
            {
                rungs[i - 1] = new LadderRung(pair.rungAmounts[i], spreads[i - 1] * tickSize, spreads[i] * tickSize,
                                              pair.code + "." + name);
            }
            ladders[n] = new LadderGroup(name, new SubLadder(name, "MAIN", true, false, rungs));
        }
        CcyConfig config = new CcyConfig(pair.code, pair.source, cross, true, "FX.SPOT." + pair.code.substring(0, 3),
                                         "SPOT", 0, tickSize, pair.spotDecimals, ladders);
        config.setConfigChangeID(changeId);
        return config;
    }

    public synchronized PairState getPairState(String code) throws FxApiException
    {
        Pair pair = getPair(code);
        SortedMap components = new TreeMap();
        Map baseRateIds = new HashMap();
        addComponents(pair, components, baseRateIds);
        Map armShadeIds = new HashMap(shadeIds);
        armShadeIds.keySet().retainAll(components.keySet());
        return new PairState(pair, mid(pair), getCurrency(code.substring(0, 3)), getCurrency(code.substring(3)),
                             valueDates(pair), forwardLiquidityFactor, tick, components, baseRateIds, armShadeIds);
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
        double[] legMids = new double[pair.legs.length];
        for (int i = 0; i < legMids.length; i++)
        {
            legMids[i] = mid(getPair(pair.legs[i]));
        }
        return derivedMid(pair.code, pair.source, pair.legs, legMids, pair.spotDecimals);
    }

    /**
     * The mid of a Cross or Reciprocal pair from the mids of its legs, rounded to its spot decimals;
     * the price engine derives its crosses with it too.
     */
    public static double derivedMid(String code, String source, String[] legs, double[] legMids, int spotDecimals)
        throws FxApiException
    {
        double value;
        if (source.equals("Reciprocal"))
        {
            value = 1.0 / legMids[0];
        }
        else
        {
            value = valueIn(code.substring(0, 3), legs, legMids) / valueIn(code.substring(3), legs, legMids);
        }
        return new BigDecimal(value).setScale(spotDecimals, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /** Value of one unit of ccy in the currency that the two legs share. */
    private static double valueIn(String ccy, String[] legs, double[] legMids) throws FxApiException
    {
        for (int i = 0; i < legs.length; i++)
        {
            if (legs[i].startsWith(ccy))
            {
                return legMids[i];
            }
            if (legs[i].endsWith(ccy))
            {
                return 1.0 / legMids[i];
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
