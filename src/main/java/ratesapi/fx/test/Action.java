/*
 * A step run on received quotes, flagging whether it may be threaded.
 */
package ratesapi.fx.test;

import ratesapi.fx.Quotes;

interface Action {
    public void action(Quotes quotes);
    public boolean isThreadable();
}
