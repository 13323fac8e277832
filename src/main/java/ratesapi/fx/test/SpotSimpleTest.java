package ratesapi.fx.test;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;

/**
 * Trade a single currency
 * 
 */
public class SpotSimpleTest extends RfdsTestCase
{
  /**
   * Captures about 100 SPOT snapshots and checks that each gives a valid quote on both sides at
   * the maximum tradable amount, and that asking for a 1M tenor fails.
   */
  public void testSubscribe() throws InterruptedException, FxApiException
  {
    final CaptureQuotesAction action = new CaptureQuotesAction();
    Subscriber subscriber = doTest(action, "SPOT", 100);
    
    Quotes[] quotes = action.getCaptured();
    assertTrue(quotes.length > 0);
    for (int i = 0; i < quotes.length; i++)
    {
      double spotBuyAmount = quotes[i].getMaxTradable("B", "SPOT", "GBP");
      double spotSellAmount = quotes[i].getMaxTradable("S", "SPOT", "GBP");
      
      Quote spotBuyQuote = quotes[i].getQuote("B", "SPOT", "GBP", spotBuyAmount);
      validateQuote(spotBuyQuote, "B", "SPOT");

      Quote spotSellQuote = quotes[i].getQuote("S", "SPOT", "GBP", spotSellAmount);
      validateQuote(spotSellQuote, "S", "SPOT");

      try
      {
        quotes[i].getQuote("B", "1M", "GBP", 0d);
        fail("Shouldn't be able to obtain quote for 1M from SPOT subscribe");
      }
      catch (FxApiException fe)
      {
        // ok
      }
    }
    subscriber.unsubscribe();
  }

  public void testLeftBuy() throws InterruptedException, FxApiException
  {
    doTestSuccess("GBP", "B", 0.3d);
  }

  public void testRightSell() throws InterruptedException, FxApiException
  {
    doTestSuccess("USD", "S", 0.3d);
  }

  /**
   * The first argument is passed on as the currency (side) and the second as B/S (direction); part
   * is the ratio of the quoted amount that gets traded.
   */
  private void doTestSuccess(String side, String direction, double part) throws InterruptedException, FxApiException
  {
    SpotTradingAction action = new SpotTradingAction(direction, side);
    action.setAmountRatio(part);

    Subscriber subscriber = doTest(action, "SPOT", 20);
    validateSuccessfulTrading(action);
    subscriber.unsubscribe();
  }

  protected void validateTradeType(TradeResult result, String field)
  {
    assertTrue(result.isSpot());
    assertTrue(!result.isOutright());
    assertTrue(!result.isSwap());
  }

  protected void validateQuoteType(Quote result, String field)
  {
    assertTrue(result.isSpot());
    assertTrue(!result.isOutright());
    assertTrue(!result.isSwap());
  }
}
