package ratesapi.fx.test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ratesapi.fx.Quotes;

public class CaptureQuotesAction implements Action {
    /**
     * Synchronized, since isThreadable reports true and tasks on separate threads may add
     * concurrently.
     */
    private final List captured = Collections.synchronizedList(new ArrayList());

    // Implementation of the Action interface.
    public void action(Quotes quotes)
    {
        captured.add(quotes);
    }

    // Specified ability to specify as being thread-safe.
    public boolean isThreadable()
    {
        return true;
    }

    // Getter for captured Quotes objects.
    Quotes[] getCaptured()
    {
        // Returns a snapshot; later captures are not reflected in the array.
        return (Quotes[])captured.toArray(new Quotes[captured.size()]);
    }
}
