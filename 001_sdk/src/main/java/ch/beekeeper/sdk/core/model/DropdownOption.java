/*
 * toString returns the label, so any widget that renders options through toString shows that
 * label, and the blank choice renders as empty.
 */
package ch.beekeeper.sdk.core.model;

/**
 * One choice of a dropdown field: its key and the label shown. The no-argument option is the
 * blank choice (key -1, empty label).
 */
public class DropdownOption
{
    private int key = -1;
    private String value = "";

    public DropdownOption()
    {
    }

    public int getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return value;
    }
}
