package ch.beekeeper.sdk.core.extractors;

import android.widget.Spinner;

import ch.beekeeper.sdk.core.model.DropdownOption;

/**
 * Turns the spinner's selected DropdownOption into its key as a string.
 */
public class SpinnerValueExtractor implements ValueExtractor
{
    private Spinner spinner;

    public SpinnerValueExtractor(final Spinner spinner)
    {
        this.spinner = spinner;
    }

    @Override
    public String getValue()
    {
        DropdownOption option = (DropdownOption) spinner.getSelectedItem();
        int keyNumber = option.getKey();
        // Key 5 gives "5"; key -1 gives an empty string.
        return keyNumber > -1 ? Integer.toString(keyNumber) : "";
    }
}
