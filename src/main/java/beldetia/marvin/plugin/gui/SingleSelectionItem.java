package beldetia.marvin.plugin.gui;

/**
 * A named parameter item of a plugin with choices, one default and one
 * selected.
 */
public class SingleSelectionItem {

    private final String name;
    private final String label;
    private final String tooltip;
    private Choice[] choices = new Choice[0];

    /**
     * @param name the parameter name
     * @param label the label shown
     * @param tooltip the tooltip, or null
     */
    public SingleSelectionItem(String name, String label, String tooltip) {
        this.name = name;
        this.label = label;
        this.tooltip = tooltip;
    }

    /**
     * @param choices the choices
     */
    public void setChoices(Choice[] choices) {
        this.choices = choices;
    }

    /**
     * @return the value of the selected choice, or null if none is selected
     */
    public String getSelectedValue() {
        for (Choice choice : choices) {
            if (choice.isSelected()) {
                return choice.getValue();
            }
        }
        return null;
    }

    /**
     * @return the value of the default choice, or null if there is none
     */
    public String getDefaultValue() {
        for (Choice choice : choices) {
            if (choice.isDefault()) {
                return choice.getValue();
            }
        }
        return null;
    }
}
