/*
 * Implements UgiConfigurationDelegate with default Android dialogs for audio-jack setup, automatic
 * audio configuration, firmware updates and region setting. Every dialog goes through UgiUiUtil,
 * using the context from its UI delegate. The helpers return an opaque handle, which is kept in
 * fields so later calls can update or close that dialog. Auto-configuration, firmware-update and
 * volume dialogs each keep one handle; region-setting dialogs share a stack that their completions
 * pop and setRegionCancelled empties. The permission flow works in two steps: permissionNeeded
 * stores a completion and starts a permission activity, and the static callback later finds this
 * instance again through the Ugi singleton.
 */
package com.nordalio.api;

import android.content.Context;
import android.content.Intent;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.Stack;

/**
 * Each delegate callback builds its text from string resources and passes the caller's Runnables
 * straight through as dialog button actions.
 */
public class UgiDefaultConfigurationUi implements UgiConfigurationDelegate {
    private final String DEFAULT_BUTTON_TEXT = "";

    private Ugi ugi;
    public Ugi getUgi() {
        return ugi;
    }

    public void setUgi(Ugi ugi) {
        this.ugi = ugi;
    }

    private boolean sendGrokkerSerialNumber = true;

    public boolean getSendGrokkerSerialNumber() {
        return sendGrokkerSerialNumber;
    }

    public void setSendGrokkerSerialNumber(boolean value) {
        sendGrokkerSerialNumber = value;
    }

    /**
     * Defers the completion until Ugi reports its first activity, so no dialog is shown before
     * there is a UI to show it in.
     */
    public void waitUntilReady(final Runnable completion) {
        ugi.waitForFirstActivity(completion);
    }

