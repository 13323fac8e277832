/*
 * Stand-in for the FX API's listener of currency holiday changes (dates as yyyy-MM-dd).
 */
package ratesapi.fx;

public interface HolidaysChangeListener
{
    void holidayAdded(String ccy, String date);

    void holidayRemoved(String ccy, String date);
}
