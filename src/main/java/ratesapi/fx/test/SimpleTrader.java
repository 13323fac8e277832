/*
 * Runs a background loop that, on each pass, waits a delay, picks one of three products at random
 * and requests a series of quotes from the latest snapshot received for that product. It logs the
 * valid, tradable quotes and then trades the last quote it fetched. enqueue, called from another
 * thread, stores each incoming Quotes in the slot whose subscription id matches, and run reads
 * those slots. The pricing time of each pass goes into a per-product list. A row is written to a
 * semicolon-separated stats file whenever all three lists hold a value, and any leftover timings
 * are written when the loop stops.
 */
package ratesapi.fx.test;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Random;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;

class SimpleTrader implements Runnable
{
  public static Log logTrader = LogFactory.getLog(SimpleTrader.class);

  /**
   * Latest snapshot per product, written by enqueue and read by run on its own thread; volatile so
   * each pass sees the most recent write.
   */
  private volatile Quotes spotQuotes;
  private volatile Quotes outrightQuotes;
  private volatile Quotes swapQuotes;
  /**
   * Matched against Quotes.getSubscriptionId in enqueue; while an id is null, snapshots for that
   * product are dropped.
   */
  private String spotId, outrightId, swapId;
  /**
   * Fixed when the object is created; nextClientRef appends a growing counter to it, so each trade
   * gets a distinct reference.
   */
  private String clientRefPrefix = "MIXA-" + System.currentTimeMillis();
  private int nextClientRefSuffix = 0;
  /**
   * Loop condition of run; cleared when the sleep is interrupted.
   */
  boolean running = true;
  
  SimpleTrader()
  {
    spotId = null;
    outrightId = null;
    swapId = null;
  }

  /**
   * Each matching snapshot replaces the previous one rather than being queued, so run only ever
   * sees the newest. The three checks are independent, so an id equal to several product ids fills
   * every matching slot.
   */
  synchronized void enqueue(Quotes quotes)
  {
    if (spotId != null && quotes.getSubscriptionId().equals(spotId))
    {
      this.spotQuotes = quotes;
    }
    if (outrightId != null && quotes.getSubscriptionId().equals(outrightId))
    {
      this.outrightQuotes = quotes;
    }
    if (swapId != null && quotes.getSubscriptionId().equals(swapId))
    {
      this.swapQuotes = quotes;
    }
  }

  public void setSubscriptionIds(String spotId, String outrightId, String swapId)
  {
    this.spotId = spotId;
    this.outrightId = outrightId;
    this.swapId = swapId;
  }

