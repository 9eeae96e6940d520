/*
 * Reads the date text shown in a TextView and converts it to the backend's format through
 * StringUtils, using the view's context.
 */
package ch.beekeeper.sdk.core.extractors;

import android.widget.TextView;

import ch.beekeeper.sdk.core.utils.StringUtils;

public class DateValueExtractor implements ValueExtractor
{
    private TextView editText;

    public DateValueExtractor(final TextView editText)
    {
        this.editText = editText;
    }

    @Override
    public String getValue()
    {
        return StringUtils.convertDateToBackend(editText.getText().toString(), editText.getContext());
    }
}
