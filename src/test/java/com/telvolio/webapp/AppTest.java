/*
 * Base class for the Robolectric app tests. One temp folder is served by UpdateServer on port
 * 18080 for the whole JVM, and each test empties it before writing its own files with serve().
 * Each test fetches the AppConfig singleton before any activity starts. After the test, reset()
 * destroys the activity, clears that singleton and clears the stub sign-in user, so config edits
 * and sign-ins do not carry into the next test. Subclasses call start() to launch MainActivity,
 * then inspect it with browser() and waitFor().
 */
package com.telvolio.webapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.telvolio.stubs.SignInService;
import com.telvolio.stubs.UpdateServer;
import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.config.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The update server from stubs/ on a temp folder; MainActivity started as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static File www;
    Application app = RuntimeEnvironment.getApplication();
    AppConfig config;
    ActivityController<MainActivity> controller;

    @Before
    public void serveFolder() throws Exception {
        // The server binds the port once per JVM, so the static folder and server are shared by
        // every test class.
        if (www == null) {
            www = Files.createTempDirectory("www").toFile();
            UpdateServer.start(www, 18080);
        }
        for (File f : www.listFiles()) f.delete();
        UpdateServer.requests.clear();
        config = AppConfig.getInstance(app);
    }

    @After
    public void reset() throws Exception {
        if (controller != null) controller.destroy();
        // Nulling the private static field makes the next getInstance build a fresh config,
        // dropping flags a test switched off.
        Field f = AppConfig.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        SignInService.user = null;
    }

    void serve(String name, String text) throws Exception {
        Files.writeString(new File(www, name).toPath(), text);
    }

    MainActivity start() {
        // setup() drives create, start, resume and visible as the launcher would.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    static WebView browser(Activity activity) {
        // Takes the first child of the content view to be the WebView.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Each round drains the main looper, then checks, then sleeps 10 ms, so background threads get
     * about 5 s before failure; waitFor(() -> true) is a single drain.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
