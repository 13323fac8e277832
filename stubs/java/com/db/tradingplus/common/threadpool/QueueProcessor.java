/*
 * Stand-in for the platform's queue processor: a Runnable that hands queued items, one at a time
 * and in the order they were queued, to its receiver on the thread that runs it.
 */
package com.db.tradingplus.common.threadpool;

import java.util.LinkedList;

public class QueueProcessor implements Runnable
{
    private final QueuedItemReceiver receiver;
    private final LinkedList keys = new LinkedList();
    private final LinkedList items = new LinkedList();

    public QueueProcessor(QueuedItemReceiver receiver)
    {
        this.receiver = receiver;
    }

    public synchronized void queue(String key, Object item)
    {
        keys.addLast(key);
        items.addLast(item);
        notifyAll();
    }

    /** The number of items queued and not yet taken by the processing thread. */
    public synchronized int size()
    {
        return items.size();
    }

    /** Takes the items as they come until the thread is interrupted. */
    public void run()
    {
        while (!Thread.currentThread().isInterrupted())
        {
            String key;
            Object item;
            synchronized (this)
            {
                while (items.isEmpty())
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
                key = (String) keys.removeFirst();
                item = items.removeFirst();
            }
            receiver.receiveQueuedItem(key, item);
        }
    }

    public interface QueuedItemReceiver
    {
        void receiveQueuedItem(String key, Object item);
    }
}
