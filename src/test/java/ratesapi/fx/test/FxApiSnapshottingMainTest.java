package ratesapi.fx.test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

/**
 * FxApiSnapshottingManualTest's main builds the suite with an empty class list; what it would
 * throw, it prints.
 */
public class FxApiSnapshottingMainTest extends TestCase
{
    public void testMainBuildsTheSuiteWithAnEmptyList()
    {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed));
        try
        {
            FxApiSnapshottingManualTest.main(new String[0]);
        }
        finally
        {
            System.setErr(err);
            // Clears the property main leaves set, so it cannot reach later tests in the same JVM.
            System.clearProperty("test");
        }
        // main prints what it catches to stderr, so an empty stream means the suite was built
        // without error.
        assertEquals("", printed.toString());
    }
}
