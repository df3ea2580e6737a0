/*
 * Walks the app from its splash screen under Robolectric and prints each screen's visible texts.
 * Each loop pass handles the current activity by type. It then stops on a showing alert dialog or
 * builds the next started activity from its intent. The first screen that is neither the splash
 * screen nor the login screen is printed after the main looper has run for a while, and that ends
 * the walk.
 */
package com.drarivio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.LoginActivity;
import com.drarivio.android.ui.activities.SplashScreen;
import com.drarivio.testsupport.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the app's launcher activity under Robolectric against the platform
 * server stand-in, prints each screen it reaches (activity and visible texts), and signs in on the login page as
 * -Dstart.user / -Dstart.password (a seeded user by default).
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() throws InterruptedException {
        // setup drives the activity through create, start and resume.
        Activity screen = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // screen becomes null when the previous activity started nothing, which ends the walk.
        while (screen != null) {
            // An effectively final copy, so the lambdas below can capture it.
            Activity current = screen;
            if (current instanceof SplashScreen) {
                // Waits until the splash screen either starts the next activity or shows a dialog.
                // peek leaves the intent in place for getNextStartedActivity below.
                waitFor(() -> shadowOf(current).peekNextStartedActivity() != null || isShowing(ShadowAlertDialog.getLatestAlertDialog()));
                print(current);
            } else if (current instanceof LoginActivity) {
                print(current);
                ((EditText) current.findViewById(R.id.username)).setText(System.getProperty("start.user", "alice"));
                ((EditText) current.findViewById(R.id.password)).setText(System.getProperty("start.password", "wonderland"));
                // Only the user name is echoed; the password is never printed.
                System.out.println("  (signing in as " + System.getProperty("start.user", "alice") + ")");
                // The login layout's sign-in button uses the platform id button1.
                current.findViewById(android.R.id.button1).performClick();
                waitFor(() -> shadowOf(current).peekNextStartedActivity() != null || isShowing(ShadowAlertDialog.getLatestAlertDialog()));
            } else {
                // 20 rounds advance the main looper 100 ms each and sleep 50 ms of real time each,
                // about 2 s of looper time in all. Background results posted to the main thread
                // can land before the screen is printed.
                for (int i = 0; i < 20; i++) {
                    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                    Thread.sleep(50);
                }
                print(current);
                return;
            }
            // Checked after both the splash and login steps, so an error dialog ends the walk with
            // its title and message.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (isShowing(dialog)) {
                System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
                return;
            }
            // get removes the intent, so it is not found again on the next pass.
            Intent next = shadowOf(current).getNextStartedActivity();
            // The intent must name its component explicitly; its class is loaded by name.
            screen = next == null ? null : Robolectric.buildActivity(activityClass(next), next).setup().get();
        }
    }

    private static boolean isShowing(AlertDialog dialog) {
        // Progress dialogs are excluded, so a loading spinner does not stop the walk.
        return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("[screen] " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts));
    }

    private static void collectTexts(View view, List<String> texts) {
        // Hidden views are skipped together with everything inside them.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty field shows its hint instead, so blank inputs still show what they ask for.
            if (text.length() == 0 && view instanceof EditText)
                text = ((EditText) view).getHint();
            // Newlines are flattened so each screen prints on one line.
            if (text != null && text.length() > 0)
                texts.add(text.toString().replace('\n', ' '));
        }
        // Depth-first, so texts appear in the order the views are laid out in the tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
