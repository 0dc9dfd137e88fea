/*
 * Array adapter for spinner rows that inflates the ugi_spinner_item layout and can override its
 * text color and size with values read from a style resource. The constructor reads both
 * attributes once, and getView applies them to each row it returns.
 */
package com.nordalio.api;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class UgiSpinnerArrayAdapter<T> extends ArrayAdapter<T> {


    //----------------------------------------------------------------------------
    // Constructors
    //----------------------------------------------------------------------------

    public UgiSpinnerArrayAdapter (Context context, List<T> objects, int spinnerStyleId) {
        super(context, R.layout.ugi_spinner_item, R.id.ugi_spinner_item_text, objects);

        // A style id of 0 leaves both fields at their sentinels, so getView keeps the layout's own
        // values.
        if (spinnerStyleId != 0) {
            TypedArray a = context.obtainStyledAttributes(spinnerStyleId, new int[] { android.R.attr.textColor });
            textColor = a.getColor(0, UgiUiUtil.NULL_COLOR);
            a.recycle();

            a = context.obtainStyledAttributes(spinnerStyleId, new int[] { android.R.attr.textSize });
            // getDimensionPixelSize already converts the size to pixels, which is why getView sets
            // it with COMPLEX_UNIT_PX; -1 marks an absent size.
            textSize = a.getDimensionPixelSize(0, -1);
            a.recycle();
        }

    }

    //----------------------------------------------------------------------------
    // View overrides
    //----------------------------------------------------------------------------

    private int textColor = UgiUiUtil.NULL_COLOR;
    /**
     * Field initializers run right after super() and before the constructor body, so these
     * defaults never overwrite the values read from the style.
     */
    private float textSize = -1;

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // Overrides are reapplied on every call because convertView may be a recycled row.
        TextView tv = view.findViewById(R.id.ugi_spinner_item_text);

        if (textColor != UgiUiUtil.NULL_COLOR)
            tv.setTextColor(textColor);
        if (textSize != -1)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        return view;
    }
}