    /**
     * Kept between permissionNeeded and the static marshmallowPermissionsCallback, which has no
     * other way to reach the caller's completion.
     */
    private Runnable permissionNeededCompletion;
    /**
     * Returns at once; the completion runs later, from marshmallowPermissionsCallback, only after
     * permission is granted.
     */
    public void permissionNeeded(Runnable completion) {
        permissionNeededCompletion = completion;

        Intent intent = new Intent(getContext(), UgiMarshmallowPermissionActivity.class);
        // Android requires this flag when an activity is started from a context that is not itself
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * Assumes the singleton's configuration delegate is an instance of this class; any other
     * delegate makes the cast throw. On denial it shows a warning whose OK button calls
     * permissionNeeded again with the same stored completion, so the request repeats until the
     * user grants it.
     */
    static void marshmallowPermissionsCallback(boolean success) {
        final UgiDefaultConfigurationUi ui = (UgiDefaultConfigurationUi) Ugi.getSingleton().getConfigurationDelegate();

        if (success)
            ui.permissionNeededCompletion.run();
        else {
            ui.notifyPermissionRequestFailed(new Runnable() {
                @Override
                public void run() {
                    ui.permissionNeeded(ui.permissionNeededCompletion);
                }
            });
        }
    }

    public void notifyPermissionRequestFailed(Runnable completion) {
        showOk(Ugi.getString(R.string.UgiAndroidWarning), Ugi.getString(R.string.UgiAndroidNeedRecordAudioPermission), DEFAULT_BUTTON_TEXT, completion);
    }

    public void notifyAutoRotateOff(Runnable completion) {
        showOk(Ugi.getString(R.string.UgiAndroidWarning), Ugi.getString(R.string.UgiAndroidAutoRotationOff), DEFAULT_BUTTON_TEXT, completion);
    }

    public void showUserMessageBeforeFirstConnect(String userMessage, Runnable completion) {
        showOk(Ugi.getString(R.string.UgiAndroidDeviceSpecificMessageTitle), userMessage, DEFAULT_BUTTON_TEXT, completion);
    }

    /**
     * The current preference's int value becomes the highlighted row, and the chosen row index is
     * turned back into a location with fromInt. The order Auto, Top, Bottom must therefore match
     * AudioJackLocation's int mapping.
     */
    public void promptAudioJackLocation() {
        Ugi.AudioJackLocation audioJackLocation = getUgi().getAudioJackLocationPreference();
        showChoices(
                new String[] { Ugi.getString(R.string.UgiAndroidAudioJackLocationAuto),
                               Ugi.getString(R.string.UgiAndroidAudioJackLocationTop),
                               Ugi.getString(R.string.UgiAndroidAudioJackLocationBottom),
                },
                audioJackLocation.getInt(),
                Ugi.getString(R.string.UgiAndroidAudioJackLocationTitle),
                null,
                Ugi.getString(R.string.UgiAndroidDeviceSpecificMessageSetButton),
                true,
                new UgiUiUtil.ShowChoicesCompletion() {
                    @Override
                    public void exec(int choiceIndex, String choice) {
                        Ugi.AudioJackLocation newAudioJackLocation = Ugi.AudioJackLocation.fromInt(choiceIndex);
                        getUgi().setAudioJackLocation(newAudioJackLocation);
                    }
                },
                null,
                null);
    }

    /**
     * Handle of the open volume warning, or null when none is showing.
     */
    private Object notifyCantSetVolumeObject = null;
    /**
     * Any earlier warning is closed first, so at most one is on screen.
     */
    public void notifyCantSetVolume(final Runnable completion) {
        cancelNotifyCantSetVolume();
        notifyCantSetVolumeObject = showOk(Ugi.getString(R.string.UgiAndroidVolumeTitle), Ugi.getString(R.string.UgiAndroidVolumeBody), DEFAULT_BUTTON_TEXT, new Runnable() {
            @Override
            public void run() {
                // The handle is cleared before the caller's completion runs, so a later
                // cancelNotifyCantSetVolume does not try to hide a dialog the user already
                // dismissed.
                notifyCantSetVolumeObject = null;
                completion.run();
            }
        });
    }

    /**
     * Does nothing when no volume warning is open.
     */
    public void cancelNotifyCantSetVolume() {
        if (notifyCantSetVolumeObject != null) {
            hideAlert(notifyCantSetVolumeObject);
            notifyCantSetVolumeObject = null;
        }
    }

    private boolean checkServerForUnknownDevices = true;
    public boolean getCheckServerForUnknownDevices() {
        return checkServerForUnknownDevices;
    }

    public void setCheckServerForUnknownDevices(boolean value) {
        checkServerForUnknownDevices = value;
    }

    private boolean sendFirstConnectionAndAutomaticConfigurationReports = true;
    public boolean getSendFirstConnectionAndAutomaticConfigurationReports() {
        return sendFirstConnectionAndAutomaticConfigurationReports;
    }

    public void setSendFirstConnectionAndAutomaticConfigurationReports(boolean value) {
        sendFirstConnectionAndAutomaticConfigurationReports = value;
    }

    /**
     * Handle of the auto-configuration progress dialog; it is reused across progress calls and
     * null when none is showing.
     */
    private Object acAlertDialog;
    private void hideAutoConfigAlert() {
        if (acAlertDialog != null) {
            hideAlert(acAlertDialog);
            acAlertDialog = null;
        }
    }

    /**
     * Builds a short description of the parameters: sample rate and samples per bit, then optional
     * extras. For example, rate 44100, 4 samples per bit, non-symmetric, threshold 0.5 gives
     * "44100,4, non-symm, 0.50". A threshold of exactly 0.0 is left out.
     */
    private static String getConnectionParamsDesc(AudioConnectionParams params) {
        String desc = params.getSampleRate() + "," + params.getSamplesPerBit();
        if (params.getSendNonSymmetric())
            desc += ", non-symm";

        if (params.getDefeatMicFilteringThreshhold() != 0.0)
            desc = desc + ", " + new DecimalFormat("0.00").format(params.getDefeatMicFilteringThreshhold());

        return desc;
    }

    /**
     * The first progress call while the jack is plugged in opens the dialog; later calls only
     * replace its message. Unplugging closes it, and the next plugged-in call opens a fresh one.
     * The message arguments are the config number, progress, total and the parameter description,
     * in that order.
     */
    public void autoConfigurationProgress(boolean isPluggedIn, AudioConnectionParams params,
                                          int configNum, int progressForConfig, int totalForConfig) {
        if (isPluggedIn) {
            String message = String.format(
                    Ugi.getString(R.string.UgiAndroidAutoConfigBody),
                    configNum, progressForConfig, totalForConfig, getConnectionParamsDesc(params));

            // This dialog is passed no button title and no completion.
            if (acAlertDialog == null)
                acAlertDialog = showOk(Ugi.getString(R.string.UgiAndroidAutoConfigTitle), message, null, null);
            else
                updateAlert(acAlertDialog, message);
        }
        else
            hideAutoConfigAlert();
    }

    public void autoConfigurationCompleted(boolean success, AudioConnectionParams params,
                                           int elapsedSeconds) {
        // The progress dialog is closed before the result is shown, so the two never appear
        // together.
        hideAutoConfigAlert();
        String message;
        if (success) {
            message = String.format(Ugi.getString(R.string.UgiAndroidAutoConfigCompletedSuccess), elapsedSeconds, getConnectionParamsDesc(params));
        }
        else {
            message = Ugi.getString(R.string.UgiAndroidAutoConfigCompletedFailed);
        }

        showOk(Ugi.getString(R.string.UgiAndroidAutoConfigTitle), message, DEFAULT_BUTTON_TEXT,null);
    }

    public void promptAudioReconfiguration() {
        Ugi.AudioConfigurationSource infoSource = getUgi().getAudioConfigurationSource();
        // Stays "Unknown" when the source matches none of the three cases below.
        String sourceName = "Unknown";
        switch (infoSource) {
            case Local:
                sourceName = Ugi.getString(R.string.UgiAndroidAudioConfigurationSourceLocal);
                break;
            case Server:
                sourceName = Ugi.getString(R.string.UgiAndroidAudioConfigurationSourceServer);
                break;
            case AutoConfig:
                sourceName = Ugi.getString(R.string.UgiAndroidAudioConfigurationSourceAuto);
                break;
        }
        // Only the reconfigure button acts; the cancel button has no completion and just closes
        // the dialog.
        showOkCancel(
                Ugi.getString(R.string.UgiAndroidAudioConfigurationTitle),
                String.format(Ugi.getString(R.string.UgiAndroidAudioConfigurationBody), sourceName),
                Ugi.getString(R.string.UgiAndroidAudioConfigurationReconfigureButton),
                DEFAULT_BUTTON_TEXT,
                new Runnable() {
                    @Override
                    public void run() {
                        getUgi().forceAudioReconfiguration();
                    }
                },
                null);
    }
    
    /**
     * Defaults to true; changing it through the setter re-runs the firmware check.
     */
    private boolean doAutomaticFirmwareUpdate = true;
    /**
     * Single handle for whichever firmware-update dialog is open: prompt, progress, error, success
     * or failure.
     */
    private Object fuAlertDialog;
    public boolean getDoAutomaticFirmwareUpdate() {
        return doAutomaticFirmwareUpdate;
    }

    public void setDoAutomaticFirmwareUpdate(boolean value) {
        doAutomaticFirmwareUpdate = value;
        // Triggers a new firmware check straight away, so the changed setting takes effect without
        // waiting for the next check.
        Ugi.getSingleton().forceFirmwareGrokkerCheck();
    }
    
    private void hideFirmwareUpdateAlert() {
        if (fuAlertDialog != null) {
            hideAlert(fuAlertDialog);
            fuAlertDialog = null;
        }
    }

    /**
     * Any open firmware dialog is replaced. The HF part of the text is filled in only when a HF
     * reader is present and the update info names a HF component; otherwise it stays empty. The
     * update button runs updateCompletion, and the later button runs cancelCompletion.
     */
    public void promptForFirmwareUpdate(UgiFirmwareUpdateInfo updateInfo, Runnable updateCompletion, Runnable cancelCompletion, Runnable postponeCompletion) {
        hideFirmwareUpdateAlert();
        String hfString = "";
        if (Ugi.getSingleton().getHasHfReader() && updateInfo.getHfName() != null)
            hfString = String.format(
                    Ugi.getString(R.string.UgiReaderDescriptionConnectedHf),
                    updateInfo.getHfVersionMajor(), updateInfo.getHfVersionMinor(), updateInfo.getHfVersionBuild());

        fuAlertDialog = showOkCancel(
                Ugi.getString(R.string.UgiFirmwareUpdateTitle),
                String.format(
                        Ugi.getString(R.string.UgiFirmwareUpdateBody),
                        updateInfo.getSoftwareVersionMajor(), updateInfo.getSoftwareVersionMinor(), updateInfo.getSoftwareVersionBuild(),
                        hfString,
                        updateInfo.getNotes()),
                Ugi.getString(R.string.UgiFirmwareUpdateUpdateButton),
                Ugi.getString(R.string.UgiFirmwareUpdateLaterButton),
                updateCompletion, cancelCompletion);
    }

    public void notifyFirmwareUpdateErrorLoadingUpdate(Runnable completion) {
        fuAlertDialog = showOk(Ugi.getString(R.string.UgiFirmwareUpdateTitle),
                Ugi.getString(R.string.UgiFirmwareUpdateCantLoadUpdateBody), DEFAULT_BUTTON_TEXT, completion);
    }

    public void notifyFirmwareUpdateErrorStartingUpdate(Runnable completion) {
        fuAlertDialog = showOk(Ugi.getString(R.string.UgiFirmwareUpdateTitle),
                Ugi.getString(R.string.UgiFirmwareUpdateFailed), DEFAULT_BUTTON_TEXT, completion);
    }

    /**
     * The progress dialog starts out with a cancel button only when cancelCompletion is non-null.
     */
    public void displayFirmwareUpdateProgress(Runnable cancelCompletion) {
        showProgressAlert(Ugi.getString(R.string.UgiFirmwareUpdateStartingUpdate) + "...", cancelCompletion);
    }

    /**
     * Records whether the current progress dialog has a cancel button, so
     * updateFirmwareUpdateProgress can tell when that button must be removed.
     */
    private boolean fuAlertViewHasCancel;
    /**
     * Replaces any open firmware dialog with one that has no OK button. It has a cancel button
     * only when cancelCompletion is non-null, and that button runs cancelCompletion.
     */
    private void showProgressAlert(String initialMessage, Runnable cancelCompletion) {
        hideFirmwareUpdateAlert();
        fuAlertViewHasCancel = cancelCompletion != null;
        fuAlertDialog =
                showOkCancel(Ugi.getString(R.string.UgiFirmwareUpdateTitle), initialMessage, null, cancelCompletion != null ? DEFAULT_BUTTON_TEXT : null, null, cancelCompletion);
    }

    /**
     * amountTotal must be nonzero, since the percentage uses integer division. For example, 37 of
     * 150 gives 3700 / 150 = 24, so "24%". updateAlert can only change the message, so when
     * cancelling is no longer allowed but the dialog still has a cancel button, the dialog is
     * rebuilt without one. After that, fuAlertViewHasCancel is false and later calls just update
     * the text.
     */
    public void updateFirmwareUpdateProgress(int amountDone, int amountTotal, boolean canCancel) {
        String progress = (100 * amountDone / amountTotal) + "%";
        if (!canCancel && fuAlertViewHasCancel)
            showProgressAlert(progress, null);
        else
            updateAlert(fuAlertDialog, progress);
    }

    /**
     * Reports the new firmware version as read from ugi after the update, together with HF version
     * numbers from the singleton when a HF reader is present.
     */
    public void notifyFirmwareUpdateSuccess(int updateTimeSeconds, Runnable completion) {
        hideFirmwareUpdateAlert();
        String hfString = "";
        if (Ugi.getSingleton().getHasHfReader()) {
            hfString = String.format(
                    Ugi.getString(R.string.UgiReaderDescriptionConnectedHf),
                    Ugi.getSingleton().getHfVersionMajor(), Ugi.getSingleton().getHfVersionMinor(), Ugi.getSingleton().getHfVersionBuild());
        }

        fuAlertDialog = showOk(Ugi.getString(R.string.UgiFirmwareUpdateTitle),
                String.format(Ugi.getString(R.string.UgiFirmwareUpdateSuccessful), updateTimeSeconds,
                        ugi.getFirmwareVersionMajor(), ugi.getFirmwareVersionMinor(), ugi.getFirmwareVersionBuild(), hfString),
                DEFAULT_BUTTON_TEXT, completion);
    }

    /**
     * A low battery gets its own message; every other error shows the generic failure text. A
     * retry button appears only when retryCompletion is non-null, and the cancel button is left
     * out when mustRetry is true, so the user cannot dismiss the failure without retrying.
     */
    public void notifyFirmwareUpdateFailure(boolean mustRetry, Ugi.FirmwareUpdateReturnValues error, Runnable retryCompletion, Runnable cancelCompletion) {
        hideFirmwareUpdateAlert();
        String message;
        if (error == Ugi.FirmwareUpdateReturnValues.BATTERY_TOO_LOW)
            message = Ugi.getString(R.string.UgiInventoryErrorBatteryLow);
        else
            message = Ugi.getString(R.string.UgiFirmwareUpdateFailed);

        fuAlertDialog = showOkCancel(Ugi.getString(R.string.UgiFirmwareUpdateTitle), message,
                retryCompletion != null ? Ugi.getString(R.string.UgiFirmwareUpdateTryAgain) : null,
                mustRetry ? null : DEFAULT_BUTTON_TEXT, retryCompletion, cancelCompletion);
    }

    public void abortFirmwareUpdateInteraction() {
        hideFirmwareUpdateAlert();
    }

    public void afterFirmwareUpdate(boolean updated) {
    }

    /**
     * Handles of the region-setting dialogs, newest on top. A completion that pops assumes its own
     * dialog is the top entry. setRegionCancelled hides and removes all of them.
     */
    private Stack<Object> srDialogs = new Stack<Object>();
    public interface PromptForRegionSettingPasswordCompletion {
        void exec(String password, boolean includeTestingRegions);
    }
    /**
     * The text-input dialog is pushed but none of its completions pop it, so it stays on the stack
     * until setRegionCancelled clears it. The set button is enabled only for non-empty text.
     * Cancelling reports a null password and false.
     */
    public void promptForRegionSettingPassword(boolean allowTestingRegions, final PromptForRegionSettingPasswordCompletion completion) {
        srDialogs.push(
            UgiUiUtil.showTextInput(
                getContext(),
                Ugi.getString(R.string.UgiSetRegionTitle),
                Ugi.getString(R.string.UgiSetRegionEnterPassword),
                DEFAULT_BUTTON_TEXT,
                null,
                UgiUiUtil.DEFAULT_INPUT_TYPE,
                allowTestingRegions ? Ugi.getString(R.string.UgiSetRegionIncludeTestingRegions) : null,
                false,
                new UgiUiUtil.ShowTextInputCompletion() {
                    @Override
                    public void exec(String value, boolean additionalOptionSelected) {
                        completion.exec(value, additionalOptionSelected);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        completion.exec(null, false);
                    }
                },
                new UgiUiUtil.ShowTextInputShouldEnableForTextCompletion() {
                    @Override
                    public boolean exec(String value) {
                        return value.length() > 0;
                    }
                })
        );
    }

    /**
     * An HTTP 401 response shows the bad-password text, and the button runs badPasswordCompletion;
     * any other code shows the connectivity text, and the button runs retryCompletion. The cancel
     * button is left out when the user is required to set a region.
     */
    public void notifyLoadRegionFailure(int responseCode, final Runnable badPasswordCompletion, final Runnable retryCompletion) {
        final boolean isBadPassword = responseCode == HttpURLConnection.HTTP_UNAUTHORIZED;
        srDialogs.push(
            showOkCancel(
                Ugi.getString(R.string.UgiSetRegionTitle),
                isBadPassword ?
                    "Incorrect password" :
                    Ugi.getString(R.string.UgiSetRegionConnectivityRequired),
                Ugi.getString(R.string.UgiFirmwareUpdateTryAgain),
                Ugi.getSingleton().getUserMustSetRegion(false) ? null : DEFAULT_BUTTON_TEXT,
                new Runnable() {
                    @Override
                    public void run() {
                        // Removes this dialog's own handle before handing control back.
                        srDialogs.pop();
                        if (isBadPassword) {
                            badPasswordCompletion.run();
                        }
                        else {
                            retryCompletion.run();
                        }
                    }
                },
                null)
        );
    }

    public void notifyLoadRegionFailureWithCompletion(Runnable retryCompletion) {
        // Any code but 401 shows the connectivity message and makes the button retry.
        notifyLoadRegionFailure(0, null, retryCompletion);
    }

    /**
     * The dialog lists localized names, but the completion receives the raw name at the same
     * index, so both arrays must keep the same order. Cancelling is offered only when setting a
     * region is not required. The title depends on which alert style UgiUiUtil is set to use.
     */
    public void chooseRegionFromRegions(final String[] regionNames, int indexToHighlight, final ChooseRegionCompletion completion) {
        String[] localizedRegionNames = new String[regionNames.length];
        for (int i = 0; i < regionNames.length; i++) {
            localizedRegionNames[i] = Ugi.getSingleton().getLocalizedRegionName(regionNames[i]);
        }

        srDialogs.push(showChoices(
            localizedRegionNames,
            indexToHighlight,
            UgiUiUtil.getUseNordaLioStyleAlerts() ? Ugi.getString(R.string.UgiSetRegionTitle) : Ugi.getString(R.string.UgiSetRegionChooseRegionMessage),
            Ugi.getString(R.string.UgiSetRegionChooseRegionMessage),
            Ugi.getString(R.string.UgiSetRegionSetButtonText),
            !ugi.getUserMustSetRegion(false),
            new UgiUiUtil.ShowChoicesCompletion() {
                @Override
                public void exec(int choiceIndex, String choice) {
                    // Pops the choices dialog itself, which is expected to be on top of the stack
                    // once any confirmation dialog has been popped.
                    srDialogs.pop();

                    completion.exec(regionNames[choiceIndex]);
                }
            },
            new UgiUiUtil.ShowChoicesConfirmationCompletion() {
                @Override
                public void exec(int choiceIndex, String choice, final Runnable confirmedCompletion) {
                    // Ask the user for confirmation.
                    srDialogs.push(
                        showOkCancel(
                            Ugi.getString(R.string.UgiSetRegionTitle),
                            Ugi.getString(R.string.UgiSetRegionWarning),
                            Ugi.getString(R.string.UgiSetRegionSetButtonText),
                            DEFAULT_BUTTON_TEXT,
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Pops the confirmation dialog before the choice goes ahead.
                                    srDialogs.pop();
                                    confirmedCompletion.run();
                                }
                            },
                            new Runnable() {
                                    @Override
                                    public void run() {
                                        // Declining pops only the confirmation, which leaves the
                                        // choices dialog on the stack so the user can pick again.
                                        srDialogs.pop();
                                    }
                                }
                            ));
                        }
                    },
                    null));
    }

    public void confirmRegion(String regionName, ConfirmRegionCompletion completion) {
        // chooseRegionFromRegions has already asked the user to confirm the choice.
        completion.exec(true);
    }

    /**
     * Hides each dialog as it is popped, newest first, until the stack is empty. It is safe to
     * call when nothing is open.
     */
    public void setRegionCancelled() {
        while(!srDialogs.empty()) {
            Object dialog = srDialogs.pop();
            hideAlert(dialog);
        }
    }

    public void afterSetRegionSuccess() { }

    /**
     * The continue button pops this dialog, then runs the caller's completion.
     */
    public void notifySetRegionSuccess(String newRegionId, final Runnable completion) {
        srDialogs.push(showOk(Ugi.getString(R.string.UgiSetRegionTitle),
                String.format(Ugi.getString(R.string.UgiSetRegionSuccess), newRegionId),
                Ugi.getString(R.string.UgiSetRegionSuccessContinueButton),
                new Runnable() {
                    @Override
                    public void run() {
                        srDialogs.pop();
                        completion.run();
                    }
                }));
    }

    /**
     * Only a try-again button is offered. It pops this dialog and then runs the completion.
     */
    public void notifySetRegionFailure(String newRegionId, final Runnable completion) {
        srDialogs.push(showOkCancel(Ugi.getString(R.string.UgiSetRegionTitle),
                String.format(Ugi.getString(R.string.UgiSetRegionFailure), newRegionId),
                Ugi.getString(R.string.UgiFirmwareUpdateTryAgain),
                null,
                new Runnable() {
                    @Override
                    public void run() {
                        srDialogs.pop();
                        completion.run();
                    }
                },
                null));
    }

    /**
     * The message text is inline here rather than taken from a string resource.
     */
    public void notifyFirmwareDoesNotSupportSetRegion() {
        srDialogs.push(showOk(Ugi.getString(R.string.UgiSetRegionTitle),
            "This firmware version does not support region setting. Please update the firmware first.",
            DEFAULT_BUTTON_TEXT,
            new Runnable() {
                @Override
                public void run() {
                    srDialogs.pop();
                }
            }));
    }

    /**
     * The cause is mapped to a resource message; a cause not listed below keeps the initial
     * message. This shows the waiting indicator without a cancel action, and
     * finishBackgroundAction closes it.
     */
    public void startBackgroundAction(WaitingCauses waitingCause) {
        String message = "";
        switch (waitingCause) {
            case LoadingFirmwareUpdate:
                message = Ugi.getString(R.string.UgiWaitingLoadingUpdate);
                break;
            case LoadingRegions:
                message = Ugi.getString(R.string.UgiWaitingLoadingRegions);
                break;
            case SettingRegion:
                message = Ugi.getString(R.string.UgiWaitingSettingRegion);
                break;
            case StartingUpdate:
                message = Ugi.getString(R.string.UgiFirmwareUpdateStartingUpdate);
                break;
            case LoadingDeviceList:
                message = Ugi.getString(R.string.UgiAndroidWaitingLoadingDeviceInfo);
                break;
        }
        showWaiting(message);
    }

    public void finishBackgroundAction() {
        hideWaiting();
    }

    

    /* PLATFORM SPECIFIC CODE */

    private Context getContext() {
        // Every dialog below uses the context of UgiUiUtil's current UI delegate, read at the time
        // of each call.
        return UgiUiUtil.getUiDelegate().getContext();
    }

    /**
     * Returns the dialog handle so callers can keep it and later pass it to hideAlert.
     */
    public Object showChoices(
            String[] choices,
            int initialSelectedIndex,
            String title,
            String message,
            String actionButtonTitle,
            boolean canCancel,
            UgiUiUtil.ShowChoicesCompletion actionCompletion,
            UgiUiUtil.ShowChoicesConfirmationCompletion confirmationCompletion,
            Runnable cancelCompletion)
    {
        return UgiUiUtil.showChoices(getContext(), choices, initialSelectedIndex, title, message, actionButtonTitle, canCancel, actionCompletion, confirmationCompletion, cancelCompletion);
    }

    /**
     * A null button title passed through here is how the methods above build dialogs without that
     * button.
     */
    public Object showOkCancel(String title, String message, String okButtonTitle, String cancelButtonTitle, Runnable completion, Runnable cancelCompletion) {
        return UgiUiUtil.showOkCancel(getContext(), title, message, okButtonTitle, cancelButtonTitle, completion, cancelCompletion);
    }

    /**
     * The returned handle is what the methods above store in their dialog fields and on the region
     * stack.
     */
    public Object showOk(String title, String message, String okButtonTitle, Runnable completion) {
        return UgiUiUtil.showOk(getContext(), title, message, okButtonTitle, completion);
    }

    /**
     * Takes a handle returned by one of the show methods.
     */
    public void hideAlert (Object alertDialog) {
        UgiUiUtil.hideUI(alertDialog);
    }
    /**
     * Changes only the message of an open dialog, leaving its buttons as they are.
     */
    public void updateAlert (Object alertDialog, String updateMessage) {
        UgiUiUtil.updateAlert(alertDialog, updateMessage);
    }

    /**
     * The cancelCompletion, if any, goes along to the waiting indicator; startBackgroundAction
     * uses the overload without one.
     */
    public void showWaiting(String message, final Runnable cancelCompletion) {
        UgiUiUtil.showWaiting(getContext(), message, cancelCompletion);
    }
    public void showWaiting(String message) {
        UgiUiUtil.showWaiting(getContext(), message);
    }

    /**
     * Closes the waiting indicator; this takes no handle, unlike hideAlert.
     */
    public void hideWaiting() {
        UgiUiUtil.hideWaiting();
    }
}
