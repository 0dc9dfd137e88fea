package com.nordalio.api;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Title view. Used for title bar at top of activity.
 */
public class UgiTitleView extends LinearLayout implements UgiUiUtil.UgiThemeColored {
    /**
     * Constructor used by Android layouts. Not meant to be called directly.
     * @param context Activity context.
     * @param attrs XML attributes for this view, which will be used to populate
     *              fields in this object.
     */
    public UgiTitleView(Context context, AttributeSet attrs) {
        super(context,attrs);
        // Attaching to this view is what makes the findViewById calls below find the title,
        // buttons and status view.
        LayoutInflater.from(context).inflate(R.layout.ugi_tltle_view,this,true);
        // Edit mode is the layout preview, so the app label lookup, the listeners and the
        // singleton are skipped there.
        if (!isInEditMode()) {
            this.appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

            // This needs appName, which was set just above, to show the application name as the
            // default title.
            setTheTitleLow(null);
            // The listener reads the field on every click, so setBackButtonCompletion can change
            // the action later without registering a new listener.
            getBackButton().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (backButtonCompletion != null) {
                        backButtonCompletion.run();
                    }
                }
            });
            // Starts with no back action, which hides the button.
            setBackButtonCompletion(null);

            getRightButton().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rightCompletion != null) {
                        rightCompletion.run();
                    }
                }
            });
            // Swaps in the highlighted image while the button is pressed. Returning false lets the
            // click still reach the OnClickListener.
            getRightButton().setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            updateRightButton(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            updateRightButton(false);
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
            // Starts with no image, which hides the right button (GONE).
            setRightButton(0, 0, 0, 0, null);
        }
    }

    private int rightButtonResourceId = 0;
    private Drawable rightButtonDrawable = null;
    private int rightButtonColor = UgiUiUtil.NULL_COLOR;
    private int rightButtonHighlightedResourceId = 0;
    private Drawable rightButtonHighlightedDrawable = null;
    private int rightButtonHighlightedColor = UgiUiUtil.NULL_COLOR;

    /**
     * A resource id takes priority over a drawable. The highlighted image falls back to the normal
     * one, but the highlighted color does not, so a NULL_COLOR highlight clears the tint while the
     * button is pressed. The button is visible only when some image exists.
     */
    private void updateRightButton(boolean highlighted) {
        int resourceId = highlighted && rightButtonHighlightedResourceId != 0 ?
                                rightButtonHighlightedResourceId : rightButtonResourceId;
        Drawable drawable = highlighted && rightButtonHighlightedDrawable != null ?
                                rightButtonHighlightedDrawable : rightButtonDrawable;
        int color = highlighted ? rightButtonHighlightedColor : rightButtonColor;
        ImageButton button = getRightButton();
        if (resourceId != 0) {
            button.setImageResource(resourceId);
        } else {
            button.setImageDrawable(drawable);
        }
        if (color != UgiUiUtil.NULL_COLOR) {
            button.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else {
            button.setColorFilter(null);
        }
        if (resourceId != 0 || drawable != null) {
            button.setVisibility(View.VISIBLE);
            button.invalidate();
        } else {
            button.setVisibility(View.GONE);
        }
    }

    private Runnable backButtonCompletion;
    private Runnable rightCompletion;

    private ImageButton getBackButton() {
        return findViewById(R.id.ugi_title_bar_back_button);
    }

    private ImageButton getRightButton() {
        return findViewById(R.id.ugi_title_bar_right_button);
    }

    /**
     * This sets the completion action to be run when the "back" button (in the upper left)
     * is clicked.
     * @param completion The completion method to be called when the back button is clicked.
     *                   Can be null to have no action.
     */
    public void setBackButtonCompletion(Runnable completion) {
        backButtonCompletion = completion;
        // INVISIBLE keeps the button's space in the layout, while GONE drops it. The
        // hideBatteryStatusIndicator flag is only read here, so changing that flag later has no
        // effect on this button until this method is called again.
        getBackButton().setVisibility(completion!=null ? View.VISIBLE :
                hideBatteryStatusIndicator ? View.GONE : View.INVISIBLE);
    }

    /**
     * This sets parameters for the "right" button (in the upper right).
     * @param resourceId resource - use 0 to not display
     * @param color color to use, or {@link UgiUiUtil#NULL_COLOR} to use default color
     * @param highlightedResourceId highlighted resource (for when button is held down) - use 0 to not display
     * @param highlightedColor highlighted color to use, or {@link UgiUiUtil#NULL_COLOR} to use default color
     * @param completion completion to run when button is pressed
     */
    public void setRightButton(int resourceId, int color, int highlightedResourceId, int highlightedColor, Runnable completion) {
        // The resource overload clears both drawables so that stale drawables can't show through
        // when a resource id is 0.
        rightButtonResourceId = resourceId;
        rightButtonColor = color;
        rightButtonDrawable = null;
        rightButtonHighlightedResourceId = highlightedResourceId;
        rightButtonHighlightedColor = highlightedColor;
        rightButtonHighlightedDrawable = null;
        rightCompletion = completion;
        updateRightButton(false);
    }

    /**
     * This sets parameters for the "right" button (in the upper right).
     * @param drawable drawable - use null to not display
     * @param color color to use, or {@link UgiUiUtil#NULL_COLOR} to use default color
     * @param highlightedDrawable highlighted drawable (for when button is held down) - use null to revert to normal drawable
     * @param highlightedColor highlighted color to use, or {@link UgiUiUtil#NULL_COLOR} to use default color
     * @param completion completion to run when button is pressed
     */
    public void setRightButton(Drawable drawable, int color, Drawable highlightedDrawable, int highlightedColor, Runnable completion) {
        // The drawable overload zeroes both resource ids, because any nonzero id would take
        // priority over the drawables.
        rightButtonResourceId = 0;
        rightButtonColor = color;
        rightButtonDrawable = drawable;
        rightButtonHighlightedResourceId = 0;
        rightButtonHighlightedColor = highlightedColor;
        rightButtonHighlightedDrawable = highlightedDrawable;
        rightCompletion = completion;
        updateRightButton(false);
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
     * @param themeColorOverride Theme color to use. {@link UgiUiUtil#NULL_COLOR} to use the global theme color.
     */
    public void setThemeColorOverride(int themeColorOverride) {
        this.themeColorOverride = themeColorOverride;
        updateThemeColors();
    }

    private int getThemeColorToUse() {
        // A per-view override wins over the global theme color.
        return themeColorOverride != UgiUiUtil.NULL_COLOR ? themeColorOverride : UgiUiUtil.getThemeColorToUse();
    }

    private int textColorOnThemeColorOverride = UgiUiUtil.NULL_COLOR;

    /**
     * Get the text color on theme color override used by this view.
     * @see UgiTitleView#getTextColorOnThemeColorOverride()
     * @return the text color on theme color override used by this view.
     */
    public int getTextColorOnThemeColorOverride() {
        return textColorOnThemeColorOverride;
    }

    /**
     * Set the text color on theme color to use for this view. Setting this to
     * {@link UgiUiUtil#NULL_COLOR} (which is the default) will cause the view to use the
     * {@link UgiUiUtil#getTextColorOnThemeColorToUse()} method.
     * @param textColorOnThemeColorOverride Text color on theme color to use.
     *                                      {@link UgiUiUtil#NULL_COLOR} to use the global
     *                                      text color on theme color.
     */
    public void setTextColorOnThemeColorOverride(int textColorOnThemeColorOverride) {
        this.textColorOnThemeColorOverride = textColorOnThemeColorOverride;
        updateThemeColors();
    }

    private int getTextColorOnThemeColorToUse() {
        // A per-view override wins over the global text color.
        return textColorOnThemeColorOverride != UgiUiUtil.NULL_COLOR ? textColorOnThemeColorOverride :
                UgiUiUtil.getTextColorOnThemeColorToUse();
    }

    private boolean useBackgroundBasedOnThemeColor = false;

    /**
     * Get whether background based on the theme color will be used.
     * @see UgiTitleView#getUseBackgroundBasedOnThemeColor()
     * @return whether background based on the theme color will be used.
     */
    public boolean getUseBackgroundBasedOnThemeColor() {
        return useBackgroundBasedOnThemeColor;
    }

    /**
     * Set whether or not to use a background based on the theme color or just so slightly-themed foreground stuff.
     * @param themeBackground If true, a background based on the theme color is used. If false, elements of the view are simply colored.
     */
    public void setUseBackgroundBasedOnThemeColor(boolean themeBackground) {
        this.useBackgroundBasedOnThemeColor = themeBackground;
        updateThemeColors();
    }

    private boolean displayWaveAnimationWhileScanning = false;

    /**
     * Get whether to highlight that the UGI library is scanning by displaying waves.
     * @return whether to highlight that the UGI library is scanning by displaying waves
     */
    public boolean getDisplayWaveAnimationWhileScanning() {
        return this.displayWaveAnimationWhileScanning;
    }

    /**
     * Set whether to highlight that the UGI library is scanning by displaying waves.
     * @param displayWaveAnimationWhileScanning Whether to highlight by displaying waves
     */
    public void setDisplayWaveAnimationWhileScanning(boolean displayWaveAnimationWhileScanning) {
        this.displayWaveAnimationWhileScanning = displayWaveAnimationWhileScanning;
        updateSearchingAnimation();
    }

    private boolean hideBatteryStatusIndicator = false;

    /**
     * Get whether to automatically hide the battery status indicator in the title view.
     * @return whether to automatically hide the battery status indicator in the title view
     */
    public boolean getHideBatteryStatusIndicator() {
        return this.hideBatteryStatusIndicator;
    }

    /**
     * Set whether to automatically hide the battery status indicator in the title view.
     * @param hideBatteryStatusIndicator Whether to automatically hide the battery status indicator in the title view
     */
    public void setHideBatteryStatusIndicator(boolean hideBatteryStatusIndicator) {
        this.hideBatteryStatusIndicator = hideBatteryStatusIndicator;
        // updateThemeColors also sets the status view's visibility, so calling it applies this
        // flag.
        updateThemeColors();
    }

    private boolean batteryStatusIndicatorDisplayVersionInfoOnTouch = false;

    /**
     * Get whether to automatically display an alert with version information if the battery status indicator is touched.
     * @return whether to automatically display an alert with version information if the battery status indicator is touched
     */
    public boolean getBatteryStatusIndicatorDisplayVersionInfoOnTouch() {
        return this.batteryStatusIndicatorDisplayVersionInfoOnTouch;
    }

    /**
     * Set whether to automatically display an alert with version information if the battery status indicator is touched.
     * @param batteryStatusIndicatorDisplayVersionInfoOnTouch Whether to automatically display an alert with version information if the battery status indicator is touched
     */
    public void setBatteryStatusIndicatorDisplayVersionInfoOnTouch(boolean batteryStatusIndicatorDisplayVersionInfoOnTouch) {
        this.batteryStatusIndicatorDisplayVersionInfoOnTouch = batteryStatusIndicatorDisplayVersionInfoOnTouch;
        // updateThemeColors is also what passes this flag to the status view.
        updateThemeColors();
    }

    private Object objFromAddInventoryStateListener;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            // The listener is registered only while the view is attached. The returned object is
            // what removeInventoryStateListener needs, so it must be kept until detach.
            objFromAddInventoryStateListener = Ugi.getSingleton().addInventoryStateListener(new Runnable() {
                @Override
                public void run() {
                    updateSearchingAnimation();
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode()) {
            Ugi.getSingleton().removeInventoryStateListener(objFromAddInventoryStateListener);
            // Clearing the object means a later attach starts fresh.
            objFromAddInventoryStateListener = null;
        }
    }

    @Override
    public void updateThemeColors() {
        int themeColorToUse = getThemeColorToUse();
        // This is a darkened variant for text shown on a white or transparent background, and it
        // is also used for the bottom line.
        int themeColorToUseForText = UgiUiUtil.modifyColorToBeSufficientlyDarkForText(themeColorToUse, Color.WHITE);
        int textColorOnThemeColorToUse = getTextColorOnThemeColorToUse();

        Drawable d;
        if (useBackgroundBasedOnThemeColor) {
            // The gradient runs from a lightened shade at the top to the theme color at the
            // bottom.
            int topColor = UgiUiUtil.lightenColor(themeColorToUse, 0.4);
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {topColor, themeColorToUse});
            gd.setCornerRadius(0f);
            d = gd;
        } else {
            d = new ColorDrawable(Color.TRANSPARENT);
        }
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(d);
        } else {
            setBackgroundDrawable(d);
        }

        UgiStatusImageView statusView = findViewById(R.id.ugi_title_bar_status_view);
        statusView.setDisplayVersionInfoOnTouch(batteryStatusIndicatorDisplayVersionInfoOnTouch);
        if (hideBatteryStatusIndicator) {
            statusView.setVisibility(View.GONE);
        } else {
            statusView.setVisibility(View.VISIBLE);
            // NULL_COLOR is passed when there is no themed background.
            statusView.setColor(useBackgroundBasedOnThemeColor ? textColorOnThemeColorToUse : UgiUiUtil.NULL_COLOR);
        }

        TextView tv = findViewById(R.id.ugi_title_bar_title);
        tv.setTextColor(useBackgroundBasedOnThemeColor ?
                textColorOnThemeColorToUse :
                themeColorToUseForText);

        ImageButton iv = getBackButton();
        // The image is set again before the tint so that each call starts from the plain back
        // image.
        iv.setImageResource(R.drawable.ugi_btn_back);
        if (useBackgroundBasedOnThemeColor) {
            iv.setColorFilter(textColorOnThemeColorToUse, PorterDuff.Mode.SRC_ATOP);
        } else {
            iv.setColorFilter(themeColorToUse, PorterDuff.Mode.SRC_ATOP);
        }

        ImageView animation = findViewById(R.id.ugi_title_bar_searching_animation);
        // The layout must give this view an AnimationDrawable background, otherwise the cast
        // throws.
        AnimationDrawable animationDrawable = (AnimationDrawable)animation.getBackground();
        View bottomLine = findViewById(R.id.ugi_title_bar_bottom_line);
        if (useBackgroundBasedOnThemeColor) {
            animationDrawable.setColorFilter(textColorOnThemeColorToUse, PorterDuff.Mode.SRC_ATOP);
            // The bottom line is shown only with the transparent background, where it is drawn in
            // the darkened text color.
            bottomLine.setVisibility(View.GONE);
        } else {
            animationDrawable.setColorFilter(themeColorToUse, PorterDuff.Mode.SRC_ATOP);
            bottomLine.setBackgroundColor(themeColorToUseForText);
            bottomLine.setVisibility(View.VISIBLE);
        }
        // Visibility and the running state of the animation follow the same rule after every theme
        // change.
        updateSearchingAnimation();
    }

    private void updateSearchingAnimation() {
        ImageView animation = findViewById(R.id.ugi_title_bar_searching_animation);
        AnimationDrawable animationDrawable = (AnimationDrawable)animation.getBackground();
        UgiInventory inventory = Ugi.getSingleton().getActiveInventory();
        // The waves show only when the option is on and an active inventory is scanning. With no
        // active inventory they are hidden.
        boolean show = displayWaveAnimationWhileScanning && inventory != null && inventory.isScanning();
        // INVISIBLE keeps the layout stable as scanning starts and stops.
        animation.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (show) {
            // Start and stop are posted to the view's queue rather than run immediately.
            animation.post(new Runnable() {
                @Override
                public void run() {
                    animationDrawable.start();
                }
            });
        } else {
            animation.post(new Runnable() {
                @Override
                public void run() {
                    animationDrawable.stop();
                }
            });
        }

    }

    private String appName;
    private String theTitle = null;
    private boolean   useAppNameAsTitle = true;

    /**
     * Get whether the application name is used as the title text.
     * @return whether the application name is used as the title text
     */
    public boolean isUseAppNameAsTitle() {
        return useAppNameAsTitle;
    }

    /**
     * Set whether the application name is used as the title text, only used if
     * {@link #theTitle} is null.
     * @param useAppNameAsTitle whether the application name is used as the title text.
     */
    public void setUseAppNameAsTitle(boolean useAppNameAsTitle) {
        // The text and its visibility are not refreshed here. The flag takes effect on the next
        // title update.
        this.useAppNameAsTitle = useAppNameAsTitle;
    }

    public String getTheTitle() {
        return theTitle;
    }

    private void setTheTitleLow(String title) {
        theTitle = title;
        TextView tv = findViewById(R.id.ugi_title_bar_title);
        // Priority order: the explicit title, then the app name if that option is on, otherwise no
        // text.
        tv.setText(theTitle != null ? theTitle : (useAppNameAsTitle ? appName : null));
        updateTitleLayout();
    }

    /**
     * <p>
     * Set the text to use for the title. The text set using this method has priority over
     * the application name if both are available. To use the application name, call this
     * method with a null title (which is the default).
     * </p>
     * @param title The text to use as the title. Using null will revert to the application name.
     *              (default)
     */
    public void setTheTitle(String title) {
        setTheTitleLow(title);
        // A new title can change the text width, so the view is both redrawn and laid out again.
        invalidate();
        requestLayout();
    }

    private boolean titleImageExists = false;

    /**
     * Get whether a title image exists.
     * @return whether a title image exists
     */
    public boolean doesTitleImageExist() {
        return titleImageExists;
    }

    /**
     * Sets a drawable for the title image.
     * @param drawable a drawable for the title image
     */
    public void setTitleImage(Drawable drawable) {
        // A null drawable only marks the image as absent. The ImageView keeps its old drawable,
        // but updateTitleLayout hides it.
        if (drawable != null) {
            ImageView iv = findViewById(R.id.ugi_title_bar_title_image);
            iv.setImageDrawable(drawable);
            titleImageExists = true;
        } else {
            titleImageExists = false;
        }
        updateTitleLayout();
    }

    /**
     * Sets a resource for the title image. Use a resource value of 0 to hide the title image.
     * @param resourceId resource id of title image
     */
    public void setTitleImage(int resourceId) {
        if (resourceId != 0) {
            ImageView iv = findViewById(R.id.ugi_title_bar_title_image);
            iv.setImageResource(resourceId);
            titleImageExists = true;
        } else {
            titleImageExists = false;
        }
        updateTitleLayout();
    }

    private void updateTitleLayout() {
        TextView textView = findViewById(R.id.ugi_title_bar_title);
        ImageView imageView = findViewById(R.id.ugi_title_bar_title_image);
        // The text stays visible whenever the app-name option is on, even if that name is empty.
        boolean titleTextExists = theTitle != null || useAppNameAsTitle;
        textView.setVisibility(titleTextExists ? VISIBLE : GONE);
        imageView.setVisibility(titleImageExists ? VISIBLE : GONE);
    }
}
