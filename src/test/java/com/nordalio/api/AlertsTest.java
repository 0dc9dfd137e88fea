/*
 * Tests UgiUiUtil's alert helpers in both looks: plain Android AlertDialogs and the SDK's
 * UgiDialog, switched by setUseNordaLioStyleAlerts. Static helpers read titles and messages, find
 * shown views, press buttons and pick rows the same way in either look, and ConfigurationUiTest
 * reuses them. walkAlerts records which completion each press ran, so its final list checks both
 * which callbacks ran and their order. The remaining tests cover the disconnected alert, stopping
 * an inventory, error messages and the version alert, with a reader plugged in through
 * SdkTestBase.
 */
package com.nordalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nordalio.api.UgiInventoryDelegate.InventoryDidStopListener;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlertsTest extends SdkTestBase {
    @After
    public void plainLook() {
        // Restoring the plain look after every test keeps the look chosen by one test from
        // carrying into the next.
        UgiUiUtil.setUseNordaLioStyleAlerts(false);
    }

    static String title(Object o) {
        // A UgiDialog is read from its own title view. Anything else is cast to AlertDialog and
        // read through its Robolectric shadow, so passing another Dialog type throws
        // ClassCastException.
        return o instanceof UgiDialog ? text((Dialog) o, R.id.ugi_dialog_title) : String.valueOf(shadowOf((AlertDialog) o).getTitle());
    }

    static String message(Object o) {
        return o instanceof UgiDialog ? text((Dialog) o, R.id.ugi_dialog_message) : String.valueOf(shadowOf((AlertDialog) o).getMessage());
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** The shown view of the dialog that matches, in either look. */
    static <T extends View> T view(Object dialog, Class<T> type, String text) {
        // A view matches when it is of the given type, is shown, and, when text is given, has
        // exactly that text. The TextView cast means a non-null text only works with TextView
        // types such as Button or EditText.
        View v = UgiUiUtil.traverseSubviews(((Dialog) dialog).getWindow().getDecorView(), c -> type.isInstance(c) && c.isShown()
                && (text == null || text.equals(((TextView) c).getText().toString())) ? c : null);
        // The searched text is the assertion message, so a failure names the missing button.
        assertNotNull(text, v);
        return type.cast(v);
    }

    /** Presses the dialog's button with this text, as a person would. */
    static void press(Object dialog, String text) {
        view(dialog, Button.class, text).performClick();
        // Idling after the click lets completions the click posted run before the caller checks
        // them.
        idle(10);
    }

    /** Picks the i-th row of a dialog's list of choices or menu, in either look. */
    static void pick(Object dialog, int i) {
        if (dialog instanceof AlertDialog)
            shadowOf((AlertDialog) dialog).clickOnItem(i);
        else {
            // In the NordaLio look the choice list is used when it is shown. Otherwise the dialog
            // is a menu, and the i-th child of the menu container is clicked instead.
            ListView choices = ((Dialog) dialog).findViewById(R.id.ugi_dialog_choices);
            if (choices.isShown())
                choices.performItemClick(choices.getAdapter().getView(i, null, choices), i, i);
            else
                ((ViewGroup) ((Dialog) dialog).findViewById(R.id.ugi_dialog_menu_item_container)).getChildAt(i).performClick();
        }
        idle(10);
    }

    /** The dialog shown last. */
    static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /** Walks the alerts in the current look; each button pressed runs its own completion. */
    private void walkAlerts() {
        // Passing null as the second argument means no configuration UI, so no SDK dialog
        // interferes with the alerts under test.
        Ugi.createSingleton(app, null);
        Activity a = startActivity();
        List<String> ran = new ArrayList<>();
        Object ok = UgiUiUtil.showOk(a, "Title", "Message", "", () -> ran.add("ok"));
        assertEquals("Message", message(ok));
        UgiUiUtil.updateAlertTitle(ok, "Title 2");
        UgiUiUtil.updateAlert(ok, "Message 2");
        assertEquals("Title 2", title(ok));
        assertEquals("Message 2", message(ok));
        press(ok, "OK");
        // Pressing the neutral button runs only its own completion, so "later" is added and
        // neither "yes" nor "no" is.
        press(UgiUiUtil.showOkNeutralCancel(a, "t", "m", "Yes", "Later", "", () -> ran.add("yes"), () -> ran.add("later"), () -> ran.add("no")), "Later");
        press(UgiUiUtil.showOkCancel(a, "t", "m", "", "", () -> ran.add("ok2"), () -> ran.add("cancel2")), "Cancel");
        ((Dialog) UgiUiUtil.showOkCancel(a, "t", "m", "", "", null, () -> ran.add("back"))).onBackPressed();
        // Going back runs the cancel completion, recorded as "back", while the OK completion is
        // null.
        idle(10);
        press(UgiUiUtil.showCancel(a, "t", "m", () -> ran.add("cancel only")), "Cancel");
        Object hidden = UgiUiUtil.showOk(a, "t", "m");
        // hideUI closes the dialog without any button, and no completion was given, so the list
        // does not change.
        UgiUiUtil.hideUI(hidden);
        assertFalse(((Dialog) hidden).isShowing());

        // -1 means no row is preselected. The confirm callback receives the choice and a runnable,
        // and the choice goes through only when that runnable runs. That is why "confirm b" comes
        // before "chose 1b".
        Object choices = UgiUiUtil.showChoices(a, new String[] {"a", "b", "c"}, -1, "Pick", null, "", true,
                (i, s) -> ran.add("chose " + i + s), (i, s, go) -> {
                    ran.add("confirm " + s);
                    go.run();
                }, null);
        // The prompt to pick is a second dialog, which is why latest() now returns it rather than
        // choices.
        press(choices, "OK"); // nothing picked yet: the user is told to pick
        assertEquals("Please choose an option.", message(latest()));
        press(latest(), "OK");
        pick(choices, 1);
        press(choices, "OK");
        assertFalse(((Dialog) choices).isShowing());
        // A menu row runs its handler on the pick itself, with no OK press; row 1 adds "two".
        pick(UgiUiUtil.showMenu(a, "Menu", null, new UgiUiUtil.MenuTitleAndHandler("One", () -> ran.add("one")),
                new UgiUiUtil.MenuTitleAndHandler("Two", () -> ran.add("two"))), 1);

        // The last argument validates the text. The OK button stays enabled only while the text is
        // non-empty.
        Object input = UgiUiUtil.showTextInput(a, "Name", "m", "", "x", UgiUiUtil.DEFAULT_INPUT_TYPE, null, false,
                (v, on) -> ran.add("typed " + v), null, v -> !v.isEmpty());
        EditText edit = view(input, EditText.class, null);
        edit.setText("");
        // Emptying the field disables OK, which shows the validator runs on each text change
        // rather than only on press.
        assertFalse(view(input, Button.class, "OK").isEnabled());
        edit.setText("tag 7");
        press(input, "OK");

        UgiUiUtil.showToast(a, "Toast", "m", 0.2);
        Dialog toast = latest();
        assertTrue(toast.isShowing());
        // The toast closes itself after its duration, and waitUntil pumps the looper until it
        // does.
        waitUntil(() -> !toast.isShowing());

        UgiUiUtil.showWaiting(a, "Loading");
        Dialog waiting = latest();
        // The waiting title gets "..." appended: "Loading" becomes "Loading...", and updateWaiting
        // does the same.
        assertEquals("Loading...", title(waiting));
        UgiUiUtil.updateWaiting("Saving");
        assertEquals("Saving...", title(waiting));
        UgiUiUtil.hideWaiting();
        // hideWaiting both closes the dialog and clears the shown flag.
        assertFalse(waiting.isShowing() || UgiUiUtil.isWaitingShown());
        // Each completion must appear exactly once and in the order its button was pressed.
        // Completions whose buttons were not pressed must never appear.
        assertEquals(List.of("ok", "later", "cancel2", "back", "cancel only", "confirm b", "chose 1b", "two", "typed tag 7"), ran);
    }

    @Test
    public void androidAlertsRunTheCompletionOfTheButtonPressed() {
        walkAlerts();
        // The latest dialog being an AlertDialog shows the plain look was used throughout the
        // walk.
        assertTrue(latest() instanceof AlertDialog);
    }

    @Test
    public void nordaLioAlertsRunTheCompletionOfTheButtonPressed() {
        UgiUiUtil.setUseNordaLioStyleAlerts(true);
        walkAlerts();
        assertTrue(latest() instanceof UgiDialog);

        // a custom view, without buttons: going back cancels it and runs its cancel completion
        boolean[] cancelled = {false};
        TextView custom = new TextView(app);
        Object alert = UgiUiUtil.showCustomAlert(Ugi.getSingleton().getCurrentActivity(), "Custom", custom, true, true, () -> cancelled[0] = true);
        assertTrue(custom.isShown());
        ((Dialog) alert).onBackPressed();
        // Idling lets the cancel completion posted by the back press run before the flag is read.
        idle(10);
        assertTrue(cancelled[0]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nordaLioWaitingAlertIsWideEnoughForItsTitle() {
        Ugi.createSingleton(app, null);
        UgiUiUtil.setUseNordaLioStyleAlerts(true);
        // NATIVE graphics mode makes text really measured, so the line count below reflects the
        // actual title width.
        UgiUiUtil.showWaiting(startActivity(), "Writing tags", () -> {});
        idle(10);
        assertEquals(1, ((TextView) latest().findViewById(R.id.ugi_dialog_title)).getLineCount());
    }

    @Test
    public void disconnectedAlertShowsWhileTheReaderIsNotConnected() {
        Ugi ugi = Ugi.createSingleton(app, null);
        AppActivity activity = startActivity();
        boolean[] cancelled = {false};
        // The alert shows at once, because the reader is not connected yet.
        UgiUiUtil.startDisconnectedAlert(activity, () -> cancelled[0] = true);
        Dialog alert = latest();
        assertEquals("Reader Not Connected", title(alert));
        plugIn(true);
        ugi.openConnection();
        // Connecting closes the alert by itself. Unplugging afterwards raises it again, so the
        // alert follows the connection for as long as it is active.
        waitUntil(() -> ugi.isConnected() && !alert.isShowing());
        plugIn(false);
        waitUntil(() -> latest().isShowing() && title(latest()).equals("Reader Not Connected"));
        press(latest(), "Cancel");
        assertTrue(cancelled[0]);
        // Cancel both runs the completion and ends the alert, so it no longer reappears on later
        // unplugs.
        assertFalse(UgiUiUtil.isDisconnectedAlertActive());

        // the activity does it by itself while an inventory runs
        plugIn(true);
        waitUntil(ugi::isConnected);
        // With this flag set and an inventory running, the activity raises the disconnected alert
        // on its own, without startDisconnectedAlert.
        activity.setDisplayDialogIfDisconnected(true);
        ugi.startInventory(new UgiInventoryDelegate() {}, UgiRfidConfiguration.INVENTORY_DISTANCE);
        plugIn(false);
        waitUntil(() -> latest().isShowing() && title(latest()).equals("Reader Not Connected"));
        Dialog again = latest();
        plugIn(true);
        waitUntil(() -> ugi.isConnected() && !again.isShowing());
    }

    @Test
    public void inventoryHelpersStopWithAWaitingAlertAndExplainErrors() {
        ReaderStandIn.addTag("3000AAAA0000000000000001", null, null);
        Ugi ugi = connect();
        Activity a = ugi.getCurrentActivity();
        ugi.startInventory(new UgiInventoryDelegate() {}, UgiRfidConfiguration.INVENTORY_DISTANCE);
        // The test waits for scanning to start, so the stop below has a running inventory to stop.
        waitUntil(() -> ugi.getActiveInventory().isScanning());
        List<String> ran = new ArrayList<>();
        // The waiting alert stays up until the stop completes, and it is hidden before the
        // completion returns control to the test.
        UgiUiUtil.stopInventoryWithCompletionShowWaiting(a, () -> ran.add("stopped"));
        Dialog waiting = latest();
        assertEquals("Stopping inventory...", title(waiting));
        waitUntil(() -> !ran.isEmpty());
        assertFalse(waiting.isShowing() || UgiUiUtil.isWaitingShown());
        assertNull(ugi.getActiveInventory());
        // With no active inventory, the completion runs before the call returns, which is why the
        // list is checked immediately without waiting.
        UgiUiUtil.stopInventoryWithCompletionShowWaiting(a, () -> ran.add("nothing to stop"));
        assertEquals(List.of("stopped", "nothing to stop"), ran);

        Map<Integer, Integer> messages = Map.of(4, R.string.UgiInventoryErrorHfNotSupported,
                InventoryDidStopListener.UGI_INVENTORY_COMPLETED_BATTERY_TOO_LOW, R.string.UgiInventoryErrorBatteryLow,
                InventoryDidStopListener.UGI_INVENTORY_COMPLETED_TEMPERATURE_TOO_HIGH, R.string.UgiInventoryErrorTooHot,
                InventoryDidStopListener.UGI_INVENTORY_COMPLETED_REGION_NOT_SET, R.string.UgiInventoryErrorRegionNotSet,
                InventoryDidStopListener.UGI_INVENTORY_COMPLETED_ERROR_SENDING, R.string.UgiInventoryErrorErrorCommunicating);
        messages.forEach((code, id) -> assertEquals(app.getString(id), UgiUiUtil.getInventoryErrorMessage(code)));
        assertEquals("PD20 is not provisioned", UgiUiUtil.getInventoryErrorMessage(InventoryDidStopListener.UGI_INVENTORY_COMPLETED_NOT_PROVISIONED));
        // An unknown code produces a generic message with the code in parentheses.
        assertEquals("Unknown inventory error (42).", UgiUiUtil.getInventoryErrorMessage(42));
        // A lost connection is not reported as an error: no alert is shown and null is returned,
        // but the completion still runs.
        assertNull(UgiUiUtil.showInventoryError(a, InventoryDidStopListener.UGI_INVENTORY_COMPLETED_LOST_CONNECTION, () -> ran.add("no error")));
        Object error = UgiUiUtil.showInventoryError(a, InventoryDidStopListener.UGI_INVENTORY_COMPLETED_TEMPERATURE_TOO_HIGH, () -> ran.add("too hot"));
        assertEquals("The PD20 is too hot.", message(error));
        press(error, "OK");
        assertEquals(List.of("stopped", "nothing to stop", "no error", "too hot"), ran);

        // Entries are indexed by ordinal, so they must follow the declaration order of
        // TagAccessReturnValues. Entry 0 belongs to OK, which maps to null and is never read.
        int[] ids = {0, R.string.UgiTagAccessErrorWrongPassword, R.string.UgiTagAccessErrorPasswordRequired, R.string.UgiTagAccessErrorMemoryOverrun,
                R.string.UgiTagAccessErrorTagNotFound, R.string.UgiTagAccessErrorGeneral, R.string.UgiTagAccessErrorInventoryStopped,
                R.string.UgiTagAccessErrorRequiresAuthentication};
        for (UgiInventory.TagAccessReturnValues value : UgiInventory.TagAccessReturnValues.values())
            assertEquals(value == UgiInventory.TagAccessReturnValues.OK ? null : app.getString(ids[value.ordinal()]), UgiUiUtil.getTagAccessErrorMessage(value));

        // The message depends on the connection: a connected reader without barcode support gives
        // one text, and a disconnected reader gives the other.
        assertEquals("This reader does not support barcode scanning.", message(UgiUiUtil.showBarcodeError(a, null)));
        ugi.closeConnection();
        waitUntil(() -> !ugi.isConnected());
        assertEquals("The reader is not connected.", message(UgiUiUtil.showBarcodeError(a, null)));
    }

    @Test
    public void versionAlertShowsTheReaderAndTheSdk() {
        // The firmware version is set before connecting, so the reader reports it to the alert.
        ReaderStandIn.setFirmwareVersion(1, 8, 7);
        Ugi ugi = connect();
        Object alert = UgiUiUtil.showVersionAlert(ugi.getCurrentActivity(), "Versions", true);
        // The firmware line arrives after the alert is first shown, so the test waits for the
        // message to be updated before reading it.
        waitUntil(() -> message(alert).contains("Firmware"));
        String text = message(alert);
        assertTrue(text, text.contains("Android model: " + Build.MODEL));
        assertTrue(text, text.contains("Reader: " + ugi.getReaderHardwareModel() + ", serial number " + ugi.getReaderSerialNumber() + "\nFirmware: 1.8.7"));
        assertTrue(text, text.contains("SDK: 1.7.17 ("));
        assertTrue(text, text.contains("Reader protocol: " + ugi.getReaderProtocolVersion()));
        press(alert, "OK");
    }
}