  public void run()
  {
    // Chooses the product for each pass.
    Random tradeGenerator = new Random();
    Quotes quotes = null;
    // A spot pass asks for a quote at every one of these seven amounts; outright and swap passes
    // use only the first, 100000.
    double[] amounts = new double[] { 100000, 2000000, 5000000, 10000000, 25000000, 50000000, 15000 };
    String[] tenorArray = new String[] { "O", "SN", "1W", "2W", "1M", "3M", "6M", "12M" };
    
    LinkedList<Long> pricingTimesSpot = new LinkedList<Long>();
    LinkedList<Long> pricingTimesOutright = new LinkedList<Long>();
    LinkedList<Long> pricingTimesSwap = new LinkedList<Long>();
    
    // Relative to the working directory. createNewFile throws IOException if the directory is
    // missing, which ends run before any trading starts.
    File pricingStatsFile = new File("api/log/PricingStat.log");
    
    try
    {
      pricingStatsFile.createNewFile();
      FileWriter pricingStatsWriter = new FileWriter(pricingStatsFile);
      pricingStatsWriter.write("SPOT;OUTRIGHT;SWAP;\n");

      tradeGeneratingLoop:while (running)
      {
        try
        {
          // The delay in milliseconds comes from the system property gloomydelay, defaulting to
          // 10000. A non-numeric value throws NumberFormatException, which none of the catches
          // here handle.
          Thread.sleep(Long.parseLong(System.getProperty("gloomydelay","10000")));
          // Choose the quote type and trade

          try
          {
            Quote lastChosenQuote = null;
            // The value is in [0,1): up to 0.33 picks spot, up to 0.66 picks outright, otherwise
            // swap, so each product gets roughly a third of the passes.
            double productChoice = tradeGenerator.nextFloat();
            
            if (productChoice <= 0.33)
            {
              // Trade spot
              quotes = spotQuotes;

              if (quotes != null)
              {
                // Holds the negated start time, so adding the end time gives the elapsed time;
                // e.g. -1000 + 1250 = 250 ms.
                long startTime = -1L * System.currentTimeMillis();
                int spotPriceDecimals = quotes.getSpotPriceDecimals();

                for (int i = 0; i < amounts.length; i++)
                {
                  // A FxApiException here jumps to the catch below, which skips both the trade and
                  // the timing for this pass.
                  Quote testQuote = quotes.getQuote("B", "SPOT", "EUR", amounts[i]);
                  // Overwritten on each iteration, so the trade uses the quote for the last
                  // amount, 15000, whether or not it was valid.
                  lastChosenQuote = testQuote;

                  if (testQuote.isValid() && testQuote.isTradable())
                  {
                    logTrader.info("*** The Spot quote: Buy " + testQuote.getNearAmount() + " " + testQuote.getTradingCurrency() + " on date " + testQuote.getNearDate() + " by rate " + formatRate(testQuote.getNearRate(), spotPriceDecimals) + " ***");
                  }
                }

                long totalTime = startTime + System.currentTimeMillis();
                pricingTimesSpot.add(Long.valueOf(totalTime));

              }
            }
            else if (productChoice <= 0.66)
            {
              // Trade outright
              quotes = outrightQuotes;

              if (quotes != null)
              {
                int outrightPriceDecimals = quotes.getOutrightPriceDecimals();
                long startTime = -1L * System.currentTimeMillis();

                for (int i = 0; i < tenorArray.length; i++)
                {
                  // Buys AUD at each tenor, always for 100000.
                  Quote testQuote = quotes.getQuote("B", tenorArray[i], "AUD", amounts[0]);
                  lastChosenQuote = testQuote;

                  if (testQuote.isValid() && testQuote.isTradable())
                  {
                    logTrader.info("*** The Outright quote: Buy " + testQuote.getNearAmount() + " " + testQuote.getTradingCurrency() + " on date " + testQuote.getNearDate() + " by rate " + formatRate(testQuote.getNearRate(), outrightPriceDecimals) + " ***");
                  }
                }

                long totalTime = startTime + System.currentTimeMillis();
                pricingTimesOutright.add(Long.valueOf(totalTime));
              }
            }
            else
            {
              // Trade swap
              quotes = swapQuotes;
              // Taken before the null check, so a swap pass with no snapshot still records a
              // near-zero timing, whereas spot and outright passes record nothing.
              long startTime = -1L * System.currentTimeMillis();

              if (quotes != null)
              {
                int forwardPointsDecimals = quotes.getForwardPointsDecimals();

                for (int i = 0; i < tenorArray.length; i++)
                {
                  // Near leg is SPOT and the far leg is each tenor, with both legs for 100000.
                  Quote testQuote = quotes.getSwapQuote("B", "SPOT", tenorArray[i], "USD", amounts[0], amounts[0]);
                  lastChosenQuote = testQuote;

                  if (testQuote.isValid() && testQuote.isTradable())
                  {
                    logTrader.info("*** The Swap quote: Buy " + testQuote.getNearAmount() + " " + testQuote.getTradingCurrency() + " on near date " + testQuote.getNearDate() + " on far date " + testQuote.getFarDate() + " by swap points " + formatRate(testQuote.getSwapPoints(), forwardPointsDecimals) + " ***");
                  }
                }
              }
              long totalTime = startTime + System.currentTimeMillis();
              pricingTimesSwap.add(Long.valueOf(totalTime));
            }
            // Still null when the chosen product had no snapshot, so nothing is traded on that
            // pass.
            if (lastChosenQuote != null)
            {
              tradeQuote(lastChosenQuote);
            }

            // Reset after a successful pass, so the catch message names the snapshot that was in
            // use when the call failed.
            quotes = null;
          }
          catch (FxApiException fe)
          {
            logTrader.info("Unable to retreive quote from quotes:" + quotes);
          }

          // The product is positive only when all three lists are non-empty. Each row pairs the
          // oldest timing of each product. Lists can still grow, e.g. after spot, spot, outright
          // and swap passes, one row is written and one spot timing is left.
          if (pricingTimesSpot.size() * pricingTimesOutright.size() * pricingTimesSwap.size() > 0)
          {
            pricingStatsWriter.write(pricingTimesSpot.removeFirst().toString() + ";" + pricingTimesOutright.removeFirst().toString() + ";" + pricingTimesSwap.removeFirst().toString() + ";\n");
            pricingStatsWriter.flush();
          }
        }
        catch (InterruptedException e)
        {
          // Only the sleep throws InterruptedException here, so the loop stops during a wait,
          // never in the middle of pricing.
          running = false;
          break tradeGeneratingLoop;
        }
      }

      // The lists shrink while being written, so the row count is fixed up front
      int remainingRows = Math.max(Math.max(pricingTimesSpot.size(), pricingTimesOutright.size()), pricingTimesSwap.size());
      // Each row takes one timing from each list and writes an empty column once a list is used
      // up. E.g. sizes 3, 1 and 0 give "s1;o1;;", then "s2;;;", then "s3;;;".
      for (int i = 0; i < remainingRows; i++)
      {
        try
        {
          pricingStatsWriter.write(pricingTimesSpot.removeFirst().toString() + ";");
        }
        catch (NoSuchElementException ne)
        {
          pricingStatsWriter.write(";");
        }
        try
        {
          pricingStatsWriter.write(pricingTimesOutright.removeFirst().toString() + ";");
        }
        catch (NoSuchElementException ne)
        {
          pricingStatsWriter.write(";");
        }
        try
        {
          pricingStatsWriter.write(pricingTimesSwap.removeFirst().toString() + ";\n");
        }
        catch (NoSuchElementException ne)
        {
          pricingStatsWriter.write(";\n");
        }
      }

      pricingStatsWriter.close();
    }
    catch (IOException ie)
    {
      // Covers file creation, every write and the close.
      logTrader.info("Writing pricing statistics to file is failed. Error message is:\n" + ie);
    }
  }

  /**
   * Checks tradability again because the last quote fetched may not have passed the check in run.
   * The result is logged before it is acknowledged.
   */
  private void tradeQuote(Quote quote)
  {
    if (quote.isTradable())
    {
      TradeResult result = quote.trade(nextClientRef());
      logTrader.info("*** The trade: " + result + " ***");
      result.acknowledge();
    }
    else
    {
      logTrader.info("*** The quote not tradable ***");
    }
  }

  private String nextClientRef()
  {
    // Post-increment, so the first reference ends in 0, then 1, and so on.
    return clientRefPrefix + nextClientRefSuffix++;
  }
  
  /**
   * Builds the pattern "#,##0." followed by decPlaces zeros. E.g. 12345.678 with 2 gives
   * "#,##0.00" and prints "12,345.68" in an English locale.
   */
  private String formatRate(double rate, int decPlaces)
  {
    StringBuffer patternBuff = new StringBuffer("#,##0");
    patternBuff.append(".");
    for (int i = 0; i < decPlaces; i++)
    {
      patternBuff.append('0');
    }
    DecimalFormat df = new DecimalFormat(patternBuff.toString());
    return df.format(rate);
  }
}
