/*
 * Tests the command-line query helper: lookups take a short and a long option name, consume a
 * following value only when one is required or matches an accepted pattern, and leave the other
 * tokens for notUsed in their original order.
 */
package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CLQTest {

    @Test
    public void optionsAreToldApartFromInputs() throws Exception {
        CLQ clq = new CLQ(new String[] {"a.sdf", "-p", "3", "--major", "true", "-v", "CCO"}, null);
        assertEquals("3", clq.lookup("-p", "--precision", "", 2, false, false).getString());
        // The long form "--major" matches, and "true" fits the accepted pattern, so it is taken as
        // the value.
        assertEquals("true", clq.lookup("-m", "--major", "", 2, false, false, "true|false").getString());
        // "CCO" does not match true|false, so -v takes no value and the SMILES stays an input.
        assertEquals(0, clq.lookup("-v", "--verbose", "", 2, false, false, "true|false").size());
        assertNull(clq.lookup("-t", "--type", 2, false, false));
        // Unconsumed tokens come back one per call, in their original order, and null once none
        // are left.
        assertEquals("a.sdf", clq.notUsed());
        assertEquals("CCO", clq.notUsed());
        assertNull(clq.notUsed());
    }

    @Test
    public void optionalValueIsTakenOnlyWhenAccepted() throws Exception {
        CLQ clq = new CLQ(new String[] {"-m", "CCO"}, null);
        assertEquals(0, clq.lookup("-m", "--major", "", 2, false, false, "true|false").size());
        assertEquals("CCO", clq.notUsed());
    }

    @Test(expected = ArgumentException.class)
    public void missingValueAtTheEndIsAnError() throws Exception {
        // A required value cannot be missing at the end of the arguments: the lookup throws
        // instead of returning nothing.
        new CLQ(new String[] {"CCO", "-p"}, null).lookup("-p", "--precision", "", 2, false, false);
    }
}
