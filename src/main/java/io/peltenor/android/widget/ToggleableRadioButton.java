/*
 * A RadioButton that the user can uncheck by tapping it again. A click on a compound button calls
 * toggle(). Here toggle clears the parent RadioGroup when the button is already checked, instead
 * of leaving it checked as RadioButton does.
 */
package io.peltenor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class ToggleableRadioButton extends RadioButton
{
    public ToggleableRadioButton(Context context)
    {
        super(context);
    }

    public ToggleableRadioButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ToggleableRadioButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public ToggleableRadioButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void toggle()
    {
        // If the parent is not a RadioGroup, a checked button stays checked.
        if (isChecked())
        {
            if (getParent() instanceof RadioGroup)
            {
                ((RadioGroup) getParent()).clearCheck();
            }
        }
        else
        {
            setChecked(true);
        }
    }

    /**
     * Clears every button in the parent group, whichever one is checked.
     */
    public void radioGroupClear()
    {
        if (getParent() instanceof RadioGroup)
        {
            ((RadioGroup) getParent()).clearCheck();
        }
    }
}
