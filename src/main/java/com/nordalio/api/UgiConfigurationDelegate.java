package com.nordalio.api;

/**
 * A series of delegate methods for alerts during the configuration and
 * firmware update process.
 */
public interface UgiConfigurationDelegate {
    // getter/setter
    public Ugi getUgi();
    public void setUgi(final Ugi newUgi);

    /**
     * @param configuredCallback callback to execute when a configuration has been selected.
     */
    public void waitUntilReady(final Runnable configuredCallback);

    // getter/setter
    public boolean getSendGrokkerSerialNumber();
    public void setSendGrokkerSerialNumber(final boolean newValue);

    /**
     * The Runnable parameters are the implementer's way back into the flow. Call the one that
     * matches the user's choice, such as retryConfigurationCallback to try configuration again.
     */
    public void permissionNeeded(final Runnable retryConfigurationCallback);
    public void notifyPermissionRequestFailed(final Runnable requestOpenSettingsCallback);
    public void notifyAutoRotateOff(final Runnable retryConfigurationCallback);
    public void showUserMessageBeforeFirstConnect(final String userMessage, final Runnable resumeCallback);
    public void promptAudioJackLocation();
    public void notifyCantSetVolume(final Runnable retryConfigurationCallback);
    /**
     * Counterpart of notifyCantSetVolume that withdraws its notice.
     */
    public void cancelNotifyCantSetVolume();

    // getter/setter
    public boolean getCheckServerForUnknownDevices();
    public void setCheckServerForUnknownDevices(final boolean newValue);

    // getter/setter
    public boolean getSendFirstConnectionAndAutomaticConfigurationReports();
    public void setSendFirstConnectionAndAutomaticConfigurationReports(final boolean newValue);

    public void autoConfigurationProgress(final boolean promptUserForVolumeKnobIfNeeded, final AudioConnectionParams currentAudioConnectionParams, final int bitErrors, final int reportStep, final int totalSteps);
    public void autoConfigurationCompleted(final boolean completedAutomatically, final AudioConnectionParams audioConnectionParams, final int backedOffVolumePct);
    public void promptAudioReconfiguration();

    // getter/setter
    public boolean getDoAutomaticFirmwareUpdate();
    public void setDoAutomaticFirmwareUpdate(final boolean newValue);

    /**
     * One callback per answer: update now, later, or skip. Invoke the one the user picks.
     */
    public void promptForFirmwareUpdate(final UgiFirmwareUpdateInfo firmwareUpdateInfo, final Runnable updateNowCallback, final Runnable laterCallback, final Runnable skipCallback);
    /**
     * retryFirmwareUpdateCheckCallback starts the update check again after the load error.
     */
    public void notifyFirmwareUpdateErrorLoadingUpdate(final Runnable retryFirmwareUpdateCheckCallback);
    /**
     * completion ends the update interaction after the update failed to start.
     */
    public void notifyFirmwareUpdateErrorStartingUpdate(final Runnable completion);
    /**
     * cancelFirmwareUpdateCallback lets the user stop an update that is showing progress.
     */
    public void displayFirmwareUpdateProgress(final Runnable cancelFirmwareUpdateCallback);

    /**
     * @param current current value for progress bar (cumulative)
     * @param total total value for progress bar (cumulative across multiple phases)
     */
    public void updateFirmwareUpdateProgress(final int current, final int total, final boolean isProgress);
    public void notifyFirmwareUpdateSuccess(final int newFirmwareVersion, final Runnable gotItCallback);

    /**
     * Notifies the user of a failure downloading or applying a firmware update.
     * The user can cancel or retry.
     *
     * @param serverError true if failing because of a server error.
     * @param returnValue return value having details about the update failure.
     * @param retryFirmwareUpdateCheckCallback called if the user wants to retry.
     */
    public void notifyFirmwareUpdateFailure(final boolean serverError,
                                            final Ugi.FirmwareUpdateReturnValues returnValue,
                                            final Runnable retryFirmwareUpdateCheckCallback,
                                            final Runnable cancelCallback);

    public void abortFirmwareUpdateInteraction();

    public void afterFirmwareUpdate(final boolean updateStartedOk);

    // region setting
    public void setRegionCancelled();
    public void notifyFirmwareDoesNotSupportSetRegion();
    /**
     * retryCallback loads the regions again.
     */
    public void notifyLoadRegionFailureWithCompletion(final Runnable retryCallback);

    public interface ChooseRegionCompletion {
        void exec(String selectedRegionId);
    }
    public void chooseRegionFromRegions(final String[] regionNames, final int indexToHighlight, final ChooseRegionCompletion completion);

    public interface ConfirmRegionCompletion {
        void exec(boolean confirmed);
    }
    /**
     * Call completion with true to set the region, false to choose again.
     */
    public void confirmRegion(final String regionName, final ConfirmRegionCompletion completion);
    public void notifySetRegionSuccess(final String newRegionId, final Runnable completion);
    public void afterSetRegionSuccess();
    /**
     * retryCallback offers the region choice again.
     */
    public void notifySetRegionFailure(final String newRegionId, final Runnable retryCallback);

    /**
     * Passed to startBackgroundAction so the implementer can say why the user is waiting, for
     * example LoadingRegions or SettingRegion.
     */
    public enum WaitingCauses {
        Generic,
        LoadingFirmwareUpdate,
        LoadingRegions,
        SettingRegion,
        StartingUpdate,
        LoadingDeviceList
    }

    // background action
    public void startBackgroundAction(final WaitingCauses waitingCause);
    /**
     * Ends the wait that startBackgroundAction began.
     */
    public void finishBackgroundAction();
}
