package com.nordalio.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides a convenient parent class for creating Android activities within the Ugi system.
 */

public abstract class UgiUiActivity extends Activity {
    /**
     * Returning false passes false to Ugi.activityOnCreate as its rotation-handling flag. The
     * default is true.
     */
    public boolean ugiShouldHandleRotation() {
        return true;
    }

    /**
     * Returning false passes false to Ugi.activityOnCreate as its tablet-rotation flag. The
     * default is true.
     */
    public boolean ugiAllowRotationOnTablet() {
        return true;
    }

    /**
     * True only between onResume and onPause.
     */
    public boolean isActive() {
        return resumed;
    }

    /**
     * Handles various Ugi tasks that must be done when an activity is created.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being
     *                           shut down then this Bundle contains the data it most recently
     *                           supplied in onSaveInstanceState. Otherwise it is null.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before requestWindowFeature, so the Ugi singleton knows about this activity before
        // the window is configured.
        Ugi.getSingleton().activityOnCreate(this, ugiShouldHandleRotation(), ugiAllowRotationOnTablet());
        // Android only accepts window features before content is set. Subclasses must call
        // super.onCreate before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Handles various Ugi tasks that must be done when an activity is destroyed.
     */
    public void onDestroy() {
        // Ugi is told before the framework tears the activity down.
        Ugi.getSingleton().activityOnDestroy(this);
        super.onDestroy();
        // The completion from finish(Runnable) runs only after the activity is fully destroyed.
        // finishToRootOrSpecificActivity relies on this to read the next current activity.
        if (finishCompletion != null) {
            finishCompletion.run();
        }
    }

    /**
     * Handles various Ugi tasks that must be done when an activity resumes.
     */
    public void onResume() {
        // Must be set before updateDisconnectedDialog below, which only shows the alert while
        // resumed.
        resumed = true;

        Ugi.getSingleton().activityOnResume(this);
        super.onResume();

        // Listeners are added on every resume and removed in onPause. Subclass callbacks therefore
        // fire only while the activity is in the foreground.
        connectionStateListener = Ugi.getSingleton().addConnectionStateListener(new Ugi.ConnectionStateListener() {
            public void connectionStateChanged(Ugi.ConnectionStates connectionState) {
                UgiUiActivity.this.connectionStateChanged();
            }
        });

        inventoryStateListener = Ugi.getSingleton().addInventoryStateListener(new Runnable() {
            public void run() {
                // The dialog rule depends on whether an inventory is running, so it is re-checked
                // on every inventory change.
                updateDisconnectedDialog();
                inventoryStateChanged();
            }
        });

        updateThemeColorsInChildren();
        // Shows the alert again if the condition still holds after returning to the foreground.
        updateDisconnectedDialog();
    }

    /**
     * Handles various Ugi tasks that must be done when an activity pauses.
     */
    public void onPause() {
        // Cleared first so that updateDisconnectedDialog below stops any alert this activity
        // started.
        resumed = false;

        Ugi.getSingleton().activityOnPause(this);
        updateDisconnectedDialog();

        Ugi.getSingleton().removeConnectionStateListener(connectionStateListener);
        connectionStateListener = null;

        Ugi.getSingleton().removeInventoryStateListener(inventoryStateListener);
        inventoryStateListener = null;

        super.onPause();
    }

    public String getStringWithDeviceName(int id) {
        return UgiUiUtil.getStringWithDeviceName(getString(id));
    }

    private boolean resumed;

    /**
     * Called when the activity should terminate (when its work is done).<P>
     * This override allows the optional specification of a completion routine to be performed when
     * the activity is destroyed.
     */
    public void finish(Runnable completion) {
        // Stored for onDestroy, not run now. A later finish(Runnable) call replaces an earlier
        // completion.
        finishCompletion = completion;
        super.finish();
    }

    /**
     * Finishes activities in the activity stack until the current activity is the root, is not a
     * UgiUiActivity, or is an instance of the given class, then runs the completion.
     *
     * @param activityClass Destination activity in stack must be of this class -- or subclass. If
     *                      null, goes all the way back to the root activity.
     * @param completion    Runnable that is run once the finishing stops.
     */
    public static void finishToRootOrSpecificActivity(Class activityClass, Runnable completion) {
        Activity activity = Ugi.getSingleton().getCurrentActivity();
        // completion must not be null; it is run directly when the walk stops. With a null
        // activityClass the walk stops only at the task root, a non-Ugi activity, or no activity.
        if (activity == null || activity.isTaskRoot() || !(activity instanceof UgiUiActivity) || (activityClass != null && activityClass.isInstance(activity))) {
            completion.run();
        } else {
            ((UgiUiActivity) activity).finish(new Runnable() {
                public void run() {
                    finishToRootOrSpecificActivity(activityClass, completion);
                }
            });
        }
    }

