/*
 * Outright trading action with the tenor fixed to SPOT, so only the side and the currency vary.
 */
package ratesapi.fx.test;

public class SpotTradingAction extends OutrightTradingAction
{
  SpotTradingAction(String buySell, String currency)
  {
    super(buySell, "SPOT", currency);
  }
}
