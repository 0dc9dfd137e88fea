/*
 * Limits how tall this ListView can measure: from API 17 the cap is half the display height, and
 * below that it is the value returned by UgiDialog.dpToPx(250). The height spec is shrunk to the
 * cap before ListView measures as usual.
 */
package com.nordalio.api;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

public class UgiListViewMaxHeight extends ListView
{
    public UgiListViewMaxHeight(Context context)
    {
        this(context, null);
    }

    public UgiListViewMaxHeight(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public UgiListViewMaxHeight(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Reused by each measure pass to receive the display size.
     */
    private final Point size = new Point();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int maxHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            getDisplay().getSize(size);
            maxHeight = size.y / 2;
        }
        else
        {
            maxHeight = UgiDialog.dpToPx(250);
        }

        // Only a larger spec is shrunk, and its mode is kept. For example, a 1920 px display gives
        // a 960 px cap, so an AT_MOST 1500 spec becomes AT_MOST 960, while AT_MOST 600 passes
        // through unchanged.
        if (maxHeight < measuredHeight)
        {
            int measureMode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, measureMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
