/*
 * Runs ExampleActivity end to end under Robolectric with no device. main runs the single test
 * through JUnitCore and exits with 0 or 1 depending on the outcome. runExample points UgiServer at
 * a ServerStandIn and loads the tags from the file into ReaderStandIn. It starts the activity with
 * the microphone permission granted and sends a headset-plug broadcast. waitUntil then pumps the
 * main looper until the reader is connected and enough cells exist. After that the test prints the
 * results, draws the window to a PNG, and closes the connection before stopping the server.
 */
package com.nordalio.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.nordalio.api.ReaderStandIn;
import com.nordalio.api.Ugi;
import com.nordalio.api.UgiServer;
import com.nordalio.stubs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the example app under Robolectric, doing the host's part: starts the server replacement,
 * puts the tags of a file (one a line: EPC hex, then optional TID and user memory hex) in the
 * stand-in reader's field, starts the activity, plugs the reader in, lets the inventory run,
 * prints the connection state and each tag found, and saves a screenshot.
 * Usage: mvn -q test-compile exec:exec@example -Dtags=example/tags.txt
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRunner {
    public static void main(String[] args) {
        // A failed test prints its stack trace to stderr, and the process exit status reports
        // success or failure to the shell.
        Result result = JUnitCore.runClasses(ExampleRunner.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void runExample() throws Exception {
        ServerStandIn server = new ServerStandIn();
        UgiServer.getSingleton().setServerUrlBase(server.start());
        ReaderStandIn.reset();
        // The path comes from the "tags" system property, or example/tags.txt when the property is
        // unset. It is resolved against the working directory.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("tags", "example/tags.txt")));
        int tagCount = 0;
        for (String line : lines) {
            // A blank line splits into a single empty part, so it is skipped along with lines
            // starting with "#". Example: "E200 A1 B2" adds EPC E200, TID A1 and user memory B2.
            // "E200" alone passes null for both TID and user memory.
            String[] parts = line.trim().split("\\s+");
            if (parts[0].isEmpty() || parts[0].startsWith("#"))
                continue;
            ReaderStandIn.addTag(parts[0], parts.length > 1 ? parts[1] : null, parts.length > 2 ? parts[2] : null);
            // Only accepted lines are counted, which gives the number of cells to wait for.
            tagCount++;
        }

        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the activity starts, because onResume opens the
        // connection. ConfigurationUiTest shows that a refusal keeps the reader from connecting.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The broadcast is sent after setup, so onResume has already opened the connection. The
        // extras state 1 and microphone 1 report a headset with a microphone as plugged in.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));

        final int expected = tagCount;
        // Waits at most 20 seconds and then continues even if the condition never held, so the
        // printed output shows what was actually reached.
        waitUntil(() -> Ugi.getSingleton().isConnected() && activity.getTagCellCount() >= expected, 20000);
        // The condition is never true, so this just pumps the looper for the full 500 ms.
        waitUntil(() -> false, 500); // a few more inventory rounds
        System.out.println("Connection state: " + Ugi.getSingleton().getConnectionState());
        System.out.println("Reader: " + Ugi.getSingleton().getReaderDescription());
        for (int i = 0; i < activity.getTagCellCount(); i++)
            System.out.println("Tag found: " + activity.getTagCell(i).getTitle());

        View root = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1x1, because Bitmap.createBitmap rejects a zero width
        // or height, which a view that has not been laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist under the working
        // directory.
        try (FileOutputStream out = new FileOutputStream("target/example-screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/example-screenshot.png");
        // The connection is closed while the server is still running, and the server is stopped
        // last.
        Ugi.getSingleton().closeConnection();
        server.stop();
    }

    // runs the main looper until the condition holds or the time is up
    private static void waitUntil(BooleanSupplier condition, long ms) throws InterruptedException {
        // The deadline is wall-clock time, and the condition is checked before every pass, so the
        // method returns at once when the condition already holds. On timeout it returns quietly
        // without failing.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass advances the main looper by 10 ms and also sleeps 10 ms of real time, so
            // work on other threads can progress between checks.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