    /**
     * Override to handle changes in inventory state while the activity is active.
     */
    public void inventoryStateChanged() {
    }

    /**
     * Override to handle changes in connection state while the activity is active.
     */
    public void connectionStateChanged() {
    }

    public UgiTitleView getTitleView() {
        return findViewById(R.id.ugi_title_view);
    }

    public UgiFooterView getFooterView() {
        return findViewById(R.id.ugi_footer_view);
    }

    /**
     * Called when the hardware back button is pressed.<P>
     * Override to perform custom behavior when the Back button is pressed. The default behavior is
     * the same as {@link #goBack}
     */
    public void backButtonPressed() {
        goBack();
    }

    /**
     * Overriding, see {@link #backButtonPressed}
     */
    public void onBackPressed() {
        backButtonPressed();
    }

    /**
     * Destroys the current activity and returns back to the previous activity in the activity
     * stack.
     */
    public void goBack() {
        goBackWithData(null);
    }

    /**
     * One counter supplies both the result keys and the request codes, so each key is distinct
     * within the process. For example, data plus a completion uses 10000 for the data key and
     * 10001 for the request code.
     */
    private static int uniqueIdCounter = 10000;
    /**
     * Holds returned objects in memory. Only a numeric key travels in the result Intent. Entries
     * are removed when onActivityResult reads them.
     */
    private static final Map<String, Object> goBackWithDataMap = new HashMap<>();

    /**
     * Called before disposing of the current activity to specify the data that will be returned to
     * the calling activity's completion routine. It is important that, if this method is called,
     * and you wish to use the supplied data, it be called <em>before</em> finishing the activity.
     * <p>
     * This method should be unnecessary to call in most cases, which is why instead goBackWithData
     * is usually used.
     *
     * @param data Any data that you wish to return to the calling activity's completion routine.
     *             Can be any object. A reference to this object will be returned. Can be null.
     */
    public void setReturnData(Object data) {
        // The key becomes the Intent action. Null data gets a key but no map entry, so the caller
        // receives null.
        String key = uniqueIdCounter++ + "";
        if (data != null) {
            goBackWithDataMap.put(key, data);
        }
        setResult(Activity.RESULT_OK, new Intent(key));
        // Lets goBack keep this result instead of replacing it with a null one.
        resultSet = true;
    }

    /**
     * Destroys the current activity and returns back to the previous activity in the activity
     * stack, returning the supplied data back to the calling activity's instance of
     * {@link com.nordalio.api.UgiUiActivity.StartActivityWithTransitionCompletion} exec() method.
     *
     * @param data Any object you wish to return in the goBackWithData call to the caller of
     *             startActivityWithTransition. Can be null.
     */
    public void goBackWithData(Object data) {
        // A result set earlier survives goBack(). A non-null argument always replaces it.
        if (!resultSet || data != null) {
            setReturnData(data);
        }
        finish();
        // Must follow finish() to take effect. The slide mirrors the one used by
        // startActivityWithTransition.
        overridePendingTransition(R.anim.ugi_slide_enter_left, R.anim.ugi_slide_exit_right);
    }

    /**
     * Configures the title view's back button to call {@link UgiUiActivity#backButtonPressed},
     * unless this activity is the task root.
     */
    public void configureTitleViewNavigation() {
        configureTitleViewNavigation(getTitleView());
    }

    /**
     * Configures the given title view's back button to call
     * {@link UgiUiActivity#backButtonPressed}, unless this activity is the task root.
     */
    public void configureTitleViewNavigation(UgiTitleView titleView) {
        if (titleView != null) {
            // A task-root activity gets no back-button action, since there is nothing to return
            // to.
            titleView.setBackButtonCompletion(isTaskRoot() ? null : new Runnable() {
                public void run() {
                    backButtonPressed();
                }
            });
        } else {
            // Thrown when the layout has no view with id ugi_title_view.
            throw new NullPointerException("No instance of " + UgiTitleView.class.getName());
        }
    }

