/*
 * Exercises the SDK's UI classes inside Robolectric activities: theme colors spread through
 * AppActivity to tagged views, activity transitions with data passed in and handed back, PD67 side
 * keys, the title bar, the battery status icon, the tag cell's read history drawing, and widgets
 * set up from XML attributes. Each test creates the Ugi singleton first, directly or through
 * connect or createOnQuietPhone, before it builds any view. The reader-backed tests drive the
 * simulated reader through ReaderStandIn's static setters and then wait with waitUntil for a
 * condition, because the reader's answers come from background threads and are posted to the main
 * thread.
 */
package com.nordalio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordalio.stubs.ServerStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class UiViewsTest extends SdkTestBase {
    /**
     * State set of an enabled, pressed view, used to ask a ColorStateList for its pressed color;
     * the default 0 passed with it makes a missing pressed entry fail the color assertion instead
     * of matching.
     */
    private static final int[] PRESSED = {android.R.attr.state_enabled, android.R.attr.state_pressed};

    /**
     * Replaces the activity's content with a horizontal LinearLayout holding the views in order,
     * so they sit in the activity's window, where the theme setters and getTitleView/getFooterView
     * look for them.
     */
    private static void content(Activity a, View... views) {
        LinearLayout layout = new LinearLayout(a);
        for (View v : views)
            layout.addView(v);
        a.setContentView(layout);
    }

    /**
     * Gives the resource id that Robolectric records for the image view's current drawable, so a
     * test can tell which R.drawable icon the view shows.
     */
    private static int image(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void themeColorsRestyleTheActivitysViews() {
        Ugi.createSingleton(app, null);
        AppActivity a = startActivity();
        UgiButton button = new UgiButton(a, null), outlined = new UgiButton(a, null);
        // The tag string decides what the theme does to a view: the button tagged with the border
        // tag gets a stroked GradientDrawable in the theme color, the plain button only takes the
        // button colors.
        outlined.setTag("UgiButton_button_border");
        EditText edit = new EditText(a), plainEdit = new EditText(a);
        // Only the tagged EditText is restyled; plainEdit has no tag and keeps a background that
        // is not a GradientDrawable.
        edit.setTag("UgiEditText");
        CheckBox box = new CheckBox(a);
        box.setTag("UgiCheckbox");
        UgiSegmentedControl segments = new UgiSegmentedControl(a, null);
        segments.setSegments(new String[] {"A", "B"}, false);
        // With index 0 selected, segment 0 takes the text color on the theme color and segment 1
        // the text color on the background.
        segments.setSelectedIndex(0, false);
        content(a, button, outlined, edit, plainEdit, box, segments);
        // The colors are set after the views are already in the content, so the setters must
        // restyle views that exist, not only ones created later.
        a.setThemeColor(Color.RED);
        a.setButtonColor(Color.GREEN);
        a.setButtonPressedColor(Color.BLUE);
        a.setTextColorOnThemeColor(Color.YELLOW);
        a.setTextColorOnBackground(Color.CYAN);
        assertEquals(Color.GREEN, button.getCurrentTextColor());
        // Pressed state gives the button pressed color, while the default state read by
        // getCurrentTextColor gives the button color.
        assertEquals(Color.BLUE, button.getTextColors().getColorForState(PRESSED, 0));
        assertEquals(Color.RED, shadowOf((GradientDrawable) outlined.getBackground()).getStrokeColor());
        assertEquals(Color.RED, shadowOf((GradientDrawable) edit.getBackground()).getStrokeColor());
        assertFalse(plainEdit.getBackground() instanceof GradientDrawable);
        assertEquals(Color.RED, box.getButtonTintList().getDefaultColor());
        assertEquals(Color.YELLOW, ((TextView) segments.getChildAt(0)).getCurrentTextColor()); // the selected segment
        assertEquals(Color.CYAN, ((TextView) segments.getChildAt(1)).getCurrentTextColor());
    }

    /**
     * Activity that records the PD67 side-key callbacks in order, so the key test can see which
     * keys reached it; also the target the transition tests start and finish.
     */
    public static class SecondActivity extends AppActivity {
        final List<String> keys = new ArrayList<>();

        @Override
        public void onPD67LeftButton() {
            keys.add("left");
        }

        @Override
        public void onPD67RightButton() {
            keys.add("right");
        }
    }

    /** Starts, over the activity, the one it asked for. */
    private static ActivityController<SecondActivity> next(ActivityController<?> from) {
        // The caller pauses first, as it does on a device when another activity comes up over it.
        from.pause();
        // The new activity is built from the intent the caller started, so getDataPassedIn sees
        // what startActivityWithTransition put into it.
        ActivityController<SecondActivity> c = Robolectric.buildActivity(SecondActivity.class, shadowOf(from.get()).peekNextStartedActivity()).setup();
        // Marks the new activity as not the task's root, as one started over another is on a
        // device.
        shadowOf(c.get()).setIsTaskRoot(false);
        return c;
    }

    /** The finished activity goes and the one under it comes back. */
    private static void finish(ActivityController<?> top, ActivityController<?> under) {
        // Fails unless the code under test itself called finish on the top activity.
        assertTrue(top.get().isFinishing());
        // Lifecycle in the order Android uses when the top activity finishes: top pauses, the one
        // under it resumes, then top stops and is destroyed.
        top.pause();
        under.resume();
        top.stop().destroy();
    }

    @Test
    public void activitiesStartWithATransitionAndGoBackWithData() {
        Ugi.createSingleton(app, null);
        ActivityController<AppActivity> first = Robolectric.buildActivity(AppActivity.class).setup();
        List<Object> back = new ArrayList<>();
        // back::add collects what the second activity hands back, so the list can be checked once
        // the result has been delivered.
        first.get().startActivityWithTransition(SecondActivity.class, "in", back::add);
        assertEquals(R.anim.ugi_slide_enter_right, shadowOf(first.get()).getPendingTransitionEnterAnimationResourceId());
        ActivityController<SecondActivity> second = next(first);
        // Taken before the result is delivered, because receiveResult needs the intent that
        // started the activity for a result in order to find its request code.
        ShadowActivity.IntentForResult started = shadowOf(first.get()).getNextStartedActivityForResult();
        assertEquals("in", second.get().getDataPassedIn());
        second.get().goBackWithData("out");
        assertEquals(R.anim.ugi_slide_exit_right, shadowOf(second.get()).getPendingTransitionExitAnimationResourceId());
        // The second activity's result code and data are delivered to the first by hand through
        // receiveResult; after finish the callback must have received "out".
        shadowOf(first.get()).receiveResult(started.intent, shadowOf(second.get()).getResultCode(), shadowOf(second.get()).getResultIntent());
        finish(second, first);
        assertEquals(List.of("out"), back);

        // Second round: started without data or callback, and left through the title bar's back
        // button once configureTitleViewNavigation has wired it to the activity.
        first.get().startActivityWithTransition(SecondActivity.class);
        second = next(first);
        UgiTitleView title = new UgiTitleView(second.get(), null);
        second.get().configureTitleViewNavigation(title);
        title.findViewById(R.id.ugi_title_bar_back_button).performClick(); // goes back
        finish(second, first);

        // Third round: finishToRootOrSpecificActivity with null finishes the stacked activity and
        // runs the completion, which sets atRoot.
        first.get().startActivityWithTransition(SecondActivity.class);
        second = next(first);
        boolean[] atRoot = {false};
        UgiUiActivity.finishToRootOrSpecificActivity(null, () -> atRoot[0] = true);
        finish(second, first);
        assertTrue(atRoot[0]);
        first.pause().stop().destroy();
    }

    @Test
    public void pd67SideKeysGoToTheActivity() throws Exception {
        Ugi.createSingleton(app, null);
        SecondActivity a = startActivity(SecondActivity.class);
        KeyEvent left = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
        // Before the model is switched the left key-up is not consumed, which is the baseline for
        // the PD67 checks.
        assertFalse(a.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, left));
        Field known = DeviceInfo.class.getDeclaredField("isPD67_initialized"); // read once per process, from the model
        known.setAccessible(true);
        try {
            ShadowBuild.setModel("TURCK-PD67");
            // Clearing the flag makes DeviceInfo read the model again at the next key event, now
            // the PD67 model set just above.
            known.setBoolean(null, false);
            // On the PD67 the DPAD left and right key-ups are consumed and become onPD67LeftButton
            // and onPD67RightButton calls, recorded in keys in that order.
            assertTrue(a.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, left));
            assertTrue(a.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT)));
            assertEquals(List.of("left", "right"), a.keys);
        } finally {
            // Cleared again so later tests in the same process read their own model instead of
            // keeping the PD67 answer.
            known.setBoolean(null, false);
        }
    }

    @Test
    public void titleBarShowsTitleButtonsStatusAndSearchingWhileScanning() {
        // A tag in the field and a connected reader are needed for the last part, which runs an
        // inventory to start the searching animation.
        ReaderStandIn.addTag("3000AAAA0000000000000001", null, null);
        Ugi ugi = connect();
        Activity a = ugi.getCurrentActivity();
        UgiTitleView title = new UgiTitleView(a, null);
        // The title and footer ids are the ones the activity looks up for getTitleView and
        // getFooterView; without them the assertSame checks fail.
        title.setId(R.id.ugi_title_view);
        UgiFooterView footer = new UgiFooterView(a);
        footer.setId(R.id.ugi_footer_view);
        content(a, title, footer);
        assertSame(title, ((UgiUiActivity) a).getTitleView());
        assertSame(footer, ((UgiUiActivity) a).getFooterView());
        TextView text = title.findViewById(R.id.ugi_title_bar_title);
        title.setTheTitle("Tags");
        assertEquals("Tags", text.getText().toString());
        title.setTitleImage(R.drawable.ugi_btn_back);
        assertEquals(View.VISIBLE, title.findViewById(R.id.ugi_title_bar_title_image).getVisibility());
        List<String> ran = new ArrayList<>();
        View backButton = title.findViewById(R.id.ugi_title_bar_back_button), right = title.findViewById(R.id.ugi_title_bar_right_button);
        // The back button starts invisible; performClick still runs its completion, so the click
        // checks the handler, not what a user could tap.
        assertEquals(View.INVISIBLE, backButton.getVisibility());
        title.setBackButtonCompletion(() -> ran.add("back"));
        backButton.performClick();
        // NULL_COLOR leaves the colors unset; a non-zero image with an action gives a right button
        // whose click runs the action.
        title.setRightButton(R.drawable.ugi_btn_back, UgiUiUtil.NULL_COLOR, 0, UgiUiUtil.NULL_COLOR, () -> ran.add("right"));
        right.performClick();
        assertEquals(List.of("back", "right"), ran);
        // An image of 0 with no action hides the right button entirely (GONE), not just INVISIBLE.
        title.setRightButton(0, UgiUiUtil.NULL_COLOR, 0, UgiUiUtil.NULL_COLOR, null);
        assertEquals(View.GONE, right.getVisibility());
        View status = title.findViewById(R.id.ugi_title_bar_status_view);
        assertEquals(View.VISIBLE, status.getVisibility());
        title.setHideBatteryStatusIndicator(true);
        assertEquals(View.GONE, status.getVisibility());

        ImageView waves = title.findViewById(R.id.ugi_title_bar_searching_animation);
        // Turning the animation on does not show it while idle; the waves stay INVISIBLE until an
        // inventory runs.
        title.setDisplayWaveAnimationWhileScanning(true);
        assertEquals(View.INVISIBLE, waves.getVisibility());
        ugi.startInventory(new UgiInventoryDelegate() {}, UgiRfidConfiguration.INVENTORY_DISTANCE);
        // Waited for, since the inventory state arrives asynchronously; the waves must be both
        // shown and running their AnimationDrawable.
        waitUntil(() -> waves.getVisibility() == View.VISIBLE && ((AnimationDrawable) waves.getBackground()).isRunning());
        ugi.getActiveInventory().stopInventory();
        // Stopping the inventory hides the waves again and stops the animation.
        waitUntil(() -> waves.getVisibility() == View.INVISIBLE && !((AnimationDrawable) waves.getBackground()).isRunning());
    }

    /** A phone whose saved link setting (from the server) the reader does not answer: it stays connecting. */
    static Ugi createOnQuietPhone(ServerStandIn server) {
        // The entry for model QUIET-1 carries a 22050 samples/s audio setting; ReaderStandIn's
        // linkWorks accepts only 44100 or 48000, so a handshake at that setting never gets an
        // answer.
        server.addDevice("{\"name\":\"Quiet\",\"models\":[\"QUIET-1\"],\"configuration\":{\"jackOnTop\":false,"
                + "\"alwaysHaveAudioFocus\":false,\"audioConnectionParams\":{\"sampleRate\":22050}}}");
        // Set before createSingleton, so the singleton is created on a phone of this model.
        ShadowBuild.setModel("QUIET-1");
        return Ugi.createSingleton(RuntimeEnvironment.getApplication(), new UgiDefaultConfigurationUi());
    }

    @Test
    public void statusIconShowsTheConnectionAndTheBatteryFromThePeriodicReport() {
        Ugi ugi = createOnQuietPhone(server);
        Activity a = startActivity();
        UgiStatusImageView status = new UgiStatusImageView(a, null);
        content(a, status);
        // the window manager tells a shown window that it is visible; Robolectric's leaves it hidden
        a.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Before openConnection the icon shows the not-connected image.
        waitUntil(() -> image(status) == R.drawable.ugi_battery_not_connected);
        plugIn(true);
        ugi.openConnection();
        // With the quiet setting the handshake never completes, so the icon stays on connecting.
        waitUntil(() -> image(status) == R.drawable.ugi_battery_connecting);
        ugi.forceAudioReconfiguration(); // automatic configuration finds a setting that works
        waitUntil(() -> image(status) == R.drawable.ugi_battery4); // 80%
        ReaderStandIn.setBattery(30, false, false);
        ReaderStandIn.setTemperature(ReaderStandIn.TEMPERATURE_LIMIT_C);
        // 30% with the temperature at the limit gives the level-1 hot icon.
        waitUntil(() -> image(status) == R.drawable.ugi_battery1_hot);
        // 52 degrees is at or above limit-10 (50) but below limit-5 (55), so the report flags the
        // warm band; with charging on external power that gives the warm charging icon.
        ReaderStandIn.setTemperature(ReaderStandIn.TEMPERATURE_LIMIT_C - 8);
        ReaderStandIn.setBattery(30, true, true);
        waitUntil(() -> image(status) == R.drawable.ugi_battery_charging_warm);
        // Once the reader cannot measure its battery while scanning, a running inventory shows the
        // scanning icon instead of a battery level.
        ReaderStandIn.setBatteryWhileScanning(false);
        ugi.startInventory(new UgiInventoryDelegate() {}, UgiRfidConfiguration.INVENTORY_DISTANCE);
        waitUntil(() -> image(status) == R.drawable.ugi_battery_scanning);
        ugi.getActiveInventory().stopInventory();
        // Without a battery and in the white color, the icon shows the white connected image.
        ReaderStandIn.setHasBattery(false);
        status.setColor(Color.WHITE);
        waitUntil(() -> image(status) == R.drawable.ugi_white_battery_connected);
        a.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(false); // hidden: the icon ends its reports
        idle(50);
    }

    @Test
    public void tagCellShowsTheReadHistoryOfATagFoundByAnInventory() {
        ReaderStandIn.addTag("3000AAAA0000000000000001", null, null);
        Ugi ugi = connect();
        UgiTagCell cell = new UgiTagCell(ugi.getCurrentActivity(), null);
        content(ugi.getCurrentActivity(), cell);
        // The intersection cast lets one empty lambda be both the inventory delegate and an
        // InventoryHistoryIntervalListener; it compiles only because the two together have a
        // single abstract method.
        UgiInventory inventory = ugi.startInventory((UgiInventoryDelegate & UgiInventoryDelegate.InventoryHistoryIntervalListener) () -> {},
                UgiRfidConfiguration.INVENTORY_DISTANCE);
        // A tag may be reported before its read history exists, so the wait covers both a found
        // tag and its history.
        waitUntil(() -> !inventory.getTags().isEmpty() && inventory.getTags().get(0).getTagReadState().getReadHistory() != null);
        UgiTag tag = inventory.getTags().get(0);
        cell.setTitle(tag.getEpc().toString());
        cell.setDisplayTag(tag);
        UgiTagReadHistoryView history = cell.findViewById(R.id.ugi_tag_list_item_history);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertSame(tag, history.getDisplayTag());
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        // Laid out to 60x30 by hand, since draw is called straight onto a bitmap canvas and not
        // through the window.
        history.layout(0, 0, 60, 30);
        history.draw(canvas);
        assertTrue(shadowOf(canvas).getRectPaintHistoryCount() > 0); // a box for the reads of each interval
    }

    @Test
    public void historyViewOfATagWithoutReadHistoryDrawsNothing() {
        ReaderStandIn.addTag("3000AAAA0000000000000001", null, null);
        Ugi ugi = connect();
        // withHistoryDepth(0) asks for no read history, so the tag found has none for the view to
        // draw.
        UgiInventory inventory = ugi.startInventory(new InventoryTest.Recorder(), InventoryTest.config().withHistoryDepth(0).build());
        waitUntil(() -> !inventory.getTags().isEmpty());
        UgiTagReadHistoryView history = new UgiTagReadHistoryView(ugi.getCurrentActivity(), null);
        history.setDisplayTag(inventory.getTags().get(0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        history.layout(0, 0, 60, 30);
        history.draw(canvas);
        // No rectangles drawn, and no exception from drawing a tag without history.
        assertEquals(0, shadowOf(canvas).getRectPaintHistoryCount());
    }

    @Test
    public void widgetsTakeTheirSettingsFromXmlAttributesAndTheirCallers() {
        Ugi.createSingleton(app, null);
        Activity a = startActivity();
        // Colors given as XML attributes work as the theme setters do: the button color for normal
        // text, the pressed color for the pressed state.
        UgiButton button = new UgiButton(a, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.buttonColor, "#ff00ff00").addAttribute(R.attr.buttonPressedColor, "#ffff0000").build());
        assertEquals(Color.GREEN, button.getCurrentTextColor());
        assertEquals(Color.RED, button.getTextColors().getColorForState(PRESSED, 0));

        UgiSegmentedControl segments = new UgiSegmentedControl(a, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.segments, "@android:array/emailAddressTypes").addAttribute(R.attr.initialSelection, "2").build());
        assertEquals(4, segments.getChildCount());
        assertEquals("Home", ((TextView) segments.getChildAt(0)).getText().toString());
        assertEquals(2, segments.getSelectedIndex());
        List<Integer> changes = new ArrayList<>();
        segments.setSelectedIndexChangedListener(changes::add);
        // -1 clears the selection, and with notify true the listener receives -1.
        segments.setSelectedIndex(-1, true);
        assertEquals(-1, segments.getSelectedIndex());
        assertEquals(Integer.valueOf(-1), changes.get(changes.size() - 1));
        changes.clear();
        segments.setSelectedIndex(1, true);
        // With notify false the selection moves to 3 but the listener hears nothing, so only the
        // earlier 1 is recorded.
        segments.setSelectedIndex(3, false);
        assertEquals(3, segments.getSelectedIndex());
        assertEquals(List.of(1), changes);

        UgiSpinnerArrayAdapter<String> adapter = new UgiSpinnerArrayAdapter<>(a, List.of("one", "two"), android.R.style.TextAppearance_Large);
        // A null convertView makes the adapter inflate a new item; the text style given to the
        // constructor sets its size.
        TextView item = adapter.getView(1, null, new FrameLayout(a)).findViewById(R.id.ugi_spinner_item_text);
        assertEquals("two", item.getText().toString());
        assertEquals(22 * a.getResources().getDisplayMetrics().scaledDensity, item.getTextSize(), 1); // TextAppearance.Large: 22sp

        UgiListViewMaxHeight list = new UgiListViewMaxHeight(a);
        content(a, list);
        // An exact height of 100000 is far above half the screen, so the measured height shows the
        // cap: half the display's height.
        list.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100000, MeasureSpec.EXACTLY));
        Point size = new Point();
        a.getWindowManager().getDefaultDisplay().getSize(size);
        assertEquals(size.y / 2, list.getMeasuredHeight());
    }
}
