package beldetia.marvin.plugin.gui;

/**
 * One choice of a {@link SingleSelectionItem}: a value with its label and
 * tooltip, which may be the default and may be selected.
 */
public class Choice {

    private final String value;
    private final String label;
    private final String tooltip;
    private boolean isDefault;
    private boolean isSelected;

    /**
     * @param value the value
     * @param label the label shown
     * @param tooltip the tooltip, or null
     * @param isDefault whether this is the default choice
     * @param isSelected whether this choice is selected
     */
    public Choice(String value, String label, String tooltip, boolean isDefault, boolean isSelected) {
        this.value = value;
        this.label = label;
        this.tooltip = tooltip;
        this.isDefault = isDefault;
        this.isSelected = isSelected;
    }

    /**
     * @param isDefault whether this is the default choice
     */
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    /**
     * @param isSelected whether this choice is selected
     */
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    String getValue() {
        return value;
    }

    boolean isDefault() {
        return isDefault;
    }

    boolean isSelected() {
        return isSelected;
    }
}
