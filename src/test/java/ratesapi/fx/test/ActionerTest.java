/*
 * Checks Actioner through Recorder, an action that notes the name of the thread each call runs on.
 * checkpoint must block until the queued tasks have run, and a threadable action gets a thread of
 * its own only when the Actioner is built with true. CaptureQuotesAction must keep every quote
 * when it is called from several threads at once.
 */
package ratesapi.fx.test;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import ratesapi.fx.Quotes;

public class ActionerTest extends TestCase
{
    /** Records the thread each call ran on; sleeps a little so a checkpoint has something to wait for. */
    private static class Recorder implements Action
    {
        private final boolean threadable;
        /**
         * Read directly by the first test after checkpoint, and written under the recorder's lock.
         */
        final List threads = new ArrayList();

        Recorder(boolean threadable)
        {
            this.threadable = threadable;
        }

        public void action(Quotes quotes)
        {
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag that sleep cleared, so the calling thread can still
                // see it.
                Thread.currentThread().interrupt();
            }
            synchronized (this)
            {
                threads.add(Thread.currentThread().getName());
                // Wakes await, which waits on the same monitor.
                notifyAll();
            }
        }

        /**
         * Waits up to 5 s in 100 ms slices for the first call and returns its thread name, or null
         * on timeout, which then fails the caller's assertEquals.
         */
        synchronized String await() throws InterruptedException
        {
            long end = System.currentTimeMillis() + 5000;
            while (threads.isEmpty() && System.currentTimeMillis() < end)
            {
                wait(100);
            }
            return threads.isEmpty() ? null : (String) threads.get(0);
        }

        public boolean isThreadable()
        {
            return threadable;
        }
    }

    public void testCheckpointReturnsOnceEarlierTasksHaveRun()
    {
        Actioner actioner = new Actioner("cp", true);
        actioner.start();
        Recorder recorder = new Recorder(false);
        for (int i = 0; i < 3; i++)
        {
            // Null quotes are fine here because Recorder ignores its argument.
            actioner.enqueue(null, new Action[] {recorder});
        }
        actioner.checkpoint();
        assertEquals(3, recorder.threads.size());
        // The third call, like the others, ran on the Actioner's own thread.
        assertEquals("Actioner[cp]", recorder.threads.get(2));
        actioner.stop();
    }

    /** A task with a threadable action gets a thread of its own, but only with multithread trading. */
    public void testThreadableTasks() throws InterruptedException
    {
        String[] names = {"multi", "single"};
        // With true the threadable action runs on "multi-Trader0"; with false it stays on the
        // Actioner's thread.
        String[] expected = {"multi-Trader0", "Actioner[single]"};
        for (int i = 0; i < names.length; i++)
        {
            Actioner actioner = new Actioner(names[i], i == 0);
            actioner.start();
            Recorder recorder = new Recorder(true);
            // A non-threadable action comes first; only the threadable one is awaited.
            actioner.enqueue(null, new Action[] {new Recorder(false), recorder});
            assertEquals(expected[i], recorder.await());
            actioner.stop();
        }
    }

    /** A threadable action may be run on several threads at once, and keeps every quote. */
    public void testCaptureQuotesActionKeepsTheQuotesOfConcurrentThreads() throws InterruptedException
    {
        final CaptureQuotesAction action = new CaptureQuotesAction();
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++)
        {
            threads[i] = new Thread()
            {
                public void run()
                {
                    for (int n = 0; n < 100000; n++)
                    {
                        action.action(null);
                    }
                }
            };
            threads[i].start();
        }
        for (int i = 0; i < threads.length; i++)
        {
            threads[i].join(20000);
        }
        // 4 threads × 100000 calls = 400000 captured quotes.
        assertEquals(400000, action.getCaptured().length);
    }
}
