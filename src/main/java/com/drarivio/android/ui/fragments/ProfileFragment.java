/*
 * Shows the signed-in user's profile as read-only fields and lets the user switch to an edit mode
 * and submit changes to the users service. onCreateView fills the fields from Drarivio.getUser()
 * and locks them. It then adds either a register prompt for anonymous users or a reset-password
 * link when a resource flag disables in-app password change. mEditMode is the shared state: onEdit
 * sets it and unlocks the fields, and a successful Submit clears it. Each change invalidates the
 * options menu so onCreateOptionsMenu swaps between Edit and Submit.
 */
package com.drarivio.android.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.messaging.DrarivioMessagingService;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.User;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;

public class ProfileFragment extends ProfileBaseFragment {
	// variables
    private static final String TAG = ProfileFragment.class.getName();
	/**
	 * True between onEdit and a successful submit; it decides which single action item the menu
	 * shows.
	 */
	private boolean mEditMode;
	// IDs
	private static final int EDIT_ID = Menu.FIRST;
	/**
	 * Menu item IDs that onOptionsItemSelected compares against to route taps.
	 */
	private static final int SUBMIT_ID = Menu.FIRST + 1;

	// methods
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The page name is set before super.onCreate runs, so it is already in place while the
		// base class's onCreate executes.
		setPageName("Profile");
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called and no Edit or Submit item appears.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Populate user info on fields
		fillInUser(Drarivio.getUser());
		// Set view as non editable
		setEditable(false);
		
