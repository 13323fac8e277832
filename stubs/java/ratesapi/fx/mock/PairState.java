/*
 * Part of the FX API stand-in's simulated rates server: the immutable state of one currency pair
 * at one tick, and the prices, forward points and limits computed from it.
 */
package ratesapi.fx.mock;

import java.math.BigDecimal;
import java.util.Map;
import java.util.SortedMap;

import com.db.reflex.messages.config.CcyConfig;
import com.db.tradingplus.common.util.Utilities;

public class PairState
{
    private final Market.Pair pair;
    private final double mid;
    private final Market.Currency base;
    private final Market.Currency quoted;
    private final ValueDates dates;
    private final double forwardLiquidityFactor;
    private final long tick;
    /** The pair and the pairs its price derives from, by code. */
    private final SortedMap components;
    /** The id of the base spot rate of each Direct component. */
    private final Map baseRateIds;
    /** The id:timestamp of the last ARM shade message of each component that has one. */
    private final Map armShadeIds;

    PairState(Market.Pair pair, double mid, Market.Currency base, Market.Currency quoted, ValueDates dates,
              double forwardLiquidityFactor, long tick, SortedMap components, Map baseRateIds, Map armShadeIds)
    {
        this.armShadeIds = armShadeIds;
        this.pair = pair;
        this.mid = mid;
        this.base = base;
        this.quoted = quoted;
        this.dates = dates;
        this.forwardLiquidityFactor = forwardLiquidityFactor;
        this.tick = tick;
        this.components = components;
        this.baseRateIds = baseRateIds;
    }

    public String getCode()
    {
        return pair.code;
    }

    public String getBaseCcy()
    {
        return base.code;
    }

    public boolean isBase(String ccy)
    {
        return base.code.equals(ccy);
    }

    public boolean isInPair(String ccy)
    {
        return base.code.equals(ccy) || quoted.code.equals(ccy);
    }

    public double getMid()
    {
        return mid;
    }

    public long getTick()
    {
        return tick;
    }

    public boolean isMajor()
    {
        return pair.major;
    }

    /** The pair and the pairs its price derives from, in code order. */
    public String[] getComponents()
    {
        return (String[]) components.keySet().toArray(new String[components.size()]);
    }

    /** The id of the base spot rate a Direct component was priced from; null for derived ones. */
    public String getBaseRateId(String component)
    {
        return (String) baseRateIds.get(component);
    }

    /** The id:timestamp of the last ARM shade message of a component; null when it has none. */
    public String getArmShadeId(String component)
    {
        return (String) armShadeIds.get(component);
    }

    public long getConfigChangeId(String component)
    {
        return ((Market.Pair) components.get(component)).configChangeId;
    }

    public boolean isMajor(String component)
    {
        return ((Market.Pair) components.get(component)).major;
    }

    /** The price engine's config of a component, with its change id. */
    public CcyConfig getCcyConfig(String component)
    {
        Market.Pair componentPair = (Market.Pair) components.get(component);
        return Market.ccyConfig(componentPair, componentPair.configChangeId);
    }

    public ValueDates getDates()
    {
        return dates;
    }

    public int getSpotDecimals()
    {
        return pair.spotDecimals;
    }

    public double getRounding()
    {
        return Utilities.getDecimalValue(pair.spotDecimals);
    }

    public int getTickSize()
    {
        return pair.tickSize;
    }

    public int getForwardPointsDecimals()
    {
        return pair.forwardPointsDecimals;
    }

    public int getCurrencyDecimals(String ccy)
    {
        return isBase(ccy) ? base.decimals : quoted.decimals;
    }

    public double[] getRungAmounts()
    {
        return (double[]) pair.rungAmounts.clone();
    }

    /** The amount in the base currency of an amount in either currency of the pair. */
    public double toBase(double amount, String ccy)
    {
        return isBase(ccy) ? amount : amount / mid;
    }

    /** The spot rate at which the client deals the base amount on the default ladder. */
    public double spotRate(boolean clientBuysBase, double baseAmount)
    {
        return spotRate(null, clientBuysBase, baseAmount);
    }

    /** The spot rate at which the client deals the base amount on the named spread ladder. */
    public double spotRate(String ladder, boolean clientBuysBase, double baseAmount)
    {
        return spotRate(mid, pair.spotDecimals, pair.rungAmounts, pair.spreads(ladder), clientBuysBase, baseAmount);
    }

    /**
     * The spot rate at which the client deals the base amount: the mid widened by the spread
     * interpolated from the ladder (rung amounts, spreads in units of the price rounding), rounded
     * up to the price rounding when the client buys the base currency and down when it sells it.
     * The price engine prices with it too.
     */
    public static double spotRate(double mid, int spotDecimals, double[] amounts, double[] spreads,
                                  boolean clientBuysBase, double baseAmount)
    {
        double spread = spreads[amounts.length - 1];
        for (int i = 1; i < amounts.length; i++)
        {
            if (baseAmount <= amounts[i])
            {
                double share = (baseAmount - amounts[i - 1]) / (amounts[i] - amounts[i - 1]);
                spread = spreads[i - 1] + share * (spreads[i] - spreads[i - 1]);
                break;
            }
        }
        double units = mid / Utilities.getDecimalValue(spotDecimals) + (clientBuysBase ? spread : -spread);
        long rounded = (long) (clientBuysBase ? Math.ceil(units - 1e-9) : Math.floor(units + 1e-9));
        return BigDecimal.valueOf(rounded, spotDecimals).doubleValue();
    }

    /**
     * Forward points to a value date from the two currencies' interest rates (actual/360), in
     * units of 10^-tickSize and rounded to the forward points decimals; never 0 away from spot.
     */
    public double forwardPoints(String valueDate)
    {
        int days = dates.daysFromSpot(valueDate);
        if (days == 0)
        {
            return 0;
        }
        double forward = mid * (1 + quoted.interestRate * days / 36000) / (1 + base.interestRate * days / 36000);
        BigDecimal points = new BigDecimal((forward - mid)).movePointRight(pair.tickSize)
            .setScale(pair.forwardPointsDecimals, BigDecimal.ROUND_HALF_UP);
        if (points.signum() == 0)
        {
            int sign = (quoted.interestRate >= base.interestRate ? 1 : -1) * (days > 0 ? 1 : -1);
            points = BigDecimal.valueOf(sign, pair.forwardPointsDecimals);
        }
        return points.doubleValue();
    }

    /** The rate of a leg: the spot rate plus the forward points scaled by the tick size. */
    public double outrightRate(double spotRate, double points)
    {
        return new BigDecimal(Double.toString(spotRate))
            .add(new BigDecimal(Double.toString(points)).movePointLeft(pair.tickSize)).doubleValue();
    }

    /** Maximum tradable amount in ccy: the last ladder rung, less on forward legs. */
    public double maxTradable(String ccy, boolean forward)
    {
        double baseAmount = pair.rungAmounts[pair.rungAmounts.length - 1];
        if (forward)
        {
            baseAmount = Math.floor(baseAmount * forwardLiquidityFactor);
        }
        return isBase(ccy) ? baseAmount : Utilities.roundDown(baseAmount * mid, quoted.decimals);
    }

    /** The amount of the other currency for an amount of ccy dealt at rate. */
    public double counterAmount(double amount, String ccy, double rate)
    {
        return isBase(ccy) ? Utilities.roundHalfUp(amount * rate, quoted.decimals) : Utilities.roundHalfUp(amount / rate, base.decimals);
    }
}
