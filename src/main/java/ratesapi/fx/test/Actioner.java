package ratesapi.fx.test;

import com.db.tradingplus.common.logging.Log;
import com.db.tradingplus.common.logging.LogFactory;
import com.db.tradingplus.common.util.Stringifier;

import java.util.LinkedList;
import java.util.List;

import ratesapi.fx.Quotes;

/**
 * Internal implementation of a queue of Actions, consumed by a single
 * service thread.
 */
class Actioner implements Runnable {

    private static Log log = LogFactory.getLog(Actioner.class);

    // Default singleton.
    private static Actioner defaultInstance;
    static synchronized Actioner getDefault()
    {
        if (defaultInstance == null)
        {
            defaultInstance = new Actioner("Default", false);
        }
        return defaultInstance;
    }

    // Object state.
    private final String name;
    private final boolean multithreadTrading;
    private List queue = new LinkedList();
    private Thread serviceThread;
    /**
     * Both names point at one monitor, so enqueue, wait and dequeue all serialize on the same
     * lock.
     */
    private Object enqueueLock = new Object(); private Object dequeueLock = enqueueLock;
    private int traderThreadId = 0;
    private boolean stopping = false;

    // Construction.
    Actioner(String name, boolean multithreadTrading)
    {
        this.name = name;
        this.multithreadTrading = multithreadTrading;
    }

    // Wait for everything on queue to be processed.
    void checkpoint()
    {
        // Enqueued like any task, so returning proves every item queued before it has been taken
        // off the queue.
        Checkpoint checkpoint = new Checkpoint();

        synchronized (enqueueLock)
        {
            queue.add(checkpoint);

            // Wake the queue consumer if it's waiting for an item.
            enqueueLock.notify();
        }

        // Wait for consumer to process checkpoint - it'll get processed in order
        // because the consumer is a single thread.
        checkpoint.await();
    }

    // Enqueue an action with quotes.
    void enqueue(Quotes quotes, Action[] actions)
    {
        synchronized (enqueueLock)
        {
            // Once stopping is set, new tasks are dropped silently, though checkpoints are still
            // queued.
            if (!stopping)
            {
                queue.add(new Task(quotes, actions));

                // Wake the queue consumer if it's waiting for an item.
                enqueueLock.notify();
            }
        }
    }

    // Start/stop the Actioner queue consumer.
    void start()
    {
        // The thread starts before stopping is cleared, so a restart after stop may drop tasks
        // enqueued in that gap.
        serviceThread = new Thread(this, "Actioner[" + name + "]");
        serviceThread.start();
        synchronized (enqueueLock)
        {
            stopping = false;
        }
    }

    void stop()
    {
        synchronized (enqueueLock)
        {
            stopping = true;
        }
        // Waits until items queued before stop are dequeued before interrupting the consumer.
        checkpoint();
        serviceThread.interrupt();
    }

    // Take quotes from the queue and action them.
    public void run()
    {
        while (!Thread.interrupted()) {
            try
            {
                Task task = null;

                synchronized (enqueueLock)
                {
                    // Uses a single wait, not a loop; the emptiness check repeated under
                    // dequeueLock handles spurious or early wakeups.
                    if (queue.isEmpty())
                    {
                        enqueueLock.wait();
                    }
                }

                synchronized (dequeueLock)
                {
                    if (!queue.isEmpty())
                    {
                        Object item = queue.remove(0);
                        if (item instanceof Checkpoint)
                        {
                            ((Checkpoint)item).dequeued();
                        }
                        else
                        {
                            task = (Task)item;
                        }
                        // Nothing visible waits on this notify.
                        dequeueLock.notify();
                    }
                }

                // Tasks already dequeued when stopping is set are discarded, not run.
                if ((task != null) && !stopping)
                {
                    // Multithreaded trading if appropriate.
                    if (multithreadTrading && task.isThreadable())
                    {
                        // Each threadable task gets a fresh thread, named with an increasing
                        // counter, for example "Default-Trader0", "Default-Trader1".
                        new Thread(task, name + "-Trader" + traderThreadId++).start();
                    }
                    else
                    {
                        task.run();
                    }
                }
            }
            catch (InterruptedException interruptedException)
            {
                // Restores the interrupt flag so the loop condition sees it and exits.
                Thread.currentThread().interrupt();
            }
        }
    }

    // Nice string representation.
    public String toString()
    {
        synchronized (enqueueLock)
        {
            return new Stringifier(this).add("name", name)
                                        .add("queue", queue)
                                        .add("running", (serviceThread != null) && serviceThread.isAlive())
                                        .add("default", (this == defaultInstance))
                                        .toString();
        }
    }

    // Item class to use to implement checkpointing
    private static class Checkpoint {
        boolean reached = false;

        synchronized void await()
        {
            while (!reached)
            {
                try
                {
                    // Loops over reached, so spurious wakeups do not end the wait early.
                    wait();
                }
                catch (InterruptedException interruptedException)
                {
                    // Interrupting a checkpoint wait is treated as a bug rather than cancellation.
                    throw new RuntimeException("Checkpoint.await should not be interrupted.");
                }
            }
        }

        synchronized void dequeued()
        {
            reached = true;
            notify();
        }
    }

    // Item class to use to contain quotes and actions
    private static class Task implements Runnable {
        Quotes quotes;
        Action[] actions;

        Task(Quotes quotes, Action[] actions)
        {
            this.quotes = quotes;
            this.actions = actions;
        }

        // Is this a task that should be multithreaded (any threadable action
        // will cause this to return true).
        public boolean isThreadable()
        {
			for (int i = 0; i < actions.length; i++)
			{
                if (actions[i].isThreadable())
                {
                    return true;
                }
            }
            return false;
        }

        // Run routine for the threaded Task version. Just run all the actions
        // in order.
        public void run()
        {
			for (int i = 0; i < actions.length; i++)
			{
                try
                {
                    // A failing action is logged and the remaining actions still run.
                    actions[i].action(quotes);
				}
				catch (Exception e)
				{
                    log.error("Action failed", e);
                }
            }
        }
    }
}
