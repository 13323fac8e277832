/*
 * Stand-in for FXplus's blotter sort order.
 */
package com.db.fxplus.coreserver.trading;

import java.io.Serializable;

public interface TradeSortBy extends Serializable
{
}
