/*
 * Exercises spot subscriptions through RfdsTestCase.doTest. One test captures snapshots and checks
 * buy and sell GBP quotes at the maximum tradable amount, and also checks that a 1M request is
 * refused. Two tests trade a share of the maximum tradable amount and expect success. The validate
 * overrides pin the expected type to spot only.
 */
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
  public void testSubscribe() throws InterruptedException, FxApiException
  {
    final CaptureQuotesAction action = new CaptureQuotesAction();
    Subscriber subscriber = doTest(action, "SPOT", 100);
    
    Quotes[] quotes = action.getCaptured();
    // Fails if the subscription produced no snapshots at all.
    assertTrue(quotes.length > 0);
    for (int i = 0; i < quotes.length; i++)
    {
      // Quotes are requested at exactly the maximum tradable amount, so each side is checked at
      // its upper bound.
      double spotBuyAmount = quotes[i].getMaxTradable("B", "SPOT", "GBP");
      double spotSellAmount = quotes[i].getMaxTradable("S", "SPOT", "GBP");
      
      Quote spotBuyQuote = quotes[i].getQuote("B", "SPOT", "GBP", spotBuyAmount);
      validateQuote(spotBuyQuote, "B", "SPOT");

      Quote spotSellQuote = quotes[i].getQuote("S", "SPOT", "GBP", spotSellAmount);
      validateQuote(spotSellQuote, "S", "SPOT");

      // The subscription is spot only, so the 1M request must throw FxApiException; any other
      // exception fails the test.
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
    // Buys GBP using 30% of the maximum tradable amount.
    doTestSuccess("GBP", "B", 0.3d);
  }

  public void testRightSell() throws InterruptedException, FxApiException
  {
    // Sells USD using the same 30% share.
    doTestSuccess("USD", "S", 0.3d);
  }

  /**
   * The amount ratio is the share of the maximum tradable amount that gets traded.
   */
  private void doTestSuccess(String currency, String buySell, double amountRatio) throws InterruptedException, FxApiException
  {
    SpotTradingAction action = new SpotTradingAction(buySell, currency);
    action.setAmountRatio(amountRatio);

    Subscriber subscriber = doTest(action, "SPOT", 20);
    validateSuccessfulTrading(action);
    subscriber.unsubscribe();
  }

  /**
   * nearTenor is not used; every trade must be flagged spot and nothing else.
   */
  protected void validateTradeType(TradeResult tradeResult, String nearTenor)
  {
    assertTrue(tradeResult.isSpot());
    assertTrue(!tradeResult.isOutright());
    assertTrue(!tradeResult.isSwap());
  }

  protected void validateQuoteType(Quote quote, String nearTenor)
  {
    assertTrue(quote.isSpot());
    assertTrue(!quote.isOutright());
    assertTrue(!quote.isSwap());
  }
}
