/*
 * Stand-in for FXplus's default blotter sort order.
 */
package com.db.fxit.fxplusimpl.coreserver.trading;

import com.db.fxplus.coreserver.trading.TradeSortBy;

public class DefaultTradeSortBy implements TradeSortBy
{
}
