/*
 * Builds a single-selection item offering precision choices 0 to 3, marking one as default and one
 * as selected from strings that fall back to "2".
 */
package beldetia.marvin.plugin.gui;

public class PrecisionItem extends SingleSelectionItem {
	/**
	 * Each choice's value equals its array index, so a parsed number selects its choice directly.
	 */
	Choice[] choices =
	{
			new Choice("0", "0", null, false, false),
			new Choice("1", "1", null, false, false),
			new Choice("2", "2", null, false, false),
			new Choice("3", "3", null, false, false)
	};

	public PrecisionItem(
			String name,
			String label,
			String tooltip,
			String defaultValue,
			String currentValue)
	{
		super(name, label, tooltip);

		// For example, default "7" marks choice "2" and current "1" marks choice "1".
		choices[parseIndex(defaultValue, 2)].setDefault(true);
		choices[parseIndex(currentValue, 2)].setSelected(true);

		setChoices(choices);
	}

	// Returns the parsed index, or the fallback if it is missing, not a number or out of range.
	private int parseIndex(String value, int fallback)
	{
		int index = fallback;
		if (value != null)
		{
			try
			{
				index = Integer.parseInt(value);
				if (index >= 0 && index < choices.length)
				{
					return index;
				}
				return fallback;
			}
			catch (NumberFormatException ex)
			{
				return fallback;
			}
		}
		return index;
	}
}
