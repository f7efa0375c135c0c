/*
 * CheckBox that keeps all three standard constructors, so it can be built in code or from a
 * layout. It adds Create, which sets the text and checked state in one chained call.
 */
package com.solsavo.wsds.structures;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class SimpleCheckBox extends CheckBox
{
    public SimpleCheckBox(Context context)
    {
        super(context);
    }

    public SimpleCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SimpleCheckBox(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public SimpleCheckBox Create(String text, boolean isChecked)
    {
        this.setText(text);
        this.setChecked(isChecked);
        return this;
    }

}
