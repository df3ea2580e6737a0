/*
 * Robolectric tests for the main activity and the fragment host: the navigation drawer rows and
 * the web pages they open, the About page's tap sequence to service settings, the share entry's
 * text, logout, and the ad slot. startMain loads settings, signs in and builds MainActivity. pick
 * clicks a drawer row by its title, runs the main looper so the fragment change commits, then
 * returns the fragment in android.R.id.custom. The ad tests count VIEW_PROMO metrics on the server
 * to learn how many ads were loaded.
 */
package com.drarivio.android.ui.activities;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.fragments.AboutFragment;
import com.drarivio.android.ui.fragments.DealsFragment;
import com.drarivio.android.ui.fragments.ProfileFragment;
import com.drarivio.android.ui.fragments.WebViewFragment;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.testsupport.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

    private MainActivity startMain() {
        waitForSettings();
        signIn("alice", "wonderland");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static List<TextView> rows(MainActivity main) {
        // Only TextView children of the drawer count as rows; any other child is skipped.
        ViewGroup drawer = main.findViewById(R.id.navigation_drawer);
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getChildCount(); i++)
            if (drawer.getChildAt(i) instanceof TextView)
                rows.add((TextView) drawer.getChildAt(i));
        return rows;
    }

    private static Fragment pick(MainActivity main, String title) {
        for (TextView row : rows(main))
            if (row.getText().toString().equals(title))
                row.performClick();
        // Fragment transactions run on the main looper, so without idling it the old fragment
        // would still be found.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(android.R.id.custom);
    }

    private static String loadedUrl(Fragment fragment) {
        // Robolectric's WebView shadow records the last URL asked for without loading any page.
        return shadowOf((android.webkit.WebView) fragment.getView().findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void drawerListsSettingsRowsAndOpensWebPages() {
        MainActivity main = startMain();
        List<String> titles = new ArrayList<>();
        for (TextView row : rows(main))
            titles.add(row.getText().toString());
        // Both the titles and their order come from the server's settings, and the first page
        // shown is the deals list.
        assertEquals(Arrays.asList("Deals", "Locations", "Our Site", "About", "Profile", "Help"), titles);
        assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.custom) instanceof DealsFragment);

        Fragment help = pick(main, "Help");
        assertTrue(help instanceof WebViewFragment);
        assertEquals("http://127.0.0.1:8765/files/help.html", loadedUrl(help));
        // Help asks for no ad in its arguments
        assertEquals(View.GONE, help.getView().findViewById(R.id.bottom_adview).getVisibility());

        Fragment site = pick(main, "Our Site");
        assertEquals("http://127.0.0.1:8765/files/about.html", loadedUrl(site));
        assertEquals(View.VISIBLE, site.getView().findViewById(R.id.bottom_adview).getVisibility());
    }

    @Test
    public void aboutTapSequenceOpensServiceSettingsWhoseSwitchChangesTheNextStart() {
        MainActivity main = startMain();
        View about = pick(main, "About").getView();
        // The About page shows the app version name, here "1.0".
        assertEquals("1.0", ((TextView) about.findViewById(R.id.version_name)).getText().toString());

        // Five taps on the two lines in this exact order open the service settings screen.
        for (int line : new int[]{R.id.line1, R.id.line2, R.id.line2, R.id.line1, R.id.line2})
            about.findViewById(line).performClick();
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ServiceSettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());

        ServiceSettingsActivity settings = Robolectric.buildActivity(ServiceSettingsActivity.class, settingsIntent).setup().get();
        ((SwitchCompat) settings.findViewById(R.id.qa_environment)).performClick();

        // the next start
        ((DrarivioApplication) RuntimeEnvironment.getApplication()).onCreate();
        // After the QA switch, startup uses the QA API key, and the settings loaded with it report
        // the environment name Testing.
        assertEquals("briefcase-qa-key", Drarivio.getApiKey());
        waitFor(() -> "Testing".equals(Drarivio.getSettings().getString("environmentName", null)));
    }

    @Test
    public void shareEntryCarriesAppStoreText() throws Exception {
        MainActivity main = startMain();
        // the share entry's provider hands its intent to the (package-private) chooser model of its history file
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        // The chooser model's get(Context, String) and getIntent are package-private, so they are
        // reached through reflection after setAccessible.
        Method get = model.getDeclaredMethod("get", android.content.Context.class, String.class);
        Method getIntent = model.getDeclaredMethod("getIntent");
        get.setAccessible(true);
        getIntent.setAccessible(true);
        // Fetches the model for the default share history file and reads the intent the share
        // provider gave it.
        Intent share = (Intent) getIntent.invoke(get.invoke(null, main, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        assertEquals("I would like to recommend Briefcase", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I would like to recommend Briefcase. Download it here https://store.example/briefcase .",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // on the Profile page, Share is not the profile's Edit
        ProfileFragment profile = (ProfileFragment) pick(main, "Profile");
        // Clicks the item with id Menu.FIRST + 100 on the Profile page, and the profile must stay
        // read-only afterwards.
        shadowOf(main).clickMenuItem(Menu.FIRST + 100);
        assertTrue(!profile.isEditable());
    }

    @Test
    public void logoutClearsUserAndReturnsToSplash() {
        MainActivity main = startMain();
        // Logout ends the process, so this manager turns System.exit into a SecurityException
        // while allowing every other permission.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            main.findViewById(android.R.id.closeButton).performClick();
            // Reaching this line means logout returned without trying to exit.
            fail("logout should end the process");
        } catch (SecurityException expected) {
        } finally {
            // Removing the manager in finally lets the later tests run without it, whatever
            // happened above.
            System.setSecurityManager(null);
        }
        assertNull(Drarivio.getUsername());
        // The splash screen is started from the application context, so its intent is read from
        // the application's shadow.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void adSlotShowsSeededAdAndClickRunsItsAction() {
        waitForSettings();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrarivioFragmentActivity.class)
                .putExtra(DrarivioFragmentActivity.EXTRA_FRAGMENT_CLASS_NAME, AboutFragment.class.getName());
        DrarivioFragmentActivity activity = Robolectric.buildActivity(DrarivioFragmentActivity.class, intent).setup().get();
        ViewGroup slot = activity.findViewById(R.id.bottom_adview);
        // The About page hosted alone must still show the ad slot.
        assertEquals(View.VISIBLE, slot.getVisibility());

        // the ad answers a click once the server has handed it over
        waitFor(() -> {
            slot.getChildAt(0).performClick();
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        // The ad's action opens about.html in WebViewActivity.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/files/about.html", opened.getDataString());
    }

    @Test
    public void adSlotLoadsOneAdEachCycle() {
        waitForSettings();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrarivioFragmentActivity.class)
                .putExtra(DrarivioFragmentActivity.EXTRA_FRAGMENT_CLASS_NAME, AboutFragment.class.getName());
        // Only setup is needed, because the test watches the ad loads on the server rather than
        // the activity.
        Robolectric.buildActivity(DrarivioFragmentActivity.class, intent).setup();
        // the fragment sets the ad context before the slot is attached, and the attach loads it again
        waitFor(() -> adsShown() == 2);

        // Moving the looper clock forward 60 seconds lets the slot's next cycle run, so the count
        // rises to at least 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> adsShown() >= 3);
        // A further real second passes to show that no extra load arrives, after which the count
        // must be exactly 3.
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(3, adsShown());
    }

    private static long adsShown() {
        // Each ad the slot shows stores a VIEW_PROMO metric on the server, and these are counted.
        return records("metrics").stream().filter(m -> m.get("type").getAsString().equals("VIEW_PROMO")).count();
    }
}
