package com.drarivio.android.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.entities.UserProfileField;
import com.drarivio.sdk.entities.User;
import com.drarivio.sdk.entities.UserBuilder;
import com.drarivio.sdk.services.Drarivio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileBaseFragment extends DrarivioBaseFragment {
	// Creates a view for each user profile field based on our configuration, and fills in any values from the user object
	// Access to modify the user object in all cases is set by the user customizer interface
	protected final Map<UserProfileField, View> mProfileFieldViewMap = new HashMap<>();
	private LinearLayout mCustomEntriesLayout;
	private FragmentLoadedListener mListener = null;
	private boolean mEditable = true;
	private final List<CustomProfileEntry> mCustomEntries = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View base = inflater.inflate(R.layout.fragment_profile, null);
		
		final LinearLayout list = base.findViewById(android.R.id.list);
		fillView(((DrarivioApplication) getActivity().getApplication()).getProfileFields(), list, inflater);
		
		// Inflate views for our custom profile sections
		mCustomEntriesLayout = new LinearLayout(getActivity());
		mCustomEntriesLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mCustomEntriesLayout.setLayoutParams(params);
		list.addView(mCustomEntriesLayout);
		mCustomEntries.clear();
		mCustomEntries.addAll(((DrarivioApplication) getActivity().getApplication()).getCustomProfileFields());
		
		return base;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (mListener != null)
			mListener.OnFragmentLoaded(this);
	}
	
	public void setFragmentLoadedListener(FragmentLoadedListener listener) {
		mListener = listener;
	}

	private void fillView(List<UserProfileField> profileFields, ViewGroup group, LayoutInflater inflater) {
		for (UserProfileField field:profileFields) {
			View view = inflateView(field, inflater);
			group.addView(view);
		}
	}
	
	private View inflateView(final UserProfileField field, LayoutInflater inflater) {
		// Inflate the view from the layout of the field
		final View fieldView = field.inflateView(inflater);
		final EditText edit = fieldView.findViewById(android.R.id.edit);
		final CheckBox checkbox = fieldView.findViewById(android.R.id.checkbox);
		
		// Set the listener based on the widget type, so that we can get validation checking
		if (edit != null) {
				edit.setHint(field.titleResource);
				edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// If we have an on blur, and a checker in the field, send off for verification
						if (!hasFocus && field.checker != null)
							verifyField(field, fieldView);
					}
				});
				
				edit.setSaveEnabled(false);
		} else if (checkbox != null) {
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Checkbox has to be checked, so treat this the same as onblur
					if (!verifyField(field, fieldView)) {
						buttonView.setFocusableInTouchMode(true);
						buttonView.requestFocus();
					} else {
						buttonView.setFocusableInTouchMode(false);
						buttonView.clearFocus();
					}
				}
			});
		}
		
		TextView label = fieldView.findViewById(android.R.id.title);
		label.setText(field.titleResource);
		
		mProfileFieldViewMap.put(field, fieldView);
		return fieldView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == Activity.RESULT_OK && requestCode < mCustomEntries.size()) {
			mCustomEntries.get(requestCode).onIntentResult(resultCode, data);
			updateCustomFragments();
		}
	}
	
	// Change whether the profile fields are editable.
	protected void setEditable(boolean editable) {
		mEditable = editable;
		
		for (Map.Entry<UserProfileField, View> entry:mProfileFieldViewMap.entrySet())
			entry.getKey().setEditable(editable, entry.getValue(), getContext());
	}
	
	public boolean isEditable() {
		return mEditable;
	}
	
	// Verifies that the profile fields are acceptable.
	public final User generateUser() {
		// First go through all the editable fields and check that their values are valid
		// We keep track of whether all fields have been validated, but don't abort on a single failing
		// field. That way, all fields everywhere that were invalid are identified to the user.
		boolean valid = true;
		for (Map.Entry<UserProfileField, View> entry:mProfileFieldViewMap.entrySet()) {
			if (entry.getKey().checker != null && entry.getValue().getVisibility() == View.VISIBLE) {
				if (!verifyField(entry.getKey(), entry.getValue()))
					valid = false;
			}
		}
		// Do the same with the custom fields on our profile
		for (CustomProfileEntry entry:mCustomEntries) {
			int errorResource = entry.checkField();
			if (errorResource != 0) {
				new AlertDialog.Builder(getActivity())
						.setTitle("Error")
						.setMessage(errorResource)
						.setPositiveButton(android.R.string.ok, null).show();
				valid = false;
			}
		}
		
		if (!valid)
			return null;
		
		String username = getFieldString("username");
		String email = getFieldString("email");
		
		if (Drarivio.getSettings().getBoolean("useEmailAsUsername", false)) {
			// Social sign-ups keep the social account's username
			if(Drarivio.getSocialType() != Drarivio.SocialType.NONE) {
				username = Drarivio.getUsername();
			} else {
				username = email;
			}
		}
		
		UserBuilder userBuilder = new UserBuilder();
		User user = userBuilder.setUsername(username)
			.setPassword(getFieldString("password"))
			.setPhone(getFieldString("phone"))
			.setEmail(email)
			.setNickName(getFieldString("nickName"))
			.setLocale(getFieldString("locale"))
			.setFirstName(getFieldString("firstName"))
			.setLastName(getFieldString("lastName"))
			.setCompanyName(getFieldString("companyName"))
			.setAddress1(getFieldString("address1"))
			.setAddress2(getFieldString("address2"))
			.setCity(getFieldString("city"))
			.setStateOrProvince(getFieldString("stateOrProvince"))
			.setCountry(getFieldString("country"))
			.setPostalCode(getFieldString("postalCode"))
			.setDateOfBirth(getFieldString("dateOfBirth"))
			.setAge(getFieldString("age"))
			.setOptinEmail(getFieldBoolean("optinEmail"))
			.setOptinPhone(getFieldBoolean("optinPhone"))
			.setContactPreference(getFieldContactPreference("contactPreference"))
			.setGender(getFieldGender("gender"))
			.build(); 
		
		// Allow every profile field to further customize the user
		for (Map.Entry<UserProfileField, View> entry:mProfileFieldViewMap.entrySet())
			if (entry.getKey().userCustomizer != null)
				user = entry.getKey().userCustomizer.customizeUser(user, entry.getValue());
		// Allow every custom field to update a user as well
		int i = 0;
		for (CustomProfileEntry customEntry:mCustomEntries) {
			// An entry without a title has no view (see updateCustomFragments)
			View view = customEntry.getTitle(getResources()) != null ? mCustomEntriesLayout.getChildAt(i++) : null;
			user = customEntry.customizeUser(user, view);
		}
		return user;
	}
	
	private boolean verifyField(UserProfileField field, View view) {
		if (field.checker == null)
			return true;
		
		String text = field.getValue(view, "");
		TextView widgetView = field.getWidgetView(view);
		int resource = field.checker.checkField(text, mProfileFieldViewMap, getActivity()); 
		if (resource != 0) {
			widgetView.setError(getString(resource));
			return false;
		} else {
			widgetView.setError(null);
			return true;
		}
	}
	
	public final String getFieldString(String field) {
		Map.Entry<UserProfileField, View> entry = findUserProfileField(field);
		if (entry != null)
			return entry.getKey().getValue(entry.getValue());
		return null;
	}
	
	public final boolean getFieldBoolean(String field) {
		return Boolean.parseBoolean(getFieldString(field));
	}

	protected final User.GenderType getFieldGender(String field) {
		String value = getFieldString(field);
		if ("male".equals(value))
				return User.GenderType.MALE;
		if ("female".equals(value))
				return User.GenderType.FEMALE;
		return null;
	}

	protected final User.ContactPreferenceType getFieldContactPreference(String field) {
	    return null;
	}

	public Map.Entry<UserProfileField, View> findUserProfileField(String fieldName) {
		for (Map.Entry<UserProfileField, View> entry:mProfileFieldViewMap.entrySet())
			if (entry.getKey().name.equals(fieldName))
				return entry;
		return null;
	}
	
	public View findView(String fieldName) {
		Map.Entry<UserProfileField, View> entry = findUserProfileField(fieldName);
		if (entry != null)
			return entry.getValue();
		return null;
	}
	
	public void setFieldValue(String fieldName, String value) {
		View fieldView = findView(fieldName);
		if (fieldView == null)
			return;
		
		final EditText edit = fieldView.findViewById(android.R.id.edit);
		edit.setText(value);
	}
	
	public void setFieldValue(String fieldName, boolean value) {
		View fieldView = findView(fieldName);
		if (fieldView == null)
			return;

		final CheckBox checkbox = fieldView.findViewById(android.R.id.checkbox);
		if (checkbox != null)
			checkbox.setChecked(value);
	}
	
	// Fill in values for the user profile page
	public void fillInUser(User user) {
		for (CustomProfileEntry customEntry:mCustomEntries)
			customEntry.init(user, getActivity(), this);
		updateCustomFragments();
		
		// Nothing to fill in if we are a new user
		if (user == null)
			return;
		
		for (Map.Entry<UserProfileField, View> entry:mProfileFieldViewMap.entrySet())
			entry.getKey().loadValue(entry.getValue(), user);
	}
	
	public interface CustomProfileEntry extends UserProfileField.CustomFieldUserCustomizer {
		// Read in values from the current user
		public void init(User user, Context context, ProfileBaseFragment fragment);
		// Called when an option even was clicked. Usually a starts an activity, but can edit inline
		public Intent onClicked();
		// Called when the activity from an on click returns
		public void onIntentResult(int resultCode, Intent data);
		// Return the text of this item
		public String getText();
		// Return the title of this item
		public String getTitle(Resources resources);
		// Verify the input is okay. Return 0 for okay and R.string.xxx for error
		public int checkField();
		
		// Callback that can be used to trigger any actions once all updates are complete
		public void doneWithUpdates();
	}
	
	public void setSocialType(Drarivio.SocialType socialType) {
		if (socialType == Drarivio.SocialType.FACEBOOK) {
			if (findView("username") != null)
				findView("username").setVisibility(View.GONE);
			findView("password").setVisibility(View.GONE);
			findView("confirmPassword").setVisibility(View.GONE);
		}	
	}
	
	public void updateCustomFragments() {
		if (getActivity() == null)
			return;
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		mCustomEntriesLayout.removeAllViews();
		int i = 0;
		for (final CustomProfileEntry customEntry:mCustomEntries) {
			String title = customEntry.getTitle(getResources());
			if (title == null) {
				i++;
				continue;
			}
			
			View view = inflater.inflate(R.layout.profile_item_custom, null);
			TextView viewTitle = view.findViewById(android.R.id.title);
			TextView viewText = view.findViewById(android.R.id.edit);
			viewTitle.setText(title);
			viewText.setText(customEntry.getText());
			
			final int requestCode = i;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = customEntry.onClicked();
					if (intent != null)
						startActivityForResult(intent, requestCode);
				}
			});
			mCustomEntriesLayout.addView(view);
			i++;
		}
	}
	
	public void doneWithAction() {
		for (CustomProfileEntry customEntry:mCustomEntries)
			customEntry.doneWithUpdates();
	}
	
	public void setFieldsVisible(int visibility) {
		for (Map.Entry<UserProfileField, View> entry:mProfileFieldViewMap.entrySet())
			entry.getValue().setVisibility(visibility);
		mCustomEntriesLayout.setVisibility(visibility);
	}
}