		// Anonymous users get the profile fields hidden and a register view appended to the list.
		// The reset-password link is only offered to non-anonymous users, and only when the
		// resource flag disables password change.
		if (UsersService.isUserAnonymous(getActivity())) {
			setFieldsVisible(View.GONE);
			LinearLayout listLayout = (LinearLayout) view.findViewById(android.R.id.list);
			final View registerView = inflater.inflate(R.layout.register_view, null);
			Button registerButton = (Button) registerView.findViewById(android.R.id.button1);
			registerButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					registerView.setVisibility(View.GONE);
					setFieldsVisible(View.VISIBLE);
					// Tapping register clears the username field and enters edit mode, so the
					// anonymous user can type new credentials and submit them as an update.
					setFieldValue("username", "");
					onEdit();
				}
			});
			listLayout.addView(registerView);
		} else if (getResources().getBoolean(R.bool.drarivio_disable_password_change)) {
			View resetPasswordView = view.findViewById(R.id.reset_password);
			resetPasswordView.setVisibility(View.VISIBLE);
			resetPasswordView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Please wait...", "Resetting password...", true);
					// The reset is requested for the stored username. The result arrives
					// asynchronously, so both callbacks check getActivity() before building a
					// dialog, since the fragment may have been detached by then.
					UsersService.resetPassword(Drarivio.getUsername(), new Callback<Void>() {
						
						@Override
						public void onSuccess(Void body) {
							progressDialog.dismiss();
							if (getActivity() == null)
								return;
							new AlertDialog.Builder(getActivity())
								.setTitle("Success")
								.setMessage("You will receive an email with instructions on how to reset your password.")
								.show();
						}
						
						@Override
						public void onFailure(Throwable t) {
							progressDialog.dismiss();
				        	// The generic error dialog appears only when
				        	// CallbackFailureChecker.checkCommonFailures returns false for this
				        	// throwable.
				        	if (getActivity() != null && !CallbackFailureChecker.checkCommonFailures(getActivity(), t)) {
				        		new AlertDialog.Builder(getActivity())
									.setTitle("Error")
									.setMessage("There was a problem resetting your password.  Please check the login information and try again.")
									.setPositiveButton(android.R.string.ok, null)
									.show();
				        	}
							
						}
					});
				}
			});
		}
		
		setSocialType(Drarivio.getSocialType());
		
		// Password fields stay hidden until the user starts editing
		if (findView("password") != null) {
			findView("password").setVisibility(View.GONE);
			findView("confirmPassword").setVisibility(View.GONE);
		}
				
        return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Profile");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Three cases: anonymous and not editing gives no item, not editing gives Edit, and
		// editing gives Submit, including for an anonymous user who tapped register.
		if (UsersService.isUserAnonymous(getActivity()) && !mEditMode) return;
		else if (!mEditMode) {
			MenuItem item = menu.add(Menu.NONE, EDIT_ID, Menu.NONE, "Edit");
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			MenuItem item = menu.add(Menu.NONE, SUBMIT_ID, Menu.NONE, "Submit");
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == EDIT_ID) {
        	onEdit();
        	return true;
        } else if (item.getItemId() == SUBMIT_ID) {
	    	final User user = generateUser();
			
			// If some of the data wasn't valid, don't save anything
			if (user == null) {
				return true;
			}
									
			// The application context is captured now because getActivity() may be null by the
			// time the update callback runs.
			final Context context = getActivity().getApplicationContext();
			final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Please wait...", "Updating user...", true);
			// The update is keyed by the currently stored username, so a changed username inside
			// user is applied to the old account name.
			UsersService.updateUser(Drarivio.getUsername(), user, new Callback<Void>() {
						
				@Override
				public void onSuccess(Void body) {
					doneWithAction();
					progressDialog.dismiss();
					DrarivioMessagingService.setEnabled(context, getFieldBoolean("optinPush"));
					// If the username or password has changed, we need to re-set the user info
					if (!Drarivio.getUsername().equals(user.getUsername()) || getFieldString("password") != null) {
						// Example: stored name "a" and submitted "b" re-sets credentials to "b"
						// with the password field value (possibly null) and social type NONE, then
						// fetches the user again under the new name.
						Drarivio.setUser(user.getUsername(), getFieldString("password"), Drarivio.SocialType.NONE, true);
						UsersService.getUser(Drarivio.getUsername(), null);
					}
					// Hide the password and confirmPassword fields again
					if (findView("password") != null) {
						findView("password").setVisibility(View.GONE);
						findView("confirmPassword").setVisibility(View.GONE);
					}
					setEditable(false);
					// mEditMode is cleared before invalidateOptionsMenu so the rebuilt menu shows
					// Edit again.
					mEditMode = false;
					if (getActivity() != null)
						getActivity().invalidateOptionsMenu();
				}
				
				@Override
				public void onFailure(Throwable t) {
					progressDialog.dismiss();
					if (getActivity() == null)
						return;
					// The exception's own message is shown directly, unlike the reset flow, which
					// consults CallbackFailureChecker first.
					new AlertDialog.Builder(getActivity())
						.setTitle(R.string.profile_update_failure_title)
						.setMessage(t.getMessage())
						.setPositiveButton(android.R.string.ok, null)
						.show();
				}
			});
			return true;
        } else return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Update login data and push option, then leave edit mode
	 */
	private void setNewUser(User newUser) {
		doneWithAction();
		// Update login data and push option
		Drarivio.setUser(newUser.getUsername(), getFieldString("password"), Drarivio.SocialType.NONE, true);
		DrarivioMessagingService.setEnabled(getActivity(), getFieldBoolean("optinPush"));
		setEditable(false);
		mEditMode = false;
        getActivity().invalidateOptionsMenu();
	}

	private void onEdit() {
		// Password fields are revealed only when password change is allowed; when it is disabled,
		// the reset-password link set up in onCreateView stands in for them.
		if (!getResources().getBoolean(R.bool.drarivio_disable_password_change)) {
			if (findView("password") != null) {
				findView("password").setVisibility(View.VISIBLE);
				findView("confirmPassword").setVisibility(View.VISIBLE);
			}
		}
		// Open all editable fields
		setSocialType(Drarivio.getSocialType());
		setEditable(true);
		// mEditMode is set before invalidating the menu so the rebuilt menu shows Submit.
		mEditMode = true;
        getActivity().invalidateOptionsMenu();
	}
}
