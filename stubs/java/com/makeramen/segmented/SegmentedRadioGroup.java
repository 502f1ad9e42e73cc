// Stand-in for makeramen's SegmentedRadioGroup, which no reachable registry serves, with the
// two members of the app's modified copy: setDisabled enables or disables its buttons, changeAlpha fades
// them (0-255, as Drawable.setAlpha). The segment backgrounds are left to the layout.
package com.makeramen.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class SegmentedRadioGroup extends RadioGroup
{
    public SegmentedRadioGroup(Context context)
    {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setDisabled(boolean disabled)
    {
        setEnabled(!disabled);
        for (int i = 0; i < getChildCount(); i++)
        {
            getChildAt(i).setEnabled(!disabled);
        }
    }

    public void changeAlpha(int alpha)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            getChildAt(i).setAlpha(alpha / 255f);
        }
    }
}
