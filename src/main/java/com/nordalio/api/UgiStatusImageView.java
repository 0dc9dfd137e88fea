/*
 * Shows a reader-status icon that follows the connection, and on non-PD67 hardware the battery,
 * charging, temperature and activity too. Updates flow only while both the view and its window are
 * visible: onWindowVisibilityChanged and setVisibility both call updateReporting, which subscribes
 * to or unsubscribes from the Ugi singleton. PD67 hardware gets a connection-state listener; other
 * hardware gets a periodic connection-and-battery callback. The subscription object is kept in
 * reportingHandle, and its being non-null is the only record that reporting is on. The color
 * property picks white drawable variants and a tint, and an optional touch handler shows version
 * information.
 */
package com.nordalio.api;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Displays an image representing the current status of the UGI connection.
 */
public class UgiStatusImageView extends ImageView
{
    /*
     * Private fields
     */
    private Object reportingHandle;

    /*
     * Internal methods
     */
    public UgiStatusImageView(final Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Field initializers run right after super(), so color is still UgiUiUtil.NULL_COLOR here
        // and the non-white not-connected image is always chosen; a later setColor only affects
        // images set by the reporting callbacks.
        if (Ugi.isPD67()) setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_pd67_white_not_connected : R.drawable.ugi_pd67_not_connected);
        else setImageResource(R.drawable.ugi_battery_not_connected);

        // The listener is installed unconditionally, so every touch goes through it whether or not
        // displayVersionInfoOnTouch is set.
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The alert needs all three conditions: the flag is on, there is no active
                // inventory or it is paused, and the finger is lifted (ACTION_UP). This keeps a
                // down/up pair from opening it twice.
                if (displayVersionInfoOnTouch &&
                        (Ugi.getSingleton().getActiveInventory() == null ||
                        Ugi.getSingleton().getActiveInventory().isPaused()) &&
                        event.getAction() == MotionEvent.ACTION_UP)
                    UgiUiUtil.showVersionAlert(context, null, false);