    /**
     * Starts an activity specified by the supplied class within the Ugi system. The activity will
     * appear to slide in from the right side of the screen. Uses
     * {@link UgiUiActivity#startActivityWithTransition(Class, Object, com.nordalio.api.UgiUiActivity.StartActivityWithTransitionCompletion)}
     * with null for the data and completion parameters.
     *
     * @param activityClass Class of the activity to start. Must implement UgiUiActivity.
     */

    public void startActivityWithTransition(Class activityClass) {
        startActivityWithTransition(activityClass, null, null);
    }

    public interface StartActivityWithTransitionCompletion {
        void exec(Object data);
    }

    private static final Map<String, StartActivityWithTransitionCompletion> activityCompletionMap = new HashMap<>();
    private static final Map<String, Object> startActivityObjectMap = new HashMap<>();

    /**
     * Starts an activity specified by the supplied class within the Ugi system. The activity will
     * appear to slide in from the right side of the screen.
     *
     * @param activityClass Class of the activity to start. Must implement UgiUiActivity.
     * @param data          An arbitrary object to pass into the started activity which can be
     *                      obtained using the getDataPassedIn() method.
     * @param completion    Optional completion routine associated with a call to finish the started
     *                      activity. Can be null. Performs the transition using
     *                      R.anim.ugi_slide_enter_right for the entering activity and
     *                      R.anim.ugi_slide_exit_left for the leaving activity.
     */
    public void startActivityWithTransition(Class activityClass, Object data, StartActivityWithTransitionCompletion completion) {
        startActivityWithoutTransition(activityClass, data, completion);
        // Must follow startActivity to override that launch's animation.
        overridePendingTransition(R.anim.ugi_slide_enter_right, R.anim.ugi_slide_exit_left);
    }

    /**
     * Starts an activity specified by the supplied class within the Ugi system (without a
     * transition animation).
     *
     * @param activityClass Class of the activity to start. Must implement UgiUiActivity.
     * @param data          An arbitrary object to pass into the started activity which can be
     *                      obtained using the getDataPassedIn() method.
     * @param completion    Optional completion routine associated with a call to finish the started
     *                      activity. Can be null.
     */
    public void startActivityWithoutTransition(Class activityClass, Object data, StartActivityWithTransitionCompletion completion) {
        Intent intent;
        if (data != null) {
            String key = uniqueIdCounter++ + "";
            startActivityObjectMap.put(key, data);
            Uri uri = Uri.parse("data://" + key);
            intent = new Intent(null, uri, this, activityClass);
        } else {
            intent = new Intent(this, activityClass);
        }
        if (completion != null) {
            // The request code is also the completion's key, so the completion can be found in
            // onActivityResult.
            int requestCode = uniqueIdCounter++;
            activityCompletionMap.put(requestCode + "", completion);
            startActivityForResult(intent, requestCode);
        } else {
            // Without a completion there is no result callback, so any data the child returns
            // stays in goBackWithDataMap.
            startActivity(intent);
        }
    }

    /**
     * Passes the data returned by an activity started with a completion routine (via a
     * goBackWithData or setReturnData call) to that completion routine. Other results go to the
     * default handling.
     *
     * @param requestCode Identifies the completion routine registered when the activity was started.
     * @param resultCode  Only passed on to the default handling.
     * @param data        The intent set by setReturnData or goBackWithData in the called activity.
     */

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // remove makes each completion run at most once.
        StartActivityWithTransitionCompletion completion = activityCompletionMap.remove(requestCode + "");
        if (completion != null) {
            Object result = null;
            if (data != null) {
                // The action holds the key written by setReturnData. If the child finished without
                // setting a result, data is null and the completion receives null.
                result = goBackWithDataMap.remove(data.getAction());
            }
            // Runs whatever resultCode is, including cancelled results.
            completion.exec(result);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private Object dataPassedIn;

    /**
     * Gets an arbitrary data object passed into this activity using the call
     * startActivityWithTransition.
     *
     * @return Any object passed into the activity. Can be null.
     */
    public Object getDataPassedIn() {
        // The map entry is removed on first read, so the value is cached here. Later calls must
        // not depend on the map.
        if (dataPassedIn == null) {
            Intent intent = getIntent();
            if (intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String scheme = uri.getScheme();
                    if (scheme != null && scheme.equals("data")) {
                        String key = uri.getHost();
                        dataPassedIn = startActivityObjectMap.remove(key);
                    }
                }
            }
        }
        return dataPassedIn;
    }

