/*
 * Paces stress traders round-robin: the timer thread loops forever over the registered tasks,
 * sleeping pause_time before waking each one. Each task runs on its own thread, blocks on its own
 * monitor and calls trade once per wake-up. Traders can be added before or after start.
 */
package ratesapi.fx.test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TraderTimer implements Runnable {
    
    /**
     * Milliseconds per Thread.sleep; with n traders each is woken about every n times pause_time.
     */
    private final long pause_time;
    
    /**
     * Read by the timer thread while addStressTrader may add to it from another thread, so
     * synchronized.
     */
    private List traderList = Collections.synchronizedList(new ArrayList());
    
    public void run() {
        boolean forever = true;
        
        // Wake each trader task in turn, pausing between them
        while(forever){
            
            // size() is re-read on each pass, so traders added during a pass are reached in that
            // same pass.
            for(int i=0; i < traderList.size(); i++){
                try {
                    Thread.sleep(pause_time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                
                // notify needs the task's monitor, or it throws IllegalMonitorStateException; a
                // task still inside trade is not waiting, so that wake-up is not queued.
                synchronized(traderList.get(i)) {
                    traderList.get(i).notify();
                }
            }
        }
    }
    
    public void addStressTrader(StressTrader stressTrader) {
        TraderTimerTask timerTask = new TraderTimerTask(stressTrader);
        traderList.add(timerTask);
        
        // The new thread blocks in wait until the timer's first notify reaches it.
        new Thread(timerTask).start();
    }
    
    private class TraderTimerTask implements Runnable {
        
        private final StressTrader trader;
        
        public void run() {
            while(true){
                synchronized(this) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                
                // Runs outside the synchronized block so the timer can take this monitor while
                // trading is in progress.
                trader.trade();
            }
        }
        
        public TraderTimerTask(StressTrader stressTrader) {
            trader = stressTrader;
        }
        
    }
    
    public TraderTimer(long pause_time) {
        this.pause_time = pause_time;
    }
    
    public void start() {
        new Thread(this).start();
    }
}
