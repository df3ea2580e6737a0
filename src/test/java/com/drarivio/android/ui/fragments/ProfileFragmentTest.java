/*
 * Tests the profile screen hosted in DrarivioFragmentActivity: showing and saving fields, and
 * finishing an update after the screen is removed. It also covers rejecting a bad email, joining
 * and leaving groups, offering registration to an anonymous user and requesting a password reset.
 * openProfile stores the host in mActivity, which menu clicks rely on, so it must run first in
 * each test.
 */
package com.drarivio.android.ui.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.android.ui.activities.GroupSelectionActivity;
import com.drarivio.android.ui.messaging.DrarivioMessagingService;
import com.drarivio.sdk.entities.UserBuilder;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;
import com.drarivio.testsupport.AppTestCase;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileFragmentTest extends AppTestCase {

    /**
     * Menu item ids sent to the host. EDIT makes the fields editable and SUBMIT sends them, as the
     * tests use them.
     */
    private static final int EDIT = 1, SUBMIT = 2;

    /**
     * Replaced on each openProfile call.
     */
    private DrarivioFragmentActivity mActivity;

    private ProfileFragment openProfile() {
        Intent intent = new Intent().putExtra(DrarivioFragmentActivity.EXTRA_FRAGMENT_CLASS_NAME, ProfileFragment.class.getName());
        mActivity = Robolectric.buildActivity(DrarivioFragmentActivity.class, intent).setup().get();
        return (ProfileFragment) mActivity.getSupportFragmentManager().findFragmentByTag(ProfileFragment.class.getName());
    }

    private static EditText edit(ProfileFragment profile, String field) {
        return profile.findView(field).findViewById(android.R.id.edit);
    }

    /**
     * Returns the stored user record, or null when there is none. Tests re-read it after each
     * change rather than keeping a copy.
     */
    private static JsonObject user(String username) {
        return server().store().user(username);
    }

    @Test
    public void showsTheSeededFieldsAndSavesAnEdit() {
        waitForSettings();
        signIn("alice", "wonderland");
        ProfileFragment profile = openProfile();
        assertEquals("Alice", edit(profile, "firstName").getText().toString());
        assertEquals("alice@briefcase.example", edit(profile, "email").getText().toString());

        // merchantId is set only on the stored record, so the later check shows the save kept a
        // field the form never loaded.
        user("alice").addProperty("merchantId", 7);
        shadowOf(mActivity).clickMenuItem(EDIT);
        edit(profile, "firstName").setText("Alicia");
        shadowOf(mActivity).clickMenuItem(SUBMIT);
        waitFor(() -> user("alice").get("firstName").getAsString().equals("Alicia"));
        assertEquals(7, user("alice").get("merchantId").getAsInt());
        assertTrue(DrarivioMessagingService.isEnabled(mActivity));

        // The user held by Drarivio catches up separately from the store, hence a second wait
        // before the profile is reopened.
        waitFor(() -> "Alicia".equals(Drarivio.getUser().getFirstName()));
        assertEquals("Alicia", edit(openProfile(), "firstName").getText().toString());
    }

    @Test
    public void leavingWhileTheUpdateRunsStillFinishesIt() {
        waitForSettings();
        signIn("alice", "wonderland");
        ProfileFragment profile = openProfile();
        shadowOf(mActivity).clickMenuItem(EDIT);
        edit(profile, "firstName").setText("Alicia");
        // Submitting and removing the fragment both happen while the server's monitor is held, so
        // the fragment is gone before the reply. The wait then shows the reply still ran and left
        // the field disabled.
        synchronized (server()) { // the update's reply waits until the screen is left
            shadowOf(mActivity).clickMenuItem(SUBMIT);
            mActivity.getSupportFragmentManager().beginTransaction().remove(profile).commitNow();
        }
        waitFor(() -> !edit(profile, "firstName").isEnabled());
        assertTrue(DrarivioMessagingService.isEnabled(mActivity));
    }

    @Test
    public void invalidEmailShowsItsErrorAndSavesNothing() {
        waitForSettings();
        signIn("alice", "wonderland");
        ProfileFragment profile = openProfile();
        shadowOf(mActivity).clickMenuItem(EDIT);
        edit(profile, "email").setText("not-an-email");
        edit(profile, "firstName").setText("Changed");
        shadowOf(mActivity).clickMenuItem(SUBMIT);

        assertEquals("Please enter a valid email address", edit(profile, "email").getError().toString());
        // Idling the main looper for a second gives any request time to run, so the unchanged
        // first name shows nothing was sent.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("Alice", user("alice").get("firstName").getAsString());
    }

    @Test
    public void groupsEntryJoinsAndLeavesGroups() {
        waitForSettings();
        signIn("alice", "wonderland");
        openProfile();
        ViewGroup list = mActivity.findViewById(android.R.id.list);
        // The last child of the profile's list is the section that holds the groups entry. It
        // fills later, hence the wait on its child count.
        ViewGroup custom = (ViewGroup) list.getChildAt(list.getChildCount() - 1);
        waitFor(() -> custom.getChildCount() > 0);
        FragmentManager fragments = mActivity.getSupportFragmentManager();
        Fragment profile = fragments.findFragmentByTag(ProfileFragment.class.getName());
        fragments.beginTransaction().detach(profile).commitNow();
        fragments.beginTransaction().attach(profile).commitNow(); // its view made anew, as on return from the back stack
        ViewGroup again = profile.getView().findViewById(android.R.id.list);
        ViewGroup shown = (ViewGroup) again.getChildAt(again.getChildCount() - 1);
        // The half-second floor keeps waiting after the first entry appears, so a duplicate added
        // late would still fail the count check.
        long settled = System.currentTimeMillis() + 500;
        waitFor(() -> shown.getChildCount() > 0 && System.currentTimeMillis() > settled);
        assertEquals(1, shown.getChildCount());
        shown.getChildAt(0).performClick();

        // The groups screen is started for a result, so its intent comes from the for-result
        // queue.
        Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(GroupSelectionActivity.class.getName(), intent.getComponent().getClassName());
        GroupSelectionActivity selection = Robolectric.buildActivity(GroupSelectionActivity.class, intent).setup().get();
        ListView groups = selection.findViewById(android.R.id.list);
        groups.getAdapter().getView(1, null, groups).performClick(); // join "Beta testers"
        groups.getAdapter().getView(0, null, groups).performClick(); // leave "Newsletter"

        // Both conditions are polled together because each click sends its own request and either
        // may land first.
        waitFor(() -> server().store().find("groups", "id", "2").getAsJsonArray("members").toString().equals("[\"alice\"]")
                && server().store().find("groups", "id", "1").getAsJsonArray("members").size() == 0);
    }

    @Test
    public void anonymousProfileOffersRegistrationAndRefusesATakenUsername() {
        waitForSettings();
        // Registers a user under the device's anonymous id with an empty password, then signs in
        // as that user, to reach the anonymous profile.
        String anonymous = UsersService.getAnonymousUserId(RuntimeEnvironment.getApplication());
        UsersService.registerUser(new UserBuilder(anonymous, "").build(), null);
        waitFor(() -> user(anonymous) != null);
        signIn(anonymous, "");

        ProfileFragment profile = openProfile();
        // For an anonymous user the name fields start hidden. button1 reveals the registration
        // fields with the username editable.
        assertEquals(View.GONE, profile.findView("firstName").getVisibility());
        mActivity.findViewById(android.R.id.button1).performClick();
        assertEquals(View.VISIBLE, profile.findView("username").getVisibility());
        assertTrue(edit(profile, "username").isEnabled());

        edit(profile, "username").setText("bob");
        edit(profile, "password").setText("secret");
        edit(profile, "confirmPassword").setText("secret");
        // "bob" is already a stored user, so the submit must set a field error and show a failure
        // dialog.
        shadowOf(mActivity).clickMenuItem(SUBMIT);
        waitFor(() -> edit(profile, "username").getError() != null);
        assertEquals("Username already taken", edit(profile, "username").getError().toString());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Profile Update Failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // The taken user's password stays as seeded and the anonymous record still exists, so the
        // failed registration changed neither.
        assertEquals("builder", user("bob").get("password").getAsString());
        assertTrue(user(anonymous) != null);
    }

    @Test
    public void resetPasswordAsksTheServer() {
        waitForSettings();
        signIn("bob", "builder");
        openProfile();
        // Checking that no reset exists first means the one found afterwards came from this click.
        assertNull(server().store().find("passwordResets", "username", "bob"));
        mActivity.findViewById(com.drarivio.android.ui.R.id.reset_password).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Success".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals("bob", server().store().find("passwordResets", "username", "bob").get("username").getAsString());
    }
}
