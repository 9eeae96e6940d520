/*
 * Reads the EditText's text at each getValue call, so the result reflects edits made after
 * construction.
 */
package ch.beekeeper.sdk.core.extractors;

import android.widget.EditText;

public class EditTextValueExtractor implements ValueExtractor
{
    private EditText editText;

    public EditTextValueExtractor(final EditText editText)
    {
        this.editText = editText;
    }

    @Override
    public String getValue()
    {
        return editText.getText().toString();
    }
}
