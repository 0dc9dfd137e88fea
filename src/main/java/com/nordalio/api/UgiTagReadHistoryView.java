package com.nordalio.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * An instance of {@link UgiTagReadHistoryView} is used to display a graphical representation of the read history
 * of a {@link UgiTag}. This precise representation can change from release to release.
 */
public class UgiTagReadHistoryView extends View implements UgiUiUtil.UgiThemeColored {

    private UgiTag displayTag;

    /**
     * Get the {@link UgiTag} that is being used to populate this view.
     * @return the tag
     */
    public UgiTag getDisplayTag() {
        return displayTag;
    }

    /**
     * Set the {@link UgiTag} that is being used to populate this view.
     * @param displayTag the tag
     */
    public void setDisplayTag(UgiTag displayTag) {
        this.displayTag = displayTag;
    }

    private int themeColorOverride = UgiUiUtil.NULL_COLOR;

    /**
     * Get the theme color override used by this view.
     * @see UgiTitleView#getThemeColorOverride()
     * @return the theme color override
     */
    public int getThemeColorOverride() {
        return themeColorOverride;
    }

    /**
     * Set the theme color to use for this view. Setting this to
     * {@link UgiUiUtil#NULL_COLOR} (which is the default) will cause the view to use the
     * {@link UgiUiUtil#getThemeColorToUse()} method.
     * @param color Theme color to use. {@link UgiUiUtil#NULL_COLOR} to use the global theme color.
     */
    public void setThemeColorOverride(int color) {
        themeColorOverride = color;
        updateThemeColors();
    }

    @Override
    public void updateThemeColors() {
        int themeColorToUse = themeColorOverride != UgiUiUtil.NULL_COLOR ?
                themeColorOverride :
                UgiUiUtil.getThemeColorToUse();
        paint.setColor(themeColorToUse);
    }

    private final Paint paint;

    /**
     * Constructor used by Android layouts. Not meant to be called directly.
     * @param context Activity context.
     * @param attrs XML attributes for this view, which will be used to populate
     *              fields in this object.
     */
    public UgiTagReadHistoryView(Context context, AttributeSet attrs) {
        super(context,attrs);
        paint = new Paint();
    }

    private final Rect r = new Rect();

    private static final int X_SPACE = 1, Y_SPACE = 1;
    private static final int HISTORY_MAX_BOXES = 5;
    private static final int HISTORY_READS_PER_BOX = 2;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn when there is no tag, the tag is out of range or it has no read
        // history, so the view stays blank.
        if (displayTag != null && displayTag.isVisible() && displayTag.getTagReadState().getReadHistory() != null) {
            int depth = displayTag.getInventory().getRfidConfiguration().historyDepth;
            UgiTagReadState tagReadState = displayTag.getTagReadState();

            // One X_SPACE is reserved after every column. For example, width 100 and depth 10
            // gives (100 - 10) / 10 = 9 px boxes on a 10 px pitch.
            int boxWidth = (getWidth() - (depth * X_SPACE)) / depth;  //note assumes X_SPACE will be consumed after every draw (i.e. at end, which looks better)
            //note Y_SPACE is handled inline - before every box but the top-most one

            int boxHeight = (getHeight() - (HISTORY_MAX_BOXES -1)*Y_SPACE)/HISTORY_MAX_BOXES;

            int[] readHistory = tagReadState.getReadHistory();
            int num = readHistory.length;
            // Draw at most depth columns so the boxes never run past the width that boxWidth was
            // sized for.
            if (num > depth) {
                num = depth;
            }

            r.left = 0;
            for(int round=0;round<num;round++) {
                int numReads = readHistory[round];
                // Ceiling division, so 1 or 2 reads give 1 box, 3 reads give 2 boxes and 0 reads
                // give none. An empty round still takes up its column.
                int numBoxes = (numReads + HISTORY_READS_PER_BOX - 1) / HISTORY_READS_PER_BOX;
                if (numBoxes > HISTORY_MAX_BOXES) {
                    numBoxes = HISTORY_MAX_BOXES;
                }
                // Each column is stacked upward from the bottom edge, so bottom is reset for every
                // round.
                r.bottom = getHeight() - 1;
                for(int boxNum=0;boxNum<numBoxes;boxNum++) {
                    r.right = r.left+boxWidth;
                    r.top = r.bottom - boxHeight;
                    canvas.drawRect(r,paint);
                    // The next box sits above this one, with a Y_SPACE gap between them.
                    r.bottom -= boxHeight + Y_SPACE;
                }
                r.left += boxWidth + X_SPACE;
            }
        }
    }
}
