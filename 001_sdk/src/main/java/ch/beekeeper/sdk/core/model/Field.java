/*
 * Describes one form field: key, label, type, visibility, required and editable flags, dropdown
 * options and a current string value. For dropdowns, value holds an option key as text, and
 * getSelectedOption turns it into that option's label through getOption.
 */
package ch.beekeeper.sdk.core.model;

public class Field
{
    private String key;
    private String label;
    private String type;
    private String visibility;
    private boolean required;
    private boolean editable;
    private DropdownOption[] options;
    private String value;

    public Field()
    {
    }

    public String getKey()
    {
        return key;
    }

    public String getLabel()
    {
        return label;
    }

    public String getType()
    {
        return type;
    }

    public boolean isRequired()
    {
        return required;
    }

    public String getVisibility()
    {
        return visibility;
    }

    public boolean isEditable()
    {
        return editable;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public DropdownOption[] getOptions()
    {
        // Returns a copy of the array, so reordering it leaves the field's own order unchanged;
        // the option objects are shared.
        return options.clone();
    }

    public DropdownOption getOption(int key)
    {
        // Linear search in which the first match wins when keys repeat; no match returns null.
        for (DropdownOption option : options)
        {
            if (key == option.getKey())
                return option;
        }
        return null;
    }

    public String getSelectedOption()
    {
        String label = "";
        // Value "3" with an option keyed 3 labelled "Red" gives "Red". A value of "abc" or null
        // fails parseInt. An unknown key makes option null, so getValue throws. Both cases are
        // caught and return "".
        try
        {
            // Check if the current value is an int
            int key = Integer.parseInt(value);

            // get option with this key
            DropdownOption option = getOption(key);

            label = option.getValue();
        }
        catch (Exception e)
        {
            // no matching option, keep the empty string
        }

        return label;
    }
}
