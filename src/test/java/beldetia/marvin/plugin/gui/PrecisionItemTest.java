/*
 * Checks how the precision menu item reads its default and current values: the current value is
 * selected, and anything non-numeric, out of range or null falls back to 2.
 */
package beldetia.marvin.plugin.gui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PrecisionItemTest {

    @Test
    public void selectsTheCurrentValueAndMarksTheDefault() {
        // The fourth argument is the default and the fifth the current value, as the assertions
        // below show.
        PrecisionItem item = new PrecisionItem("precision", "Decimal places", null, "2", "3");
        assertEquals("3", item.getSelectedValue());
        assertEquals("2", item.getDefaultValue());
    }

    @Test
    public void missingWrongOrOutOfRangeValuesFallBackToTwo() {
        // The values "7" and "-1" are rejected as well as "x" and null, so only a bounded range of
        // decimal places is accepted.
        for (String value : new String[] {"x", "7", "-1", null}) {
            PrecisionItem item = new PrecisionItem("precision", "Decimal places", null, value, value);
            assertEquals("2", item.getSelectedValue());
            assertEquals("2", item.getDefaultValue());
        }
    }
}
