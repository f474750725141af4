/*
 * Prints what the app shows at start: every file in stubs/www is served, MainActivity is launched,
 * and the loaded URL, the latest alert dialog with its negative and positive buttons, and each
 * notification title go to standard output.
 */
package com.telvolio.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** The start: the update server serves stubs/www, MainActivity starts, and what the screen shows is printed. */
public class Start extends AppTest {

    @Test
    public void show() throws Exception {
        // The path is relative to the working directory, and each entry is read as a text file.
        for (File file : new File("stubs/www").listFiles()) serve(file.getName(), Files.readString(file.toPath()));
        System.out.println("page: " + shadowOf(browser(start())).getLastLoadedUrl());
        // The fixed sleep lets background requests finish; the single idle then runs what they
        // posted to the main looper.
        Thread.sleep(1000);
        waitFor(() -> true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            // -2 and -1 are BUTTON_NEGATIVE and BUTTON_POSITIVE, so the neutral button (-3) is
            // never printed, and buttons with empty text are skipped.
            for (int button = -2; button < 0; button++) {
                if (dialog.getButton(button).getText().length() > 0) System.out.println("button: " + dialog.getButton(button).getText());
            }
        }
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
        }
    }
}
