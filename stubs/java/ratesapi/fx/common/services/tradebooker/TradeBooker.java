/*
 * Stand-in for the FX API's trade booker service, registered as "TradeBooker" at connect.
 */
package ratesapi.fx.common.services.tradebooker;

import ratesapi.fx.TradeResult;
import ratesapi.fx.common.PriceQuote;
import ratesapi.fx.common.domain.SspLeg;

public interface TradeBooker
{
    /** Books an SSP trade: the net spot quote dealt for the client, with its filled legs. */
    TradeResult bookSspTrade(String clientRef, String clientId, PriceQuote netSpotQuote, SspLeg[] legs);
}