    private boolean displayDialogIfDisconnected;

    public boolean isDisplayDialogIfDisconnected() {
        return displayDialogIfDisconnected;
    }

    public void setDisplayDialogIfDisconnected(boolean displayDialog) {
        displayDialogIfDisconnected = displayDialog;
        updateDisconnectedDialog();
    }

    private boolean displayDialogIfDisconnectedEvenIfNotRunningInventory;

    public boolean isDisplayDialogIfDisconnectedEvenIfNotRunningInventory() {
        return displayDialogIfDisconnectedEvenIfNotRunningInventory;
    }

    public void setDisplayDialogIfDisconnectedEvenIfNotRunningInventory(boolean displayDialogIfDisconnectedEvenIfNotRunningInventory) {
        this.displayDialogIfDisconnectedEvenIfNotRunningInventory = displayDialogIfDisconnectedEvenIfNotRunningInventory;
        updateDisconnectedDialog();
    }

    private Ugi.ConnectionStateListener connectionStateListener;
    private Object inventoryStateListener;

    private void updateDisconnectedDialog() {
        UgiInventory inventory = Ugi.getSingleton().getActiveInventory();
        // Show the alert when resumed and enabled, and either always-show is set or an active
        // inventory is not paused.
        if (resumed && displayDialogIfDisconnected && (displayDialogIfDisconnectedEvenIfNotRunningInventory || (inventory != null && !inventory.isPaused()))) {
            // suppose to display the disconnect dialog

            if (!disconnectedStarted) {
                UgiUiUtil.startDisconnectedAlert(this, new Runnable() {
                    public void run() {
                        disconnectedDialogCancelled();
                    }
                });
                disconnectedStarted = true;
            }
        } else {
            // not suppose to display the disconnect dialog -- remove it if it's there
            if (disconnectedStarted) {
                UgiUiUtil.stopDisconnectedAlert();
                disconnectedStarted = false;
            }
        }
    }

    /**
     * Called when the user cancels the disconnected alert that was started by this activity.
     */
    public void disconnectedDialogCancelled() {
    }

    private boolean disconnectedStarted;

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Left and right D-pad releases are taken over only on a PD67. Other devices and keys get
        // the default handling.
        if (Ugi.isPD67()) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                onPD67LeftButton();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                onPD67RightButton();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    public void onPD67LeftButton() {
        Ugi.log("onPD67LeftButton");
    }

    public void onPD67RightButton() {
        Ugi.log("onPD67RightButton");
    }

    /**
     * Each theme color starts from the UgiUiUtil value current when the activity is built. Setters
     * re-apply colors to the whole window.
     */
    private int themeColor = UgiUiUtil.themeColor;

    public int getThemeColor() {
        return themeColor;
    }

    public void setThemeColor(int _themeColor) {
        themeColor = _themeColor;
        updateThemeColorsInChildren();
    }

    private void updateThemeColorsInChildren() {
        // Walks the whole window view tree, so setters can run before or after setContentView.
        UgiUiUtil.updateThemeColorsInChildren(getWindow().getDecorView());
    }

    private int textColorOnThemeColor = UgiUiUtil.textColorOnThemeColor;

    public int getTextColorOnThemeColor() {
        return textColorOnThemeColor;
    }

    public void setTextColorOnThemeColor(int _textColorOnThemeColor) {
        textColorOnThemeColor = _textColorOnThemeColor;
        updateThemeColorsInChildren();
    }

    private int buttonColor = UgiUiUtil.buttonColor;

    public int getButtonColor() {
        return buttonColor;
    }

    public void setButtonColor(int _buttonColor) {
        buttonColor = _buttonColor;
        updateThemeColorsInChildren();
    }

    private int buttonPressedColor = UgiUiUtil.buttonPressedColor;

    public int getButtonPressedColor() {
        return buttonPressedColor;
    }

    public void setButtonPressedColor(int _buttonPressedColor) {
        buttonPressedColor = _buttonPressedColor;
        updateThemeColorsInChildren();
    }

    private int textColorOnBackground = UgiUiUtil.textColorOnBackground;

    public int getTextColorOnBackground() {
        return textColorOnBackground;
    }

    public void setTextColorOnBackground(int _textColorOnBackground) {
        textColorOnBackground = _textColorOnBackground;

        updateThemeColorsInChildren();
    }

    private Runnable finishCompletion;
    private boolean resultSet;
}
