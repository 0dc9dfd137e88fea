/*
 * A LinearLayout subclass that adds no behaviour of its own. Both constructors only pass through
 * to LinearLayout, one for code and one for XML inflation.
 */
package com.nordalio.api;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Footer view. An app puts it at the bottom of its layout with the id ugi_footer_view.
 */
public class UgiFooterView extends LinearLayout {
    public UgiFooterView(Context context) {
        super(context);
    }

    /**
     * Constructor used by Android layouts.
     * @param context Activity context.
     * @param attrs XML attributes for this view.
     */
    public UgiFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
