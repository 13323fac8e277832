/*
 * Exercises spot trading through RfsTestCase with a fixed REQUEST_AMOUNT. Captured snapshots must
 * give valid buy and sell GBP quotes, and buying GBP or USD must succeed. A trade with
 * WRONG_AMOUNT, or with a currency that does not match the subscription, must fail.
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
public class SpotWithAmountTest extends RfsTestCase
{
  public void testSubscribeToTerminate() throws InterruptedException, FxApiException
  {
    CaptureQuotesAction action = new CaptureQuotesAction();
    doTest(action, "GBP", "SPOT");
    Quotes[] quotes = action.getCaptured();
    // Checks both sides of every captured snapshot at the requested amount.
    for (int i = 0; i < quotes.length; i++)
    {
      Quote qBuy = quotes[i].getQuote("B", "SPOT", "GBP", REQUEST_AMOUNT);
      Quote qSell = quotes[i].getQuote("S", "SPOT", "GBP", REQUEST_AMOUNT);
      validateQuote(qBuy, "B", "GBP", "SPOT");
      validateQuote(qSell, "S", "GBP", "SPOT");
    }
  }

  public void testLeft() throws InterruptedException, FxApiException
  {
    doTestSuccess("GBP");
  }

  public void testRight() throws InterruptedException, FxApiException
  {
    doTestSuccess("USD");
  }

  public void testLeftBuyWrongAmount() throws InterruptedException, FxApiException
  {
    // Generate trade with wrong amount
    SpotTradingAction action = new SpotTradingAction("B", "GBP");
    // The amount differs from the subscribed one, so trading is expected to fail.
    action.setAmount(WRONG_AMOUNT);
    doTest(action, "GBP", "SPOT");
    validateUnsuccessfulTrading(action);
  }

  public void testRightSellWrongCurrency() throws InterruptedException, FxApiException
  {
    // Generate trade with wrong currency
    SpotTradingAction action = new SpotTradingAction("B", "GBP");
    action.setAmount(REQUEST_AMOUNT);
    doTest(action, "USD", "SPOT");
    validateUnsuccessfulTrading(action);
  }

  private void doTestSuccess(String currency) throws InterruptedException, FxApiException
  {
    SpotTradingAction action = new SpotTradingAction("B", currency);
    // The same currency is used for the action and the subscription, so the trade is expected to
    // succeed.
    action.setAmount(REQUEST_AMOUNT);
    doTest(action, currency, "SPOT");
    validateSuccessfulTrading(action);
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
