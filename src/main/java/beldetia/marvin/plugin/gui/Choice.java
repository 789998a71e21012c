package beldetia.marvin.plugin.gui;

/**
 * A choice.
 */
public class Choice {
    /** @param value v @param label l @param tooltip t @param isDefault d @param isSelected s */
    public Choice(String value, String label, String tooltip, boolean isDefault, boolean isSelected) {
    }

    /** @param d default */
    public void setDefault(boolean d) {
    }

    /** @param s selected */
    public void setSelected(boolean s) {
    }
}
