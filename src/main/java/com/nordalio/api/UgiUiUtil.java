package com.nordalio.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class UgiUiUtil {

    // The delegate used to show dialogs.  The default implementation just shows the Dialog and
    // uses the current activity as the context.

    private static UiDelegate uiDelegate = new DefaultUiDelegate();

    public static UiDelegate getUiDelegate() {
        return uiDelegate;
    }

    /**
     * Passing null restores a DefaultUiDelegate, so uiDelegate is never null.
     */
    public static void setUiDelegate(UiDelegate d) {
        uiDelegate = d != null ? d : new DefaultUiDelegate();
    }

    public interface UiDelegate {
        public void showDialog(final Dialog dialog);
        public Context getContext();
    }

    /**
     * Shows the dialog directly. getContext reports the activity Ugi currently tracks.
     */
    public static class DefaultUiDelegate implements UiDelegate {
        public void showDialog(final Dialog dialog) {
            dialog.show();
        }

        public Context getContext() {
            return Ugi.getSingleton().getCurrentActivity();
        }
    }


    public static final int NULL_COLOR = Color.argb(69, 18, 35, 52);

    // The default UGrok UI color
    public static final int UI_COLOR = Color.rgb(0x44, 0x6b, 0xcd);

    // The default defaults for the themeable colors
    public static final int DEFAULT_THEME_COLOR = UI_COLOR;
    public static final int DEFAULT_TEXT_COLOR_ON_THEME_COLOR = Color.WHITE;
    public static final int DEFAULT_BUTTON_COLOR = UI_COLOR;
    public static final int DEFAULT_BUTTON_PRESSED_COLOR = Color.BLACK;
    public static final int DEFAULT_TEXT_COLOR_ON_BACKGROUND = Color.BLACK;

    // The actual themeable colors
    public static int themeColor = DEFAULT_THEME_COLOR;
    public static int textColorOnThemeColor = DEFAULT_TEXT_COLOR_ON_THEME_COLOR;
    public static int buttonColor = DEFAULT_BUTTON_COLOR;
    public static int buttonPressedColor = DEFAULT_BUTTON_PRESSED_COLOR;
    public static int textColorOnBackground = DEFAULT_TEXT_COLOR_ON_BACKGROUND;


    // Specifies an activity to use instead of the current activity.
    @SuppressLint("StaticFieldLeak")
    private static UgiUiActivity forceCurrentUgiUiActivity = null;
    /**
     * This keeps a static reference to the activity until it is cleared with null.
     */
    public static void setForceCurrentUgiUiActivity(UgiUiActivity activity) { forceCurrentUgiUiActivity = activity; }

    // Get the current UgiActivity (returns null if the current activity is not implementing
    // UgiActivity (for example the user's custom activity).
    public static UgiUiActivity getCurrentUgiUiActivity() {

        // A forced activity wins over the current one. Until it is set back to null, every theme
        // color getter reads from it.
        if (forceCurrentUgiUiActivity != null) return forceCurrentUgiUiActivity;

        Activity activity = Ugi.getSingleton().getCurrentActivity();
        return activity instanceof UgiUiActivity ? (UgiUiActivity)activity : null;
    }

    // Get the themeable colors based on the current activity if there is one, or our
    // themeable colors otherwise.

    public static int getThemeColorToUse() {
        // The colors of a current UgiUiActivity take priority over the static themeable fields.
        // The static fields apply only when no such activity is current. The other getters below
        // follow the same rule.
        UgiUiActivity ugiUiActivity = getCurrentUgiUiActivity();
        return ugiUiActivity != null ? ugiUiActivity.getThemeColor() : themeColor;
    }

    public static int getTextColorOnThemeColorToUse() {
        UgiUiActivity ugiUiActivity = getCurrentUgiUiActivity();
        return ugiUiActivity != null ? ugiUiActivity.getTextColorOnThemeColor() : textColorOnThemeColor;
    }

    public static int getButtonColorToUse() {
        UgiUiActivity ugiUiActivity = getCurrentUgiUiActivity();
        return ugiUiActivity != null ? ugiUiActivity.getButtonColor() : buttonColor;
    }

    public static int getButtonPressedColorToUse() {
        UgiUiActivity ugiUiActivity = getCurrentUgiUiActivity();
        return ugiUiActivity != null ? ugiUiActivity.getButtonPressedColor() : buttonPressedColor;
    }

    public static int getTextColorOnBackgroundToUse() {
        UgiUiActivity ugiUiActivity = getCurrentUgiUiActivity();
        return ugiUiActivity != null ? ugiUiActivity.getTextColorOnBackground() : textColorOnBackground;
    }

    // Traverse the view tree starting at the provided parent.  The callback is called for every subview.  If the
    // callback returns a view (non-null) stop traversing.
    public interface TraverseSubviewsCallback {
        View exec(View v);
    }

    /**
     * Pre-order, depth-first walk. The callback sees each child before that child's own
     * descendants, and the starting view itself is never passed to it. The first non-null result
     * is returned at once. A view that is not a ViewGroup yields null.
     */
    public static View traverseSubviews(View v, TraverseSubviewsCallback callback) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                View ret = callback.exec(child);
                if (ret != null)
                    return ret;
                ret = traverseSubviews(child, callback);
                if (ret != null)
                    return ret;
            }
        }
        return null;
    }

    // The opposite of getContext() -- we get the parent Activity from the View.

    public static Activity getParentActivity(View view) {
        // This returns null, after logging, when the view's context is not itself an Activity,
        // such as an application context or a wrapper.
        Context context = view.getContext();
        if (context instanceof Activity) {
            return (Activity)context;
        } else {
            Ugi.log("getParentActivity: getContext() did not return an Activity: " + context);
            return null;
        }
    }

    // Log the entire view tree starting with the specified activity (only useful for debugging).

    @SuppressWarnings("unused")
    public static void logViewTree(Activity a) {
        logViewTree(a.getWindow().getDecorView().getRootView());
    }

    public static void logViewTree(View v) {
        Ugi.log("-------------------- logViewTree: " + v.getClass());
        logViewTree2(v, 2);
    }

    private static void logViewTree2(View v, int indent) {
        // "%" + indent + "c" pads one space to the width given by indent. For example, indent 4
        // gives "%4c", which is four spaces. Each level of depth adds 2.
        Ugi.log(String.format("%" + indent + "c%s - bounds = x:%f, y:%f, width:%d, height:%d", ' ', v, v.getX(), v.getY(), v.getWidth(), v.getHeight()));
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                logViewTree2(child, indent + 2);
            }
        }
    }

    // Log the parents of the view to the root view.

    @SuppressWarnings("unused")
    public static void logViewParents(View v) {
        Ugi.log("-------------------- logViewParents: " + v.getClass());
        // Walks up from v, logging each ancestor, and stops at the first parent that is not a
        // View. The last line logged is that non-View parent, or null.
        while (true) {
            Ugi.log(String.format(Locale.ENGLISH, "%s - bounds = x:%f, y:%f, width:%d, height:%d", v, v.getX(), v.getY(), v.getWidth(), v.getHeight()));
            ViewParent parent = v.getParent();
            if (parent instanceof View) {
                v = (View)parent;
            }
            else {
                Ugi.log(String.format(Locale.ENGLISH, "NOT A VIEW - %s", parent));
                break;
            }
        }
    }

    // Update the theme colors of the views in the parent view.

    public interface UgiThemeColored {
        void updateThemeColors();
    }

    /**
     * The callback always returns null, so every descendant is visited. The root view passed in is
     * not restyled. Views are matched by type and tag, and one view can match more than one
     * branch.
     */
    public static void updateThemeColorsInChildren(View view) {

        // Let any special views handle theme colors.
        traverseSubviews(view, new TraverseSubviewsCallback() {
            @Override
            public View exec(View v) {

                // Let views implementing UgiThemeColored update their own theme colors.
                if (v instanceof UgiThemeColored) {
                    ((UgiThemeColored) v).updateThemeColors();
                }

                // Let EditText's handle theme colors.
                if (v instanceof EditText) {
                    // Only EditTexts tagged "UgiEditText" get the 1dp theme-color outline with a
                    // transparent fill. View.setBackground needs API 16, so older versions keep
                    // their background.
                    if ("UgiEditText".equals(v.getTag())) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            GradientDrawable g = new GradientDrawable();
                            g.setColor(Color.TRANSPARENT);
                            g.setStroke((int)dpToPx(1), getThemeColorToUse());
                            v.setBackground(g);
                        }
                    }
                }

                // Only CheckBoxes tagged "UgiCheckbox" are tinted. API 21+ uses a tint list with
                // the same color for checked and unchecked. API 16 to 20 builds a tinted drawable,
                // and older versions are left as they are.
                if (v instanceof CheckBox) {
                    if ("UgiCheckbox".equals(v.getTag())) {
                        // If Android 5 and up, we'll use the supported button tint.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ((CheckBox)v).setButtonTintList(new ColorStateList(
                                    new int[][] {new int[] { -android.R.attr.state_checked },new int[] { android.R.attr.state_checked }},
                                    new int[] { getThemeColorToUse(), getThemeColorToUse() }
                                    ));
                        }
                        // If Android 4 and up, we'll use a tinted button image.
                        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            Drawable uncheck = v.getResources().getDrawable(R.drawable.ugi_checkbox_no_check);
                            Drawable check = v.getResources().getDrawable(R.drawable.ugi_checkbox_check);
                            StateListDrawable sld = new StateListDrawable();
                            // StateListDrawable picks the first state that matches. The negated
                            // state_checked entry matches exactly when the box is unchecked, so
                            // the order of the two entries does not matter.
                            sld.addState(new int[]{-android.R.attr.state_checked}, uncheck);
                            sld.addState(new int[]{android.R.attr.state_checked}, check);
                            // SRC_ATOP paints the theme color only over the drawable's opaque
                            // pixels. Both images keep their shape and take on the color.
                            sld.setColorFilter(getThemeColorToUse(), PorterDuff.Mode.SRC_ATOP);
                            ((CheckBox)v).setButtonDrawable(sld);
                        }
                    }
                }

                // Let button's define colors if they've been defined as outline buttons.

                if (v instanceof UgiButton) {
                    // Only UgiButtons tagged "UgiButton_button_border" are given an outline: a 4dp
                    // radius, a 2dp stroke and a transparent fill.
                    if ("UgiButton_button_border".equals(v.getTag())) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            GradientDrawable g = new GradientDrawable();
                            g.setColor(Color.TRANSPARENT);
                            g.setCornerRadius(dpToPx(4));
                            g.setStroke((int) dpToPx(2), getThemeColorToUse());
                            v.setBackground(g);
                        }
                    }
                }

                // Returning null keeps traverseSubviews going through the whole tree.
                return null;
            }
        });
    }

    // Get information about the display.

    public static float getDisplayDensity() {
        // Resources.getSystem() gives the system display metrics, not the configuration of any
        // particular activity.
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static float getDisplayWidthPixels() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static float getDisplayHeightPixels() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Pixels are divided by density to give dp. For example, 1080 px at density 2.625 gives about
     * 411 dp.
     */
    public static float getDisplayWidthUnits() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return displayMetrics.widthPixels / displayMetrics.density;
    }

    public static float getDisplayHeightUnits() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return displayMetrics.heightPixels / displayMetrics.density;
    }

    /**
     * The physical size comes from the reported dpi. For example, 1080 px at 420 xdpi gives about
     * 2.57 inches.
     */
    public static float getDisplayWidthInches() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return displayMetrics.widthPixels / displayMetrics.xdpi;
    }

    public static float getDisplayHeightInches() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return displayMetrics.heightPixels / displayMetrics.ydpi;
    }

    /**
     * For example, 4dp at density 2.0 gives 8px. The result is a float, and callers truncate it
     * with an int cast.
     */
    public static float dpToPx(float dp) {
        return dp * getDisplayDensity();
    }


    // Android versions prior to 17 were missing a function to generate view Ids used for programmatic layout.

    private static int viewIdCounter = 1;
    /**
     * Before API 17 the ids come from a local counter starting at 1. From API 17 on,
     * View.generateViewId is used.
     */
    public static int generateViewId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return viewIdCounter++;
        }
        return View.generateViewId();
    }

    // Fufill various color requests.

    // lightenColor - Lightens a color by the specified degree.
    // degree - 1 = no change, 0 = white.
    public static int lightenColor(int color, double degree) {
        // The channels are scaled by 256, not 255. Each channel moves toward white by (1 -
        // degree). For example, channel 128 with degree 0.5 gives 0.5, then 1 - 0.5 * 0.5 = 0.75,
        // which becomes 192. Alpha is kept.
        double r = Color.red(color) / 256.0;
        double g = Color.green(color) / 256.0;
        double b = Color.blue(color) / 256.0;

        r = 1 - ((1 - r) * degree);
        g = 1 - ((1 - g) * degree);
        b = 1 - ((1 - b) * degree);

        return Color.argb(Color.alpha(color), (int) (r * 256), (int) (g * 256), (int) (b * 256));
    }

    // darkenColor - Darkens a color by the specified degree.
    // degree - 1 = no change, 0 = black.
    public static int darkenColor(int color, double degree) {
        // Each channel is multiplied by degree, moving it toward black. For example, 200 with
        // degree 0.95 gives 200 / 256 * 0.95 * 256 = 190 after truncation. Alpha is kept.
        double r = Color.red(color) / 256.0;
        double g = Color.green(color) / 256.0;
        double b = Color.blue(color) / 256.0;

        r *= degree;
        g *= degree;
        b *= degree;

        return Color.argb(Color.alpha(color), (int) (r * 256), (int) (g * 256), (int) (b * 256));
    }

    // Get the luminance of a color.
    public static double getColorLuminance(int color) {
        // The result is a weighted RGB length in the range 0 to 1, and alpha is ignored. White
        // gives sqrt(0.299 + 0.587 + 0.114) = 1, and black gives 0. UI_COLOR (68, 107, 205) gives
        // about 0.445.
        double r = Color.red(color) / 255.0;
        double g = Color.green(color) / 255.0;
        double b = Color.blue(color) / 255.0;
        return Math.sqrt(0.299 * r * r + 0.587 * g * g + .114 * b * b);
    }

    // Convert the color to a string (for logging or debugging only), so it doesnt need to be localized.
    /**
     * For debugging.  Converts a color do a string that can be logged.
     * @param color The color to convert to a string.
     * @return The color expressed as a string (for debugging only).
     */
    @SuppressWarnings("unused")
    public static String colorToString(int color) {
        // Alpha appears only when it is not fully opaque. For example, 0x80FF0000 gives
        // "a=128,r=255,g=0,b=0".
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return (a != 255 ? "a=" + a + "," : "") + "r=" + r + ",g=" + g + ",b=" + b;
    }

    // Modify a color so text will be readible with this background.
    private final static double MIN_LUMINANCE_DELTA_FOR_TEXT = .3;
    /**
     * The background's luminance picks the direction. At 0.5 or above the text is darkened, and
     * below that it is lightened. Each pass scales by 0.95 until the gap is over 0.3. For example,
     * on white (1.0) the text must fall below 0.7. Only the text color changes.
     */
    @SuppressWarnings("unused")
    public static int modifyColorToBeSufficientlyDarkForText(int textColor, int backgroundColor) {
        double backgroundLuminance = getColorLuminance(backgroundColor);
        if (backgroundLuminance >= .5) { // Light background.
            while (backgroundLuminance - getColorLuminance(textColor) <= MIN_LUMINANCE_DELTA_FOR_TEXT) {
                textColor = UgiUiUtil.darkenColor(textColor, .95);
            }
        }
        else { // Dark background.
            while (getColorLuminance(textColor) - backgroundLuminance <= MIN_LUMINANCE_DELTA_FOR_TEXT) {
                textColor = UgiUiUtil.lightenColor(textColor, .95);
            }
        }
        return textColor;
    }


    // Special alerts with stylable UI.
    private static boolean useNordaLioStyleAlerts = false;

    /**
     * Check UI alerts are using NordaLio styles or Android styles.
     * @return True if UI alerts are using NordaLio styles.
     */
    public static boolean getUseNordaLioStyleAlerts() {
        return useNordaLioStyleAlerts;
    }

    /**
     * Set whether alerts being using NordaLio styles or not.
     * @param b True if UI alerts are to using NordaLio styles.
     */
    public static void setUseNordaLioStyleAlerts(boolean b) {
        useNordaLioStyleAlerts = b;
    }

    // --------------------------------------------------------------------------------------------------------------------------

    // The marker string that can be used to left justify the message.
    public static final String DIALOG_MESSAGE_LEFT_JUSTIFY = "@left@";

    // The marker string that can be used to show the following text in a smaller size.
    public static final String DIALOG_MESSAGE_SMALLER_TEXT = "@smaller@";

    // All alerts are calling these functions to get the appropriate strings.
    /**
     * Get the text to display on an OK button.
     * @return Text of the OK button.
     */
    private static String getOkText() {
        return Ugi.getString(R.string.UgiAlertOk);
    }

    /**
     * Get the text to display on a cancel button.
     * @return Text of the cancel button.
     */
    private static String getCancelText() {
        return Ugi.getString(R.string.UgiAlertCancel);
    }

    // --------------------------------------------------------------------------------------------------------------------------
    // AlertDialog base.

    // Style an alert button.

    private static void styleAlertButton(AlertDialog alertDialog, int buttonNum) {
        // Make the button text a little bigger and add a little left/right padding so they show centered.
        Button b = alertDialog.getButton(buttonNum);
        // getButton returns null for a button that does not exist or has not been created yet. In
        // that case nothing is styled.
        if (b != null) { // The requested button might not exist.
            b.setPadding(b.getPaddingLeft() + 10, b.getPaddingTop(), b.getPaddingRight() + 10, b.getPaddingBottom());
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            b.setBackgroundColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // Android 4.0 or greater.
                // setAllCaps needs API 14.
                b.setAllCaps(false); // Android default is all caps.
            }
        }
    }

    // Show an Android alert, styling its buttons.  Any disconnected alert is moved back on top of it.

    private static AlertDialog showAndroidAlert(AlertDialog.Builder builder) {
        // The dialog is created before the callback so it can be returned.
        // moveDisconnectedOnTopIfNeeded runs the callback before returning.
        final AlertDialog alertDialog = builder.create();
        moveDisconnectedOnTopIfNeeded(new Runnable() {
            @Override
            public void run() {
                uiDelegate.showDialog(alertDialog);

                // Make sure the button text is a little bigger.  Finding the buttons requires that the alert has been shown.
                styleAlertButton(alertDialog, DialogInterface.BUTTON_POSITIVE);
                styleAlertButton(alertDialog, DialogInterface.BUTTON_NEGATIVE);
                styleAlertButton(alertDialog, DialogInterface.BUTTON_NEUTRAL);
            }
        });
        return alertDialog;
    }

    /**
     * This uses the same show path as Android alerts, so the disconnected alert stays above
     * UgiDialogs as well.
     */
    private static UgiDialog showUgiAlert(UgiDialog.Builder builder) {
        final UgiDialog ugiDialog = builder.build();
        moveDisconnectedOnTopIfNeeded(new Runnable() {
            @Override
            public void run() {
                uiDelegate.showDialog(ugiDialog);
            }
        });
        return ugiDialog;
    }

    // Show a custom View alert.

    /**
     * Show a custom alert containing a specified custom view.
     * @param context Context of the alert.
     * @param title Title of the alert.
     * @param customView The custom view to show. Can be a layout view.
     * @param cancelable Can the dialog be canceled with a back button or by touching outside the dialog?
     * @param showCloseButton Show an X button to close the dialog.
     * @param cancelCompletion If not null is called if the alert is canceled (cancelable must be true to support that).
     * @return The alert object on success or an error occurs and the alert can't be shown.
     */
    public static Object showCustomAlert(Context context, String title, View customView, boolean cancelable, boolean showCloseButton, final Runnable cancelCompletion) {

        // This always builds a UgiDialog, whatever setUseNordaLioStyleAlerts says.
        UgiDialog.Builder builder = new UgiDialog.Builder(context)
                .withTitle(title)
                .withCustomView(customView)
                .withCancelable(cancelable)
                .withShowCloseButton(showCloseButton)
                .withCancelCompletion(cancelCompletion);

        return showUgiAlert(builder);
    }

    // Hide an alert immediately.

    /**
     * Hide the UI specified by the surrounding object (the UI could be a toast, dialog or other UI).
     * @param o The object associated with the UI to hide (returned by functions that showed the UI).
     */
    public static void hideUI(Object o) {
        // o must be a Dialog. Any other type throws ClassCastException, and null throws
        // NullPointerException.
        Dialog dialog = (Dialog)o;
        dialog.dismiss();
    }

    // Update the title or message of a shown alert.

    /**
     * Update the title of a visible alert.
     * @param o The object containing the alert (returned by the function showing the alert).
     * @param title The new title text.
     */
    public static void updateAlertTitle(Object o, String title) {
        // Anything that is not a UgiDialog is cast to AlertDialog. This also covers
        // ProgressDialog, which extends AlertDialog.
        if (o instanceof UgiDialog) {
            UgiDialog ugiDialog = (UgiDialog)o;
            ugiDialog.setTitle(title);
        } else {
            AlertDialog alertDialog = (AlertDialog)o;
            alertDialog.setTitle(title);
        }
    }

    /**
     * Update the message of a visible alert.
     * @param o The object containing the alert (returned by the function showing the alert).
     * @param message The new message text.
     */
    public static void updateAlert(Object o, String message) {
        // This uses the same type dispatch as updateAlertTitle, and o must be one of the two
        // dialog types.
        if (o instanceof UgiDialog) {
            UgiDialog ugiDialog = (UgiDialog)o;
            ugiDialog.setMessage(message);
        } else {
            AlertDialog alertDialog = (AlertDialog)o;
            alertDialog.setMessage(message);
        }
    }

    // Show an alert with three buttons: OK/Neutral/Cancel.  You can specify null for any of the button to not have them
    // shown.  If the cancel button is null, the alert can't be dismissed by touching outside it or with the back button.
    // If a button completion is null, it will just dismiss the alert instead of calling the button completion handler.

    /**
     * Show a modal alert with title, message, and up to three buttons (OK/Cancel/Neutral).  If the cancel button is
     * null, the alert can't be canceled (via a back button or by touching outside the dialog).
     * @param context Context of the alert.
     * @param title Title of the alert.
     * @param message Message of the alert.
     * @param okButtonTitle String containing the title of the Ok button.  Specify null to not display an Ok button.
     * @param neutralButtonTitle String containing the title of the neutral button.  Specify null to not display a neutral button.
     * @param cancelButtonTitle String containing the title of the cancel button.  Specify null to not display a cancel button.
     * @param completion Called when the OK button is touched (will just do nothing if null).
     * @param neutralCompletion Called when the neutral button is touched (will just do nothing if null).
     * @param cancelCompletion Called when the cancel button is touched (will just do nothing if null).
     * @return The alert object on success or an error occurs and the alert can't be shown.
     */
    public static Object showOkNeutralCancel(Context context, String title, String message, String okButtonTitle, String neutralButtonTitle, String cancelButtonTitle, final Runnable completion, final Runnable neutralCompletion, final Runnable cancelCompletion) {
        // In both paths, null omits a button and "" means the localized OK or Cancel. An empty
        // neutral title is not substituted. The alert can be canceled only when cancelButtonTitle
        // is non-null.
        if (useNordaLioStyleAlerts) {
            if (okButtonTitle != null && okButtonTitle.equals("")) {
                okButtonTitle = getOkText();
            }
            if (cancelButtonTitle != null && cancelButtonTitle.equals("")) {
                cancelButtonTitle = getCancelText();
            }

            UgiDialog.Builder builder = new UgiDialog.Builder(context)
                    .withTitle(title)
                    .withMessage(message)
                    .withCancelable(cancelButtonTitle != null)
                    .withOkString(okButtonTitle)
                    .withCancelString(cancelButtonTitle)
                    .withNeutralString(neutralButtonTitle)
                    .withOkCompletion(completion)
                    .withCancelCompletion(cancelCompletion)
                    .withNeutralCompletion(neutralCompletion);

            return showUgiAlert(builder);
        }
        else {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            // The completion is only called when it is non-null. Every AlertDialog button
            // dismisses the dialog on click anyway.
            if (okButtonTitle != null) {
                if (okButtonTitle.equals("")) okButtonTitle = getOkText();
                builder.setPositiveButton(okButtonTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (completion != null) {
                            completion.run();
                        }
                    }
                });
            }

            if (neutralButtonTitle != null) {
                builder.setNeutralButton(neutralButtonTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (neutralCompletion != null) {
                            neutralCompletion.run();
                        }
                    }
                });
            }

            if (cancelButtonTitle != null) {
                if (cancelButtonTitle.equals("")) cancelButtonTitle = getCancelText();
                builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (cancelCompletion != null) {
                            cancelCompletion.run();
                        }
                    }
                });
                // Back or touch-outside fires onCancel, not the negative button's listener.
                // cancelCompletion is attached here too, so both routes call it.
                if (cancelCompletion != null) {
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            cancelCompletion.run();
                        }
                    });
                }
            } else {
                // Without a cancel button, back and touch-outside are both disabled, so only a
                // button or hideUI can close the alert.
                builder.setCancelable(false);
            }

            return showAndroidAlert(builder);
        }
    }

    /**
     * Show a modal alert with title, message, and up to three buttons (OK/Neutral/Cancel) and specify a custom key listener.
     * If the cancel button is null, the alert can't be canceled (via a back button or by touching outside the dialog).
     * @param context Context of the alert.
     * @param title Title of the alert.
     * @param message Message of the alert.
     * @param okButtonTitle String containing the title of the Ok button.  Specify null to not display an Ok button.
     * @param neutralButtonTitle String containing the title of the neutral button.  Specify null to not display a neutral button.
     * @param cancelButtonTitle String containing the title of the cancel button.  Specify null to not display a cancel button.
     * @param completion Called when the OK button is touched (will just do nothing if null).
     * @param neutralCompletion Called when the neutral button is touched (will just do nothing if null).
     * @param cancelCompletion Called when the cancel button is touched (will just do nothing if null).
     * @param onKeyListener A custom key listener that handles back key events.
     * @return The alert object on success or an error occurs and the alert can't be shown.
     */
    public static Object showOkNeutralCancel(Context context, String title, String message, String okButtonTitle, String neutralButtonTitle, String cancelButtonTitle, final Runnable completion, final Runnable neutralCompletion, final Runnable cancelCompletion, DialogInterface.OnKeyListener onKeyListener) {
        // This is the same as the overload above, except that only the UgiDialog path receives
        // onKeyListener.
        if (useNordaLioStyleAlerts) {

            if (okButtonTitle != null && okButtonTitle.equals("")) {
                okButtonTitle = getOkText();
            }
            if (cancelButtonTitle != null && cancelButtonTitle.equals("")) {
                cancelButtonTitle = getCancelText();
            }

            UgiDialog.Builder builder = new UgiDialog.Builder(context)
                    .withTitle(title)
                    .withMessage(message)
                    .withCancelable(cancelButtonTitle != null)
                    .withOkString(okButtonTitle)
                    .withCancelString(cancelButtonTitle)
                    .withNeutralString(neutralButtonTitle)
                    .withOkCompletion(completion)
                    .withCancelCompletion(cancelCompletion)
                    .withNeutralCompletion(neutralCompletion)
                    .withOnKeyListener(onKeyListener);

            return showUgiAlert(builder);
        }
        else {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            if (okButtonTitle != null) {
                if (okButtonTitle.equals("")) okButtonTitle = getOkText();
                builder.setPositiveButton(okButtonTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (completion != null) {
                            completion.run();
                        }
                    }
                });
            }

            if (neutralButtonTitle != null) {
                builder.setNeutralButton(neutralButtonTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (neutralCompletion != null) {
                            neutralCompletion.run();
                        }
                    }
                });
            }

            if (cancelButtonTitle != null) {
                if (cancelButtonTitle.equals("")) cancelButtonTitle = getCancelText();
                builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (cancelCompletion != null) {
                            cancelCompletion.run();
                        }
                    }
                });
                if (cancelCompletion != null) {
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            cancelCompletion.run();
                        }
                    });
                }
            } else {
                builder.setCancelable(false);
            }

            return showAndroidAlert(builder);
        }
    }

    // --------------------------------------------------------------------------------------------------------------------------
    // Alerts with OK/Cancel buttons

    // Show an alert with two buttons: OK/Cancel.  You can specify null for either button to not have them shown.  If the cancel
    // button is null, the alert can't be dismissed by touching outside it or with the back button.  If a button completion is
    // null, it will just dismiss the alert instead of calling the button completion handler.

    /**
     * Show a modal alert with title, message, and up to two button (OK, Cancel).  If the cancel button is
     * null, the alert can't be canceled (via a back button or by touching outside the dialog).
     * @param context Context of the alert.
     * @param title Title of the alert.
     * @param message Message of the alert.
     * @param okButtonTitle String containing the title of the Ok button.  Specify null to not display an Ok button.
     * @param cancelButtonTitle String containing the title of the cancel button.  Specify null to not display a cancel button.
     * @param completion Called when the OK button is touched (will just do nothing if null).
     * @param cancelCompletion Called when the cancel button is touched (will just do nothing if null).
     * @return The alert object on success or an error occurs and the alert can't be shown.
     */
    public static Object showOkCancel(Context context, String title, String message, String okButtonTitle, String cancelButtonTitle, final Runnable completion, final Runnable cancelCompletion) {
        // There is never a neutral button.
        return showOkNeutralCancel(context, title, message, okButtonTitle, null, cancelButtonTitle, completion, null, cancelCompletion);
    }

    /**
     * Show a modal alert with title, message, and up to two button (OK, Cancel) and a custom key listener.
     * If the cancel button is null, the alert can't be canceled (via a back button or by touching outside the dialog).
     * @param context Context of the alert.
     * @param title Title of the alert.
     * @param message Message of the alert.
     * @param okButtonTitle String containing the title of the Ok button.  Specify null to not display an Ok button.
     * @param cancelButtonTitle String containing the title of the cancel button.  Specify null to not display a cancel button.
     * @param completion Called when the OK button is touched (will just do nothing if null).
     * @param cancelCompletion Called when the cancel button is touched (will just do nothing if null).
     * @param onKeyListener A custom key listener that handles back key events.
     * @return The alert object on success or an error occurs and the alert can't be shown.
     */
    public static Object showOkCancel(Context context, String title, String message, String okButtonTitle, String cancelButtonTitle, final Runnable completion, final Runnable cancelCompletion, DialogInterface.OnKeyListener onKeyListener) {
        return showOkNeutralCancel(context, title, message, okButtonTitle, null, cancelButtonTitle, completion, null, cancelCompletion, onKeyListener);
    }

    // --------------------------------------------------------------------------------------------------------------------------
    // Alerts with OK button

    // Show an alert with an OK button which just dismisses the alert when tapped.  You can provide a different charSequence
    // or no OK button at all if you specify null.

    /**
     * Convenience for showOkNeutralCancel, but just shows an OK button which dismisses the alert.
     * @param context Context of the alert.
     * @param title Title of the alert.
     * @param message Message of the alert.
     * @param okButtonTitle String containing the title of the Ok button.  Specify null to not display an Ok button or "" to use Ok.
     * @param completion Called when the OK button is touched (will just do nothing if null).
     * @return The alert object on success or an error occurs and the alert can't be shown.
     */
    public static Object showOk(Context context, String title, String message, String okButtonTitle, final Runnable completion) {
        return showOkCancel(context, title, message, okButtonTitle, null, completion, null);
    }

    /**
     * Convenience for showOkNeutralCancel, but just shows an OK button which dismisses the alert.
     * @param context Context of the alert.
     * @param title Title of the alert.
     * @param message Message of the alert.
     * @param okButtonTitle String containing the title of the Ok button.  Specify null to not display an Ok button or "" to use Ok.
     * @param completion Called when the OK button is touched (will just do nothing if null).
     * @param onKeyListener A custom key listener that handles back key events.
     * @return The alert object on success or an error occurs and the alert can't be shown.
     */
    public static Object showOk(Context context, String title, String message, String okButtonTitle, final Runnable completion, DialogInterface.OnKeyListener onKeyListener) {
        return showOkCancel(context, title, message, okButtonTitle, null, completion, null, onKeyListener);
    }

    /**
     * Convenience for showOkNeutralCancel, but just shows an OK button which dismisses the alert.
     * @param context Context of the alert.
     * @param title Title of the alert.
     * @param message Message of the alert.
     * @return The alert object on success or an error occurs and the alert can't be shown.
     */
    public static Object showOk(Context context, String title, String message) {
        // "" resolves to the localized OK. There is no completion and no cancel button, so this
        // alert cannot be canceled with back.
        return showOk(context, title, message, "", null);
    }

    /**
     * Convenience for showOkNeutralCancel, but just shows a Cancel button which dismisses the alert.
     * @param context Context of the alert.
     * @param title Title of the alert.
     * @param message Message of the alert.
     * @param completion Called when the Cancel button is touched (will just do nothing if null).
     * @return The alert object on success or an error occurs and the alert can't be shown.
     */
    public static Object showCancel(Context context, String title, String message, final Runnable completion) {
        // The single button sits in the OK slot with Cancel text, and completion runs from that
        // button. With no cancel button set, back and touch-outside cannot close it.
        return showOk(context, title, message, getCancelText(), completion);
    }

    // Class to hold the currently selected index used by showChoices.
    private static class ShowChoicesIndex {
        /**
         * A mutable holder for showChoices.
         */
        int i;
    }

    public interface ShowChoicesCompletion { public void exec(int choiceIndex, String choice); }
    /**
     * The implementer must call completion to accept the choice. Not calling it keeps the choices
     * dialog open.
     */
    public interface ShowChoicesConfirmationCompletion { public void exec(int choiceIndex, String choice, final Runnable completion); }

    /**
     * @param context Context of the alert.
     * @param choices String array with one element for each choice to show.
     * @param initialSelectedIndex The initial index of the choice to select or none if -1.
     * @param title Title of the alert.
     * @param message Message of the alert.
     * @param actionButtonTitle String containing the title of the action button.  Specify "" to use a localized OK.
     * @param canCancel Can the dialog be canceled with a back button or by touching outside the dialog?
     * @param actionCompletion Called when the action button is touched.
     * @param confirmationCompletion If set, is called after an option is selected.  Can be used to force the user to confirm their option and/or provide additional handling.
     * @param cancelCompletion Called when the cancel button is touched (canCancel must be true to support that).
     * @return The alert object on success or an error occurs and the alert can't be shown.
     */
    public static Object showChoices(final Context context, final String[] choices, int initialSelectedIndex, final String title, String message, String actionButtonTitle, boolean canCancel, final ShowChoicesCompletion actionCompletion, final ShowChoicesConfirmationCompletion confirmationCompletion, final Runnable cancelCompletion) {
        // Both paths take "" as the action title to mean the localized OK. canCancel both adds a
        // Cancel button and allows back/outside cancel. choices must be non-null, since both paths
        // read it directly.
        if (useNordaLioStyleAlerts) {

            if (actionButtonTitle != null && actionButtonTitle.equals("")) {
                actionButtonTitle = getOkText();
            }

            UgiDialog.Builder builder = new UgiDialog.Builder(context)
                    .withTitle(title)
                    .withMessage(message)
                    .withCancelable(canCancel)
                    .withOkString(actionButtonTitle)
                    .withCancelString(canCancel ? getCancelText() : null)
                    .withChoices(Arrays.asList(choices))
                    .withInitialChoice(initialSelectedIndex)
                    .withChoiceCompletion(new UgiDialog.ChoicesCompletion() {
                        @Override
                        public void exec(int choiceIndex, String choice) {
                            if (actionCompletion != null) {
                                actionCompletion.exec(choiceIndex, choice);
                            }
                        }
                    })
                    .withChoicesConfirmationCompletion(new UgiDialog.ChoicesConfirmationCompletion() {
                        @Override
                        public void exec(int choiceIndex, String choice, Runnable completion) {
                            // This is the UgiDialog path of the same rule. Index -1 shows the
                            // must-choose alert, a confirmation completion decides when to
                            // proceed, and without one the dialog proceeds at once.
                            if (choiceIndex == -1) {
                                showOk(context, title, Ugi.getString(R.string.UgiChooseOptionMustChoose), "", null);
                            } else if (confirmationCompletion != null) {
                                confirmationCompletion.exec(choiceIndex, choice, completion);
                            } else {
                                completion.run();
                            }
                        }
                    })
                    .withCancelCompletion(cancelCompletion);

            return showUgiAlert(builder);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);

            // This is a mutable holder, because the click listeners below need to change the
            // selection and anonymous classes can only capture effectively final locals. It starts
            // at initialSelectedIndex, and -1 means nothing is selected.
            final ShowChoicesIndex showChoicesIndex = new ShowChoicesIndex();
            showChoicesIndex.i = initialSelectedIndex;
            builder.setSingleChoiceItems(choices, initialSelectedIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showChoicesIndex.i = which;
                }
            });

            if (actionButtonTitle != null) {
                // We pass null since we'll need to override this button to call the confirmation completion.
                if (actionButtonTitle.equals(""))
                    actionButtonTitle = getOkText();
                // The listener is null here and replaced after showing. An AlertDialog button
                // listener set through the builder always dismisses the dialog. A
                // View.OnClickListener set on the button keeps it open when no option is chosen or
                // when confirmation is pending.
                builder.setPositiveButton(actionButtonTitle, null);
            }

            if (canCancel) {
                builder.setNegativeButton(getCancelText(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (cancelCompletion != null) {
                            cancelCompletion.run();
                        }
                    }
                });
                if (cancelCompletion != null) {
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            cancelCompletion.run();
                        }
                    });
                }
            } else {
                builder.setCancelable(false);
            }

            // The positive button can only be fetched after the dialog has been shown.
            // moveDisconnectedOnTopIfNeeded runs the show before returning.
            final AlertDialog d = showAndroidAlert(builder);

            // When actionButtonTitle is null no positive button exists, so the user can only pick
            // an item or cancel.
            Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
            if (b != null) { // There is no action button if actionButtonTitle is null.
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Index -1 means nothing has been picked. A separate alert asks the user
                        // to choose, and this dialog stays open.
                        if (showChoicesIndex.i == -1) {
                            showOk(context, null, Ugi.getString(R.string.UgiChooseOptionMustChoose), "", null);
                        } else if (confirmationCompletion != null) {
                            // The dialog is dismissed and actionCompletion runs only when
                            // confirmationCompletion calls the runnable it is given. If it never
                            // calls it, the dialog stays open.
                            confirmationCompletion.exec(showChoicesIndex.i, choices[showChoicesIndex.i], new Runnable() {
                                @Override
                                public void run() {
                                    d.dismiss();
                                    if (actionCompletion != null) {
                                        actionCompletion.exec(showChoicesIndex.i, choices[showChoicesIndex.i]);
                                    }
                                }
                            });
                        } else {
                            d.dismiss();
                            if (actionCompletion != null) {
                                actionCompletion.exec(showChoicesIndex.i, choices[showChoicesIndex.i]);
                            }
                        }
                    }
                });
            }

            return d;
        }
    }

    // --------------------------------------------------------------------------------------------------------------------------
    // Alerts with menus

    /**
     * menu Menu helper class.
     */
    public static class MenuTitleAndHandler {
        /**
         * @param t Menu option title to display.
         * @param h Completion to call when the option is chosen.
         */
        public MenuTitleAndHandler(String t, Runnable h) {
            title = t;
            handler = h;
        }

        final String title;
        final Runnable handler;
    }

    /**
     * Show a modal alert with a menu of options to choose.
     * @param context Context of the alert.
     * @param title Title of the alert.
     * @param cancelCompletion Called when the cancel button is touched (will just do nothing if null).
     * @param items Menu items to display.
     * @return The alert object on success or an error occurs and the alert can't be shown.
     */
    public static Object showMenu(Context context, String title, final Runnable cancelCompletion, final MenuTitleAndHandler... items) {
        // Each item's handler is run by index without a null check, so every handler must be
        // non-null. The Cancel button is always present.
        String[] titles = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            titles[i] = items[i].title;
        }

        if (useNordaLioStyleAlerts) {

            UgiDialog.Builder builder = new UgiDialog.Builder(context)
                    .withTitle(title)
                    .withCanceledOnTouchOutside(true)
                    .withMenuItems(Arrays.asList(titles))
                    .withMenuCompletion(new UgiDialog.MenuCompletion() {
                        @Override
                        public void exec(int menuItemIndex) {
                            items[menuItemIndex].handler.run();
                        }
                    })
                    .withCancelString(getCancelText())
                    .withCancelCompletion(cancelCompletion);

            return showUgiAlert(builder);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            // Selecting an item in an AlertDialog list dismisses the dialog before the handler
            // runs.
            builder.setItems(titles, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    items[which].handler.run();
                }
            });
            builder.setNegativeButton(getCancelText(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (cancelCompletion != null) {
                        cancelCompletion.run();
                    }
                }
            });

            if (cancelCompletion != null) {
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        cancelCompletion.run();
                    }
                });
            }

            return showAndroidAlert(builder);
        }
    }

    // --------------------------------------------------------------------------------------------------------------------------
    // Show a toast.

    /**
     * Shows a non-cancelable alert with a title and message which is hidden after the interval.
     * @param context Context of the toast.
     * @param title Title of the toast.
     * @param message Message of the toast.
     * @param interval Duration of the toast in seconds.
     */

    public static void showToast(Context context, String title, String message, double interval) {
        // interval is in seconds and truncated to whole milliseconds. For example, 2 gives 2000
        // and 0.0005 gives 0. The alert cannot be canceled, and no handle is returned, so only the
        // timer closes it.
        if (useNordaLioStyleAlerts) {

            UgiDialog.Builder builder = new UgiDialog.Builder(context)
                    .withTitle(title)
                    .withMessage(message)
                    .withCancelable(false);

            final Object o = showUgiAlert(builder);

            Util.runOnMainThreadDelayed((int) (interval * 1000), new Runnable() {
                @Override
                public void run() {
                    hideUI(o);
                }
            });
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);

            final AlertDialog alert = showAndroidAlert(builder);

            Util.runOnMainThreadDelayed((int) (interval * 1000), new Runnable() {
                @Override
                public void run() {
                    alert.dismiss();
                }
            });
        }
    }

    /**
     * Convenience for showToast(context, title, message, 2)
     * @param context Context of the toast.
     * @param title Title of the toast.
     * @param message Message of the toast.
     * @see UgiUiUtil#showToast(Context, String, String, double)
     */
    public static void showToast(Context context, String title, String message) {
        // The default duration is 2 seconds.
        showToast(context, title, message, 2);
    }

    // --------------------------------------------------------------------------------------------------------------------------
    // Alerts with a text input box


    public interface ShowTextInputCompletion { public void exec(String value, boolean switchValue); }
    /**
     * Returning false disables the action button for the current text.
     */
    public interface ShowTextInputShouldEnableForTextCompletion { public boolean exec(String value); }

    // Default used for the inputType parameter of showTextInput (plain text with auto-correction).
    public static final int DEFAULT_INPUT_TYPE = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;

    /**
     * Show a text input alert.
     * @param context Context of the alert.
     * @param title Title of the alert.
     * @param message Message of the alert.
     * @param actionButtonTitle String containing the title of the action button.  Specify "" to use a localized OK.
     * @param initialText Text to show initially in the input box.  Could be null.
     * @param inputType Keyboard type field (integer/text/password/etc).  Pass 0x00000001 for plain text or UgiUiUtil.DEFAULT_INPUT_TYPE for auto-corrected text.
     * @param switchText If not null, a label for a switch to show.
     * @param switchInitialValue If a switch is shown, the initial value of the switch.
     * @param actionCompletion Called when the action button is touched.
     * @param cancelCompletion Called when the alert is canceled by the user.
     * @param shouldEnableForTextCompletion If not null, called when the text changes to determine if the OK button is enabled.
     * @return The alert object on success or an error occurs and the alert can't be shown.
     */
    public static Object showTextInput(Context context, String title, String message, String actionButtonTitle, String initialText, int inputType, String switchText, boolean switchInitialValue, final ShowTextInputCompletion actionCompletion, final Runnable cancelCompletion, final ShowTextInputShouldEnableForTextCompletion shouldEnableForTextCompletion) {
        // actionButtonTitle must be non-null in both paths, since equals is called on it directly.
        if (useNordaLioStyleAlerts) {

            if (actionButtonTitle.equals("")) {
                actionButtonTitle = getOkText();
            }

            UgiDialog.Builder builder = new UgiDialog.Builder(context)
                    .withTitle(title)
                    .withMessage(message)
                    .withOkString(actionButtonTitle)
                    .withCancelString(getCancelText())
                    .withInitialEditText(initialText != null ? initialText : "")
                    .withEnableForEditTextCompletion(new UgiDialog.EnableForEditTextCompletion() {
                        @Override
                        public boolean exec(String text) {
                            if (shouldEnableForTextCompletion != null) {
                                return shouldEnableForTextCompletion.exec(text);
                            }
                            // Without a callback the action button is always enabled.
                            return true;
                        }
                    })
                    .withInputType(inputType)
                    .withSwitchText(switchText)
                    .withInitialSwitchValue(switchInitialValue)
                    .withTextInputCompletion(new UgiDialog.TextInputCompletion() {
                        @Override
                        public void exec(String value, boolean switchValue) {
                            if (actionCompletion != null) {
                                actionCompletion.exec(value, switchValue);
                            }
                        }
                    })
                    .withCancelCompletion(cancelCompletion);

            return showUgiAlert(builder);
        }
        else {
            // This path shows no switch, and the switch value passed to actionCompletion is always
            // false. actionCompletion is called without a null check here.
            final EditText editText = new EditText(context);
            editText.setInputType(inputType);
            editText.setText(initialText);

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setView(editText);

            if (actionButtonTitle.equals("")) actionButtonTitle = getOkText();
            builder.setPositiveButton(actionButtonTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    actionCompletion.exec(editText.getText().toString(), false);
                }
            });

            builder.setNegativeButton(getCancelText(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (cancelCompletion != null) {
                        cancelCompletion.run();
                    }
                }
            });

            if (cancelCompletion != null) {
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        cancelCompletion.run();
                    }
                });
            }

            final AlertDialog alertDialog = showAndroidAlert(builder);

            // The check runs only when the text changes, so the button starts enabled whatever the
            // initial text.
            if (shouldEnableForTextCompletion != null) {
                editText.addTextChangedListener(new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    public void afterTextChanged(Editable s) {
                        boolean enabled = shouldEnableForTextCompletion.exec(s.toString());
                        // The listener is attached after showing, so the positive button already
                        // exists when this runs.
                        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setEnabled(enabled);
                    }
                });
            }

            return alertDialog;
        }
    }

    // --------------------------------------------------------------------------------------------------------------------------
    // Alerts with a spinner.

    private static Object waitingAlert;

    /**
     * Show a progress dialog displaying the message with an activity indicator and optionally a cancel button.
     * @param context Context of the alert.
     * @param message Message to displayed in the alert's title followed by periods while animating (message should not already contain "...").
     * @param cancelCompletion If not null, the alert will have a cancel button and pressing it will run this completion.  Otherwise the user will not be able to cancel the alert.
     */
    public static void showWaiting(Context context, String message, final Runnable cancelCompletion) {
        // Only one waiting alert is tracked. Hiding the previous one first means overwriting
        // waitingAlert never leaves an old dialog on screen with no way to close it.
        hideWaiting();

        if (useNordaLioStyleAlerts) {

            UgiDialog.Builder builder = new UgiDialog.Builder(context)
                    .withTitle(message + "...")
                    .withActivityIndicator(true)
                    .withCancelable(cancelCompletion != null)
                    .withCancelString(cancelCompletion != null ? getCancelText() : null)
                    .withCancelCompletion(cancelCompletion);

            waitingAlert = showUgiAlert(builder);
        }
        else {
            // If its an Activity, show a progress dialog.
            if (context instanceof Activity) {
                final ProgressDialog progressDialog = new ProgressDialog(context);
                // waitingAlert is stored before the dialog is shown, so hideWaiting and
                // updateWaiting can act on it from then on.
                waitingAlert = progressDialog;
                progressDialog.setTitle(message + "...");
                progressDialog.setIndeterminate(true);
                if (cancelCompletion != null) {
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getCancelText(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the waiting state before running the completion means the
                            // completion can show a new waiting alert without it being dismissed
                            // immediately.
                            hideWaiting();
                            cancelCompletion.run();
                        }
                    });
                    styleAlertButton(progressDialog, DialogInterface.BUTTON_NEGATIVE);
                }

                moveDisconnectedOnTopIfNeeded(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.show();
                    }
                });
            }
            // If it isn't an Activity, fall back to just showing an OK alert.
            else {
                // Without an Activity a ProgressDialog is not used. With a null cancelCompletion
                // this alert has no buttons and cannot be canceled, so only hideWaiting removes
                // it. Otherwise its single button is labelled Cancel and runs cancelCompletion.
                waitingAlert = UgiUiUtil.showOk(context, null, message + "...", cancelCompletion != null ? getCancelText() : null, cancelCompletion);
            }
        }
    }

    /**
     * Show a progress dialog displaying the message with an activity indicator and optionally a cancel button
     * and specify a custom key listener that handles back key events.
     * @param context Context of the alert.
     * @param message Message to displayed in the alert's title followed by periods while animating (message should not already contain "...").
     * @param cancelCompletion If not null, the alert will have a cancel button and pressing it will run this completion.  Otherwise the user will not be able to cancel the alert.
     * @param onKeyListener A custom key listener that handles back key events.
     */
    public static void showWaiting(Context context, String message, final Runnable cancelCompletion, final DialogInterface.OnKeyListener onKeyListener) {

        // This is the same as the overload above, except that only the UgiDialog path receives
        // onKeyListener.
        hideWaiting();

        if (useNordaLioStyleAlerts) {

            UgiDialog.Builder builder = new UgiDialog.Builder(context)
                    .withTitle(message + "...")
                    .withActivityIndicator(true)
                    .withCancelable(cancelCompletion != null)
                    .withCancelString(cancelCompletion != null ? getCancelText() : null)
                    .withCancelCompletion(cancelCompletion)
                    .withOnKeyListener(onKeyListener);

            waitingAlert = showUgiAlert(builder);
        }
        else {

            // If its an Activity, show a progress dialog.
            if (context instanceof Activity) {
                final ProgressDialog progressDialog = new ProgressDialog(context);
                waitingAlert = progressDialog;
                progressDialog.setTitle(message + "...");
                progressDialog.setIndeterminate(true);
                if (cancelCompletion != null) {
                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getCancelText(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            hideWaiting();
                            cancelCompletion.run();
                        }
                    });
                    styleAlertButton(progressDialog, DialogInterface.BUTTON_NEGATIVE);
                }

                moveDisconnectedOnTopIfNeeded(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.show();
                    }
                });
            }
            // If it isn't an Activity, fall back to just showing an OK alert.
            else {
                waitingAlert = UgiUiUtil.showOk(context, null, message + "...", cancelCompletion != null ? getCancelText() : null, cancelCompletion);
            }
        }
    }

    /**
     * Show a progress dialog displaying the message with an activity indicator and no cancel button.
     * @param context Context of the alert.
     * @param message Message to displayed in the alert's title followed by periods while animating (message should not already contain "...").
     */
    public static void showWaiting(Context context, String message) {
        showWaiting(context, message, null);
    }

    /**
     * Hides the waiting UI (progress dialog or alert) if visible.
     */
    public static void hideWaiting() {
        // A ProgressDialog is dismissed directly. Every other stored alert goes through hideUI,
        // which requires a Dialog. Clearing the field keeps repeated calls harmless.
        if (waitingAlert != null) {
            if (waitingAlert instanceof ProgressDialog) {
                ProgressDialog progressDialog = (ProgressDialog) waitingAlert;
                progressDialog.dismiss();
            } else {
                hideUI(waitingAlert);
            }
            waitingAlert = null;
        }
    }

    /**
     * Updates the title of the waiting UI (progress dialog or alert) if visible.
     * @param message Message to displayed in the alert's title followed by periods while animating (message should not already contain "...").
     */
    public static void updateWaiting(String message) {
        // ProgressDialog is itself an AlertDialog, so both branches end in a setTitle call. The
        // "..." suffix is added here to match showWaiting.
        if (waitingAlert != null) {
            if (waitingAlert instanceof ProgressDialog) {
                ProgressDialog progressDialog = (ProgressDialog) waitingAlert;
                progressDialog.setTitle(message + "...");
            }
            else {
                updateAlertTitle(waitingAlert, message + "...");
            }
        }
    }

    /**
     * Is the waiting UI (progress dialog or alert) visible?
     * @return True if the waiting UI (progress dialog or alert) is visible.
     */
    public static boolean isWaitingShown() {
        // This reports the stored reference, not the dialog's visibility. It stays true until
        // hideWaiting runs.
        return waitingAlert != null;
    }

    // --------------------------------------------------------------------------------------------------------------------------
    // Alert helper functions

    /**
     * Stop the active inventory if is running and call the provided completion when stopped.
     * Shows a waiting alert while stopping if the inventory is scanning.
     * @param completion Completion to call after the active inventory has stopped (immediately if there is no active inventory).
     */
    public static void stopInventoryWithCompletionShowWaiting(Context context, final UgiInventory.StopInventoryCompletion completion) {
        // The waiting alert is only shown when the inventory is scanning. hideWaiting still runs
        // in the stop completion either way. With no active inventory, completion runs
        // synchronously before this returns.
        UgiInventory inventory = Ugi.getSingleton().getActiveInventory();
        if (inventory != null) {
            if (inventory.isScanning()) {
                showWaiting(context, Ugi.getString(R.string.UgiWaitingStoppingInventory));
            }
            inventory.stopInventory(new UgiInventory.StopInventoryCompletion() {
                @Override
                public void exec() {
                    hideWaiting();
                    if (completion != null) {
                        completion.exec();
                    }
                }
            });
        }
        else {
            if (completion != null) {
                completion.exec();
            }
        }
    }

    /**
     * Stop the active inventory and wait for the alert to be dismissed.
     * If the alert is dismissed before the inventory has stopped, a waiting alert is shown until it stops.
     * @param context Context for the waiting dialog.
     * @param alert The alert object.
     * @param completion The completion to call once the active inventory stops and the alert is dismissed.
     */
    public static void stopInventoryWithShownAlert(final Context context, Object alert, final Runnable completion) {
        // Each flag is a one-element array so the two listeners can set it. Whichever of the two
        // events comes second runs completion. If the dialog closes first, a waiting alert covers
        // the time until the inventory stops.
        final boolean inventoryStopped[] = new boolean[1];
        final boolean dialogDismissed[] = new boolean[1];

        UgiInventory inventory = Ugi.getSingleton().getActiveInventory();
        if (inventory != null) {
            // Start stopping the inventory.
            inventory.stopInventory(new UgiInventory.StopInventoryCompletion() {
                @Override
                public void exec() {
                    // Inventory stopped.  Record it.
                    inventoryStopped[0] = true;

                    // If the dialog was already dismissed, hide the waiting alert and call the completion.  Otherwise the OnDismissListener will call the completion.
                    if (dialogDismissed[0]) {
                        // hideWaiting dismisses whichever waiting alert is current, so it also
                        // closes one that a caller opened in the meantime.
                        hideWaiting();
                        if (completion != null) {
                            completion.run();
                        }
                    }
                }
            });
        }
        else {
            // Inventory is already stopped.
            inventoryStopped[0] = true;
        }

        // Set up so we know when the dialog is dismissed.
        Dialog dialog = (Dialog) alert;
        // This replaces any dismiss listener already on the dialog. alert must be a Dialog, or the
        // cast throws.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The dialog is closed.  Record it.
                dialogDismissed[0] = true;

                // If the inventory has already stopped, no need to show waiting dialog.  Otherwise show one, which is hidden when the inventory stops.
                if (inventoryStopped[0]) {
                    if (completion != null) {
                        completion.run();
                    }
                } else {
                    // hideWaiting in the stop completion above closes this, and completion then
                    // runs there.
                    UgiUiUtil.showWaiting(context, Ugi.getString(R.string.UgiWaitingStoppingInventory));
                }
            }
        });
    }

    // --------------------------------------------------------------------------------------------------------------------------
    // Alerts when disconnected

    private static int disconnectedCount = 0;
    @SuppressLint("StaticFieldLeak")
    private static Context disconnectedContext = null;
    /**
     * These fields hold the disconnected alert's state between connection callbacks.
     * disconnectedState is the last state the listener recorded, not necessarily the current one.
     */
    private static Ugi.ConnectionStateListener disconnectedListener = null;
    private static Object disconnectedAlert = null;
    private static Runnable disconnectedCancelCompletion = null;
    private static Ugi.ConnectionStates disconnectedState = Ugi.ConnectionStates.NOT_CONNECTED;
    private static Date disconnectedStartedConnecting = null;
    /**
     * This delay in milliseconds is shared by the timer above and the elapsed-time check that
     * picks the error text.
     */
    private final static int DISCONNECTED_DELAY_AFTER_CONNECT_FOR_PROBLEM = 3000;

    /**
     * Start showing an alert when the reader disconnects.  Updates the alert as the connection status changes.  Starting/stopping is reference counted.
     * The cancelCompletion is the handler if the user cancels the alert.  Each call replaces the context and cancelCompletion used by the alert.
     * @param context The Context for the alert.
     * @param cancelCompletion Optional code to call if the user cancels the alert.
     */
    public static void startDisconnectedAlert(Context context, Runnable cancelCompletion) {

        // These are replaced on every call, even when the alert is already active. The most recent
        // caller's context is used for any later show and for opening the help page.
        disconnectedContext = context;
        disconnectedCancelCompletion = cancelCompletion;

        // The count is only incremented here, so starts and stops must be paired. Only the first
        // start clears the timestamp, shows the alert and registers the listener. Later calls only
        // replace the context and cancel completion used by the alert already showing.
        if (++disconnectedCount == 1) {
            // This clears a timestamp left from an earlier session, so the first update cannot
            // show the error text straight away.
            disconnectedStartedConnecting = null;
            updateDisconnectedAlert(false);
            disconnectedListener = new Ugi.ConnectionStateListener() {
                @Override
                public void connectionStateChanged(Ugi.ConnectionStates connectionState) {

                    // If we were not connected and are now connecting, start a timer to potentially update our UI.
                    if (disconnectedState == Ugi.ConnectionStates.NOT_CONNECTED && Ugi.getSingleton().getConnectionState() == Ugi.ConnectionStates.CONNECTING) {
                        // Only a NOT_CONNECTED to CONNECTING transition starts the timer. Any
                        // other transition clears the timestamp, so the error text can only follow
                        // an unbroken connecting period.
                        disconnectedStartedConnecting = new Date();
                        final Date thisStartedConnecting = disconnectedStartedConnecting;
                        // The extra 10 ms puts the check after the 3000 ms threshold. When this
                        // fires, getDisconnectedAlertTitleAndMessage sees at least 3000 ms elapsed
                        // and switches to the error text. For example, connecting starts at t, the
                        // timer fires at t+3010, and 3010 >= 3000.
                        Util.runOnMainThreadDelayed(DISCONNECTED_DELAY_AFTER_CONNECT_FOR_PROBLEM + 10L,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each connecting attempt stores a new Date, and this
                                        // compares references. Only the timer from the latest
                                        // attempt may update the alert, and only while the alert
                                        // is still started. An earlier attempt's timer, or one
                                        // firing after a later state change cleared the timestamp,
                                        // does nothing.
                                        if (disconnectedCount > 0 && thisStartedConnecting == disconnectedStartedConnecting) {
                                            updateDisconnectedAlert(false);
                                        }
                                    }
                                });
                    }
                    else {
                        disconnectedStartedConnecting = null;
                    }

                    // The alert is updated before disconnectedState is overwritten.
                    // getDisconnectedAlertTitleAndMessage still sees the previous state here. For
                    // example, a change away from CONNECTED still gets the disconnected text.
                    updateDisconnectedAlert(false);
                    disconnectedState = Ugi.getSingleton().getConnectionState();
                }
            };
            Ugi.getSingleton().addConnectionStateListener(disconnectedListener);
        }
    }

    /**
     * Stop showing an alert when the reader disconnects.
     */
    public static void stopDisconnectedAlert() {
        // When no listener is registered the decrement is skipped by short-circuit evaluation.
        // Extra stops therefore never push the count below zero.
        if (disconnectedListener != null && --disconnectedCount == 0) {
            Ugi.getSingleton().removeConnectionStateListener(disconnectedListener);
            disconnectedListener = null;
            // The last stop forces the alert closed, whatever the connection state.
            // disconnectedContext is kept, but the cancel completion is cleared.
            UgiUiUtil.updateDisconnectedAlert(true);
            disconnectedCancelCompletion = null;
        }
    }

    /**
     * Returns true if the reader disconnected alert is active.
     * @return Returns true if the reader disconnected alert is active.
     */
    public static boolean isDisconnectedAlertActive() {
        // This reflects the start/stop reference count, not whether the dialog is currently on
        // screen. The alert is hidden while connected even though it is active.
        return disconnectedCount > 0;
    }

    /**
     * Show, hide or update the alert depending on whether we are connected or not.
     * @param forceClose If true, force the disconnected alert to be closed.
     */
    private static void updateDisconnectedAlert(boolean forceClose) {
        // The alert is hidden while connected or while Jni.AutoConfigIsRunning() returns true.
        // Otherwise it is shown if absent, or re-titled in place if present, so the same dialog is
        // reused across state changes.
        if (forceClose || Ugi.getSingleton().isConnected() || Jni.AutoConfigIsRunning()) {
            if (disconnectedAlert != null) {
                hideDisconnectedAlertLow();
            }
        } else {
            if (disconnectedAlert == null) {
                showDisconnectedAlertLow();
            } else {
                String[] titleAndMessage = getDisconnectedAlertTitleAndMessage();
                updateAlertTitle(disconnectedAlert, titleAndMessage[0]);
                updateAlert(disconnectedAlert, titleAndMessage[1]);
            }
        }
    }

    /**
     * Show the alert.  The OK button opens the help page and the cancel button stops the disconnected alert.
     */
    private static void showDisconnectedAlertLow() {
        String[] titleAndMessage = getDisconnectedAlertTitleAndMessage();
        // disconnectedAlert is still null while this runs. The showAndroidAlert call inside
        // therefore takes the plain path and does not try to move itself on top. The "" cancel
        // title resolves to the localized Cancel.
        disconnectedAlert = UgiUiUtil.showOkCancel(disconnectedContext, titleAndMessage[0], titleAndMessage[1], Ugi.getString(R.string.UgiDisconnectedAlertHelpButton), "", new Runnable() {
            @Override
            public void run() {
                hideDisconnectedAlertLow();

                // Open the help page.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/help-android"));
                disconnectedContext.startActivity(browserIntent);

                // Opening the help page closed the alert. It is rebuilt only if some caller still
                // has the disconnected alert started.
                if (disconnectedCount > 0) {
                    updateDisconnectedAlert(false);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (disconnectedCancelCompletion != null) {
                    disconnectedCancelCompletion.run();
                }
                // Cancel drops one start reference. The completion runs first, so it still sees
                // the alert as active.
                stopDisconnectedAlert();
            }
        });
    }

    /**
     * Hide the alert.
     */
    private static void hideDisconnectedAlertLow() {
        // Callers must check disconnectedAlert for null first, since hideUI casts and dismisses it
        // directly.
        UgiUiUtil.hideUI(disconnectedAlert);
        disconnectedAlert = null;
    }

    /**
     * Get the title and message of the alert.
     * @return An array containing the title and message.
     */
    private static String[] getDisconnectedAlertTitleAndMessage() {
        // The disconnected text is chosen when there is no connection at all, or when the last
        // recorded state was CONNECTED, which means the reader has just dropped. Every other case
        // is some stage of connecting.
        if (Ugi.getSingleton().getConnectionState() == Ugi.ConnectionStates.NOT_CONNECTED || disconnectedState == Ugi.ConnectionStates.CONNECTED) {
            return new String[] {
                    Ugi.getString(R.string.UgiDisconnectedAlertStateDisconnectedTitle),
                    Ugi.getString(R.string.UgiDisconnectedAlertStateDisconnectedBody) + "\n ",// Use + "\n" and + " " to force two lines always - this keeps the dialog size consistent/
            };
        }
        else {
            // After at least DISCONNECTED_DELAY_AFTER_CONNECT_FOR_PROBLEM ms of connecting, the
            // alert shows the error text instead of the connecting text.
            if (disconnectedStartedConnecting != null && new Date().getTime() - disconnectedStartedConnecting.getTime() >= DISCONNECTED_DELAY_AFTER_CONNECT_FOR_PROBLEM) {
                return new String[] {
                        Ugi.getString(R.string.UgiDisconnectedAlertStateErrorTitle),
                        Ugi.getString(R.string.UgiDisconnectedAlertStateErrorBody),
                };
            }
            else {
                return new String[] {
                        Ugi.getString(R.string.UgiDisconnectedAlertStateConnectingTitle) + "...",
                        " \n "// Use " \n " to force the alert to be same height across updates.
                };
            }
        }
    }

    /**
     * Used when showing a dialog to move the disconnected alert on top.  If we popup any alert while the
     * disconnected alert is shown, we need to move the disconnected alert on top otherwise the user can get
     * stuck in cases where the disconnect occurs while the alert is showing.
     * @param callback Callback that will be called to show the alert once the disconnected alert is on top (if necessary).
     */
    private static void moveDisconnectedOnTopIfNeeded(final Runnable callback) {
        // While the disconnected alert is up, any other dialog would open above it. Hiding it,
        // showing the new dialog, then rebuilding it places it on top again.
        if (disconnectedAlert != null) {
            // Always hide and show the alert so it stays on top at all time when it needs to be shown.
            hideDisconnectedAlertLow();
            // hideDisconnectedAlertLow has already set disconnectedAlert to null. The dialog shown
            // here therefore does not count as the disconnected alert.
            callback.run();
            // This only re-shows the alert if it is still needed. If the reader connected in the
            // meantime, it stays hidden.
            updateDisconnectedAlert(false);
        }
        else {
            callback.run();
        }
    }

    // --------------------------------------------------------------------------------------------------------------------------
    //region  Common alerts for inventories

    /**
     * Shows an alert for an inventory error if result is an error.  Returns the alert or null if none was shown.
     * @param context The Context for the dialog.
     * @param result From the inventory status callback.
     * @return The alert if one was shown.
     */
    public static Object showInventoryError(final Context context, int result) {
        return showInventoryError(context, result, null);
    }

    /**
     * Shows an alert for an inventory error if result is an error.  Optionally you can call
     * the specified completion after the user taps OK.  Returns the alert or null if none was shown.
     * @param context The Context for the dialog.
     * @param result From the inventory status callback.
     * @param completion Optional completion to call after the user taps OK (or immediately if no alert is shown).
     * @return The alert if one was shown.
     */
    public static Object showInventoryError(final Context context, int result, final Runnable completion) {
        // When result needs no message, completion runs immediately and null is returned instead
        // of an alert.
        String message = getInventoryErrorMessage(result);
        if (message != null) {
            return showOk(context, Ugi.getString(R.string.UgiInventoryErrorTitle), message, "", completion);
        }
        else {
            if (completion != null) {
                completion.run();
            }
            return null;
        }
    }

    /**
     * This behaves like the overload above, with onKeyListener passed through to the alert.
     */
    public static Object showInventoryError(final Context context, int result, final Runnable completion, DialogInterface.OnKeyListener onKeyListener) {
        String message = getInventoryErrorMessage(result);
        if (message != null) {
            return showOk(context, Ugi.getString(R.string.UgiInventoryErrorTitle), message, "", completion, onKeyListener);
        }
        else {
            if (completion != null) {
                completion.run();
            }
            return null;
        }
    }

    /**
     * Get an error message for an result.
     * @param result Result to get an error message for.
     * @return An error message suitable for display or null if no error should be displayed.
     */
    @SuppressWarnings("WeakerAccess")
    public static String getTagAccessErrorMessage(UgiInventory.TagAccessReturnValues result) {
        // A null result throws NullPointerException from the switch. A value not listed here is
        // formatted into the unknown-error string through its toString.
        switch (result)
        {
            case OK:
                return null;
            case WRONG_PASSWORD:
                return Ugi.getString(R.string.UgiTagAccessErrorWrongPassword);
            case PASSWORD_REQUIRED:
                return Ugi.getString(R.string.UgiTagAccessErrorPasswordRequired);
            case MEMORY_OVERRUN:
                return Ugi.getString(R.string.UgiTagAccessErrorMemoryOverrun);
            case TAG_NOT_FOUND:
                return Ugi.getString(R.string.UgiTagAccessErrorTagNotFound);
            case GENERAL_ERROR:
                return Ugi.getString(R.string.UgiTagAccessErrorGeneral);
            case INVENTORY_STOPPED:
                return Ugi.getString(R.string.UgiTagAccessErrorInventoryStopped);
            case REQUIRES_AUTHENTICATION:
                return Ugi.getString(R.string.UgiTagAccessErrorRequiresAuthentication);
            default:
                return String.format(Ugi.getString(R.string.UgiTagAccessErrorUnknown), result);
        }
    }

    /**
     * Get an error message for an inventory result.
     * @param result Result from the inventory status callback to get an error message for.
     * @return An error message suitable for display or null if no error should be displayed.
     */
    @SuppressWarnings("WeakerAccess")
    public static String getInventoryErrorMessage(int result) {
        // 0 and 99 give no message. A code not listed here is formatted into the unknown-error
        // string. Every listed message passes through getStringWithDeviceName.
        switch (result) {
            case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_OK:
            case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_LOST_CONNECTION:
                return null;
            case 4:
                return getStringWithDeviceName(Ugi.getString(R.string.UgiInventoryErrorHfNotSupported));
            case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_BATTERY_TOO_LOW:
                return getStringWithDeviceName(Ugi.getString(R.string.UgiInventoryErrorBatteryLow));
            case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_TEMPERATURE_TOO_HIGH:
                return getStringWithDeviceName(Ugi.getString(R.string.UgiInventoryErrorTooHot));
            case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_NOT_PROVISIONED:
                return getStringWithDeviceName("PD20 is not provisioned");
            case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_REGION_NOT_SET:
                return getStringWithDeviceName(Ugi.getString(R.string.UgiInventoryErrorRegionNotSet));
            case UgiInventoryDelegate.InventoryDidStopListener.UGI_INVENTORY_COMPLETED_ERROR_SENDING:
                return getStringWithDeviceName(Ugi.getString(R.string.UgiInventoryErrorErrorCommunicating));
            default:
                return String.format(Ugi.getString(R.string.UgiInventoryErrorUnknown), result);
        }
    }

    /**
     * Get an error message for a barcode scan error.
     * @return An error message suitable for display.
     */
    public static String getBarcodeScanErrorMessage() {
        // The message depends on the connection state when it is called.
        if (!Ugi.getSingleton().isConnected()) {
            return Ugi.getString(R.string.UgiBarcodeScanNotConnected);
        } else {
            return Ugi.getString(R.string.UgiBarcodeScanBarcodeNotSupported);
        }
    }

    /**
     * Shows an alert for a barcode scan error.  Optionally you can call
     * the specified completion after the user taps OK.
     * @param context The context for the dialog.
     * @param completion Optional completion to call after the user taps OK.
     * @return The alert.
     */
    public static Object showBarcodeError(Context context, Runnable completion) {
        // "" resolves to the localized OK.
        return showOk(context, Ugi.getString(R.string.UgiBarcodeScanTitle), getBarcodeScanErrorMessage(), "", completion);
    }

    /**
     * Shows an alert for a barcode scan error and specify a custom key listener.
     * Optionally you can call the specified completion after the user taps OK.
     * @param context The context for the dialog.
     * @param completion Optional completion to call after the user taps OK.
     * @param onKeyListener A custom key listener that handles back key events.
     * @return The alert.
     */
    public static Object showBarcodeError(Context context, Runnable completion, DialogInterface.OnKeyListener onKeyListener) {
        return showOk(context, Ugi.getString(R.string.UgiBarcodeScanTitle), getBarcodeScanErrorMessage(), "", completion, onKeyListener);
    }

    //endregion

    /**
     * Show an alert with the reader type and firmware information, and the app name and version if title is null.
     * The alert updates periodically with the reader's connection state until the OK button is tapped.
     * @param title The title for the alert to show.  If null, the application name with version will be shown.
     * @param showExtraInfo If true, prints additional information for testers.
     * @return The alert object.
     */
    public static Object showVersionAlert(final Context context, String title, final boolean showExtraInfo) {

        // A null title becomes the app label followed by ": " and versionName. If the package
        // lookup throws, the exception is logged and the label alone is used.
        if (title == null) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

            try {
                String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                title = title + ": " + version;
            } catch (Exception ex) {
                Ugi.log("showVersionAlert", ex);
            }
        }

        // The report id only exists after the dialog has been created. The OK runnable reads it
        // from this one-element array when tapped, to stop the periodic reports.
        final Object[] id = new Object[1];

        // The message starts with the left-justify marker, and the blank lines give the alert room
        // before the first report replaces the text.
        final Object dialog = showOk(context, title, "@left@\n\n\n", "", new Runnable() {
            @Override
            public void run() {
                Ugi.getSingleton().endReportConnectionStateAndBatteryInfoPeriodically(id[0]);
            }
        });

        // Every periodic callback rebuilds the whole message from scratch and replaces the alert
        // text, so nothing accumulates between updates.
        id[0] = Ugi.getSingleton().reportConnectionStateAndBatteryInfoPeriodically(new Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback() {
            @Override
            public void exec(final Ugi.ConnectionStates connectionState,
                             Ugi.OngoingOperations ongoingOperation,
                             boolean batteryInformationIsValid,
                             boolean externalPowerIsConnected,
                             boolean isCharging,
                             boolean canScan,
                             boolean canGetBatteryWhileScanning,
                             boolean temperatureAtOrAboveThreshold,
                             boolean temperatureWithin5DegreesOfThreshold,
                             boolean temperatureWithin10DegreesOfThreshold,
                             boolean temperatureWithin20DegreesOfThreshold,
                             int averagedBatteryPercentage,
                             String statusDescription) {
                String message;
                if (Ugi.isPD67()) {
                    message = String.format(Ugi.getString(R.string.UgiAndroidVersionAlertPD67Model), Ugi.getSingleton().getReaderHardwareModel());
                } else {
                    message = String.format(Ugi.getString(R.string.UgiAndroidVersionAlertAndroidModel), Build.MODEL);
                }

                if (showExtraInfo) {
                    // The date pattern uses Locale.US so the month abbreviation does not depend on
                    // the device language.
                    SimpleDateFormat formatter = new SimpleDateFormat("MMM d yyyy", Locale.US);
                    message += "\n" + String.format(Ugi.getString(R.string.UgiVersionAlertExtraInfoSDK),
                            Ugi.getSingleton().getSdkVersionMajor(),
                            Ugi.getSingleton().getSdkVersionMinor(),
                            Ugi.getSingleton().getSdkVersionBuild(),
                            formatter.format(Ugi.getSingleton().getSdkVersionDateTime()),
                            Ugi.getSingleton().getSupportedProtocolVersion());
                }

                if (connectionState == Ugi.ConnectionStates.CONNECTED) {

                    // The barcode part begins with a comma so it can be appended directly after
                    // the HF version numbers.
                    String barcodeVersionString = "";
                    if (Ugi.getSingleton().getHasBarcodeReader()) {
                        barcodeVersionString = String.format(Locale.ENGLISH, ",%d.%d.%d",
                                Ugi.getSingleton().getBarcodeVersionMajor(),
                                Ugi.getSingleton().getBarcodeVersionMinor(),
                                Ugi.getSingleton().getBarcodeVersionBuild());
                    }

                    if (Ugi.isPD67()) {
                        message += "\n" + String.format(Ugi.getString(R.string.UgiVersionPD67AlertBody),
                                Ugi.getSingleton().getReaderSerialNumber(),
                                Build.ID,
                                Ugi.getSingleton().getFirmwareVersionMajor(),
                                Ugi.getSingleton().getFirmwareVersionMinor(),
                                Ugi.getSingleton().getFirmwareVersionBuild(),
                                Ugi.getSingleton().getHfVersionMajor(),
                                Ugi.getSingleton().getHfVersionMinor(),
                                Ugi.getSingleton().getHfVersionBuild(),
                                barcodeVersionString);
                    } else {
                        message += "\n" + String.format(Ugi.getString(R.string.UgiVersionAlertBody),
                                Ugi.getSingleton().getReaderHardwareModel(),
                                Ugi.getSingleton().getReaderSerialNumber(),
                                Ugi.getSingleton().getFirmwareVersionMajor(),
                                Ugi.getSingleton().getFirmwareVersionMinor(),
                                Ugi.getSingleton().getFirmwareVersionBuild());

                        // In this branch the barcode version only appears inside the HF
                        // parentheses, so without an HF reader it is not shown.
                        if (Ugi.getSingleton().getHasHfReader()) {
                            message += " (" +
                                    Ugi.getSingleton().getHfVersionMajor() + "." +
                                    Ugi.getSingleton().getHfVersionMinor() + "." +
                                    Ugi.getSingleton().getHfVersionBuild() +
                                    barcodeVersionString +
                                    ")";
                        }
                    }

                    if (showExtraInfo) {
                        message += "\n" + String.format(Ugi.getString(R.string.UgiVersionAlertExtraInfoGrokkerProtocol), Ugi.getSingleton().getReaderProtocolVersion());
                    }
                }

                // statusDescription is appended only when Ugi.isPD67() is false.
                if (!Ugi.isPD67()) {
                    message += "\n" + statusDescription;
                }
                updateAlert(dialog, message);
            }
        });
        return dialog;
    }

    /**
     * If isPD67 replace all instances of PD20 with PD67.
     * This function can be used to modify other strings.
     * @param s The string to modify
     * @return The modified string.
     */
    @SuppressWarnings("WeakerAccess")
    public static String getStringWithDeviceName(String s) {
        // A null string returns null. The pattern has no regex metacharacters, so replaceAll acts
        // as a literal replace of every occurrence, and only when Ugi.isPD67() is true.
        if (s == null) return null;
        if (Ugi.isPD67()) return s.replaceAll("PD20", "PD67");
        return s;
    }


}
