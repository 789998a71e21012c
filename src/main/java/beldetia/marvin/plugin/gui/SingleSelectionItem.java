package beldetia.marvin.plugin.gui;

/**
 * An item with choices.
 */
public class SingleSelectionItem {
    /** @param name n @param label l @param tooltip t */
    public SingleSelectionItem(String name, String label, String tooltip) {
    }

    /** @param choices choices */
    public void setChoices(Choice[] choices) {
    }
}
