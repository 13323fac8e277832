package ratesapi.fx.test;

import com.db.tradingplus.common.util.Stringifier;

import ratesapi.fx.Quotes;

public class FrequencyFilterAction implements Action {
    private final int frequency;
    private final Action delegate;
    private int count = 0;

    /**
     * Forwards every frequency-th call, so with 3 calls 3, 6, 9 go through; values below 1 are
     * rejected.
     */
    FrequencyFilterAction(int frequency, Action delegate)
    {
        this.delegate = delegate;
        if (frequency < 1)
        {
            throw new IllegalArgumentException();
        }
        this.frequency = frequency;
    }

    // Implementation of the Action interface.
    public void action(Quotes quotes)
    {
        // The counter is counted and tested under the lock, as threadable delegates are called
        // concurrently; after 2^31 calls it wraps negative, but the modulo test still selects
        // multiples.
        boolean forward;
        synchronized (this)
        {
            count++;
            forward = (count % frequency) == 0;
        }
        if (forward)
        {
            delegate.action(quotes);
        }
    }

    // Nice string representation.
    public String toString()
    {
        return new Stringifier(this).add("frequency", frequency)
                                    .add("delegate", delegate)
                                    .toString();
    }

    // Specified ability to specify as being thread-safe.
    public boolean isThreadable()
    {
        return delegate.isThreadable();
    }
}