                // Returning true consumes every touch event, including when no alert is shown, so
                // the view's own onTouchEvent never sees them.
                return true;
            }
        });
    }

    /*
     * Public properties
     */
    private int color = UgiUiUtil.NULL_COLOR;
    /**
     *
     * @return The default color used for the status icons.
     */
    public int getColor() { return color; }
    /**
     * Sets the color used for the status icons. Typically you would set this to Color.WHITE if you're
     * placing the view on top of a background with a theme-color, and set this to UgiUiUtil.NULL_COLOR (default)
     * if you're placing the view on top of a white or gray background.
     * @param value A color made up of Color.argb values or an OK hex code of the form #AARRGGBB.
     */
    public void setColor(int value) { color = value; }

    /**
     * Defaults to false; even then touches are consumed by the listener set in the constructor.
     */
    private boolean displayVersionInfoOnTouch = false;
    /**
     *
     * @return Indicates whether or not this view should display version information on a touch screen event.
     */
    public boolean getDisplayVersionInfoOnTouch() { return this.displayVersionInfoOnTouch; }
    /**
     * Sets a flag indicating whether or not this view should display version information on a touch screen event.
     * @param value true to enable version info display.
     */
    public void setDisplayVersionInfoOnTouch(boolean value) { this.displayVersionInfoOnTouch = value; }

    /**
     * Read only in onWindowVisibilityChanged, so changing it takes effect at the next window
     * visibility change, not immediately.
     */
    private boolean hideOnPD67 = false;
    /**
     *
     * @return Indicates whether or not this view will be hidden when the user is connected to a PD67.
     */
    public boolean getHideOnPD67() { return this.hideOnPD67; }
    /**
     * Sets a flag indicating whether or not this view will be hidden when the user is connected to a PD67.
     * @param value true to hide on PD67 connect, false otherwise.
     */
    public void setHideOnPD67(boolean value) { this.hideOnPD67 = value; }

    /*
     * Helper methods
     */
    private void updateReporting()
    {
        // Reporting is wanted only when the window and the view are both VISIBLE and the view is
        // not being rendered in a layout editor, where the Ugi singleton is not used.
        boolean shouldBeReporting = getWindowVisibility() == View.VISIBLE && getVisibility() == View.VISIBLE && !isInEditMode();
        // A non-null handle is the sole marker that a subscription exists; it must be cleared
        // whenever the subscription is ended.
        boolean isReporting = reportingHandle != null;

        // Acting only when the wanted and actual states differ makes repeated calls harmless: two
        // visible events in a row subscribe once, not twice.
        if (shouldBeReporting != isReporting)
        {
            if (shouldBeReporting)
            {
                // The subscription type is chosen here, and the teardown branch below checks
                // Ugi.isPD67() again to pick the matching removal call and cast the handle to
                // match.
                if (Ugi.isPD67())
                {
                    // On PD67 the listener object itself is the handle. Right after registering,
                    // it is invoked once with the current connection state so the icon is correct
                    // without waiting for a change.
                    reportingHandle = Ugi.getSingleton().addConnectionStateListener(new Ugi.ConnectionStateListener() {
                        @Override
                        public void connectionStateChanged(Ugi.ConnectionStates connectionState)
                        {
                            // Only CONNECTED shows the connected image; every other state shows
                            // not-connected. No color filter is applied on this path, and color
                            // only selects the white variant.
                            if (connectionState == Ugi.ConnectionStates.CONNECTED)
                                setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_pd67_white_connected : R.drawable.ugi_pd67_connected);
                            else
                                setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_pd67_white_not_connected : R.drawable.ugi_pd67_not_connected);
                        }
                    });

                    ((Ugi.ConnectionStateListener)reportingHandle).connectionStateChanged(Ugi.getSingleton().getConnectionState());
                }
                else
                {
                    // On other hardware the handle is whatever
                    // reportConnectionStateAndBatteryInfoPeriodically returns, kept opaque and
                    // passed back unchanged to endReportConnectionStateAndBatteryInfoPeriodically.
                    reportingHandle =
                            Ugi.getSingleton().reportConnectionStateAndBatteryInfoPeriodically(
                                    new Ugi.ReportConnectionStateAndBatteryInfoPeriodicallyCallback() {
                                        // Each report replaces the image. Connection state is
                                        // decided first, then ongoing activity, then power and
                                        // charge, and temperature only chooses between the hot,
                                        // warm and normal variant of the chosen icon.
                                        @Override
                                        public void exec(
                                                Ugi.ConnectionStates connectionState,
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
                                            // Reused by every animated branch. Each such drawable
                                            // resource must be an animation-list or the cast
                                            // fails, and start() is needed because an
                                            // AnimationDrawable does not run by itself.
                                            AnimationDrawable myAnimation;

                                            // NOT_CONNECTED and CONNECTING have fixed images;
                                            // every other state falls to default and is treated as
                                            // connected.
                                            switch (connectionState) {
                                                case NOT_CONNECTED:
                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_not_connected : R.drawable.ugi_battery_not_connected);
                                                    break;
                                                case CONNECTING:
                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_connecting : R.drawable.ugi_battery_connecting);
                                                    // getDrawable() returns the drawable just set by
                                                    // setImageResource, so the animation started is the
                                                    // connecting one.
                                                    myAnimation = (AnimationDrawable) getDrawable();
                                                    myAnimation.start();
                                                    break;
                                                // Decides whether to show an activity animation or
                                                // fall through to the battery-level icons via
                                                // setWithBatteryLevel.
                                                default:
                                                    boolean setWithBatteryLevel = false;
                                                    // During an inventory the battery icon is shown only
                                                    // if the reader can report battery while scanning;
                                                    // otherwise the scanning animation hides the level.
                                                    if (ongoingOperation == Ugi.OngoingOperations.INVENTORY) {
                                                        if (canGetBatteryWhileScanning) {
                                                            setWithBatteryLevel = true;
                                                        } else {
                                                            setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_scanning : R.drawable.ugi_battery_scanning);
                                                            myAnimation = (AnimationDrawable) getDrawable();
                                                            myAnimation.start();
                                                        }
                                                    } else if (ongoingOperation != Ugi.OngoingOperations.INACTIVE) {
                                                        // Any operation other than INVENTORY and INACTIVE
                                                        // shows the busy animation instead of the battery
                                                        // level.
                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_busy : R.drawable.ugi_battery_busy);
                                                        myAnimation = (AnimationDrawable) getDrawable();
                                                        myAnimation.start();
                                                    } else {
                                                        // With nothing running, the battery level is always
                                                        // shown.
                                                        setWithBatteryLevel = true;
                                                    }

                                                    if (setWithBatteryLevel) {
                                                        // Without valid battery data the animated connected
                                                        // image is shown instead of a level.
                                                        if (!batteryInformationIsValid) {
                                                            setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_connected : R.drawable.ugi_battery_connected);
                                                            myAnimation = (AnimationDrawable) getDrawable();
                                                            myAnimation.start();
                                                        } else if (externalPowerIsConnected) {
                                                            // Charging status
                                                            if (isCharging) {
                                                                // At or above the threshold wins over the
                                                                // within-10-degrees check, so a hot reading never
                                                                // shows the warm image.
                                                                if (temperatureAtOrAboveThreshold) {
                                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_charging_hot : R.drawable.ugi_battery_charging_hot);
                                                                } else if (temperatureWithin10DegreesOfThreshold) {
                                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_charging_warm : R.drawable.ugi_battery_charging_warm);
                                                                } else {
                                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_charging : R.drawable.ugi_battery_charging);
                                                                }
                                                            }
                                                            // Fully charged status
                                                            else {
                                                                // External power without charging selects the
                                                                // fully-charged images, using the same hot, warm and
                                                                // normal order.
                                                                if (temperatureAtOrAboveThreshold) {
                                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_fully_charged_hot : R.drawable.ugi_battery_fully_charged_hot);
                                                                } else if (temperatureWithin10DegreesOfThreshold) {
                                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_fully_charged_warm : R.drawable.ugi_battery_fully_charged_warm);
                                                                } else {
                                                                    setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery_fully_charged : R.drawable.ugi_battery_fully_charged);
                                                                }
                                                            }
                                                        } else {
                                                            // battery level logic
                                                            int batteryLevel = averagedBatteryPercentage / 20;
                                                            // Integer division buckets the percentage into
                                                            // fifths: 0–19 gives 0, 20–39 gives 1, 57 gives 2,
                                                            // 80–99 gives 4, and 100 gives 5, clamped to 4. Java
                                                            // truncates toward zero, so -1 to -19 give 0, while
                                                            // -20 or lower gives a negative level that no case
                                                            // matches, leaving the previous image.
                                                            if (batteryLevel > 4) batteryLevel = 4;

                                                            // Every level case repeats the same temperature
                                                            // order: hot, then warm, then plain.
                                                            switch (batteryLevel) {
                                                                case 0:
                                                                    if (temperatureAtOrAboveThreshold) {
                                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery0_hot : R.drawable.ugi_battery0_hot);
                                                                    } else if (temperatureWithin10DegreesOfThreshold) {
                                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery0_warm : R.drawable.ugi_battery0_warm);
                                                                    } else {
                                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery0 : R.drawable.ugi_battery0);
                                                                    }
                                                                    break;
                                                                case 1:
                                                                    if (temperatureAtOrAboveThreshold) {
                                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery1_hot : R.drawable.ugi_battery1_hot);
                                                                    } else if (temperatureWithin10DegreesOfThreshold) {
                                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery1_warm : R.drawable.ugi_battery1_warm);
                                                                    } else {
                                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery1 : R.drawable.ugi_battery1);
                                                                    }
                                                                    break;
                                                                case 2:
                                                                    if (temperatureAtOrAboveThreshold) {
                                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery2_hot : R.drawable.ugi_battery2_hot);
                                                                    } else if (temperatureWithin10DegreesOfThreshold) {
                                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery2_warm : R.drawable.ugi_battery2_warm);
                                                                    } else {
                                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery2 : R.drawable.ugi_battery2);
                                                                    }
                                                                    break;
                                                                case 3:
                                                                    if (temperatureAtOrAboveThreshold) {
                                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery3_hot : R.drawable.ugi_battery3_hot);
                                                                    } else if (temperatureWithin10DegreesOfThreshold) {
                                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery3_warm : R.drawable.ugi_battery3_warm);
                                                                    } else {
                                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery3 : R.drawable.ugi_battery3);
                                                                    }
                                                                    break;
                                                                // Because of the clamp above, this case covers 80
                                                                // through 100 percent.
                                                                case 4:
                                                                    if (temperatureAtOrAboveThreshold) {
                                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery4_hot : R.drawable.ugi_battery4_hot);
                                                                    } else if (temperatureWithin10DegreesOfThreshold) {
                                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery4_warm : R.drawable.ugi_battery4_warm);
                                                                    } else {
                                                                        setImageResource(color != UgiUiUtil.NULL_COLOR ? R.drawable.ugi_white_battery4 : R.drawable.ugi_battery4);
                                                                    }
                                                                    break;
                                                            }
                                                        }
                                                    }
                                                    break;
                                            }

                                            // Runs after every image choice on this path. SRC_ATOP
                                            // paints the color over the drawable's opaque pixels
                                            // and keeps its transparency, and clearing the filter
                                            // for NULL_COLOR removes a tint left from an earlier
                                            // color. A color change therefore shows up at the next
                                            // periodic report.
                                            if (color != UgiUiUtil.NULL_COLOR) {
                                                setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                                            } else {
                                                setColorFilter(null);
                                            }
                                        }
                                    });
                }
            }
            else
            {
                // Must remove with the same mechanism used to subscribe; the cast assumes the
                // handle was stored by the PD67 branch above.
                if (Ugi.isPD67())
                    Ugi.getSingleton().removeConnectionStateListener((Ugi.ConnectionStateListener)reportingHandle);
                else
                {
                    Ugi.getSingleton().endReportConnectionStateAndBatteryInfoPeriodically(reportingHandle);
                }

                // Clearing the handle marks reporting as off, so the next visible transition
                // subscribes again.
                reportingHandle = null;
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        // The superclass runs first so getWindowVisibility() in updateReporting reflects the new
        // value.
        super.onWindowVisibilityChanged(visibility);

        // Calls the overridden setVisibility, which may itself run updateReporting. The call below
        // is then a no-op because the wanted and actual states already agree. Nothing here makes
        // the view visible again.
        if (hideOnPD67 && Ugi.isPD67()) setVisibility(View.GONE);

        updateReporting();
    }

    @Override
    public void setVisibility(int visibility)
    {
        // Skipping unchanged values avoids redundant updateReporting calls, for example when
        // hideOnPD67 sets GONE on each window visibility change.
        if (visibility != getVisibility())
        {
            // The superclass is updated before updateReporting so that getVisibility() there
            // returns the new value.
            super.setVisibility(visibility);

            updateReporting();
        }
    }
}
