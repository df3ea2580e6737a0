/*
 * Describes the fields of a user-profile form and how each one is built, validated, read, enabled
 * and filled from a User. Each field is an immutable value holding an id name, a FieldType, a
 * title string resource and an optional checker. The FieldType chooses the layout in inflateView,
 * and getValue, setEditable and loadValue then find the widget by the shared ids
 * android.R.id.edit, checkbox, button1 and button2. Checkers get the raw value plus a map of every
 * field to its inflated view, so cross-field rules look up siblings by name. They return 0 when
 * the value is valid, or else the id of an error string.
 */
package com.drarivio.android.ui.entities;

import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.messaging.DrarivioMessagingService;
import com.drarivio.sdk.entities.User;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.regex.Pattern;

public class UserProfileField {

    private static final String TAG = UserProfileField.class.getName();
    /**
     * Five digits, optionally followed by a hyphen and four digits; "12345" and "12345-6789"
     * match, "1234" and "123456" do not.
     */
    private static final Pattern POSTAL_CODE_REGEX = Pattern.compile("\\d\\d\\d\\d\\d(-\\d\\d\\d\\d)?");
    /**
     * Skips the check when a username is set and the user is not anonymous, so a logged-in user
     * can leave the password blank; otherwise the password only has to be non-blank.
     */
    public static CustomFieldChecker passwordChecker = new CustomFieldChecker() {
        @Override
        public int checkField(String value, Map<UserProfileField, View> allViews, Context context) {
            if(Drarivio.getUsername() != null && !UsersService.isUserAnonymous(context))
                return 0; // no need to check password for a registered, logged in user
            if(value.trim().isEmpty())
                return R.string.user_profile_need_value;
            return 0;
        }
    };
    /**
     * Finds the field named "password" in the shared view map and compares its trimmed text with
     * the trimmed value. If no such field is in the map, the loop ends and the value counts as
     * matching.
     */
    public static CustomFieldChecker matchesPasswordChecker = new CustomFieldChecker() {
        @Override
        public int checkField(String value, Map<UserProfileField, View> allViews, Context context) {
            for(Map.Entry<UserProfileField, View> entry : allViews.entrySet()) {
                if(!entry.getKey().name.equals("password"))
                    continue;
                EditText passwordInput = (EditText) entry.getValue().findViewById(android.R.id.edit);
                String passwordValue = passwordInput.getText().toString().trim();
                if(!passwordValue.equals(value.trim()))
                    return R.string.user_profile_password_mismatch;
                break;
            }
            return 0;
        }
    };
    /**
     * A result of 0 does not mean the name is free. Uniqueness is checked asynchronously, and a
     * taken name only shows up later as an error on the username text box.
     */
    public static CustomFieldChecker usernameChecker = new CustomFieldChecker() {
        @Override
        public int checkField(String value, Map<UserProfileField, View> allViews, Context context) {
            if(value.trim().isEmpty())
                return R.string.user_profile_need_value;
            // A value equal to the current username needs no server lookup.
            if(value.trim().equals(Drarivio.getUsername())) // no need to check again
                return 0;

            EditText editText = null;
            for(Map.Entry<UserProfileField, View> view : allViews.entrySet()) {
                if(view.getKey().name.equals("username")) {
                    editText = (EditText)view.getValue().findViewById(android.R.id.edit);
                    break;
                }
            }
            // If the map has no username view there is nothing to report on, so the server lookup
            // is skipped.
            if(editText != null) {
                // The callback runs after checkField has returned, so it needs this
                // effectively-final copy of the view. A failed lookup leaves the field without an
                // error.
                final EditText usernameEditText = editText;
                UsersService.userExists(value.trim(), new Callback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        if (aBoolean)
                            usernameEditText.setError("Username already taken");
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                    }
                });
            }
            return 0;
        }
    };
    public static CustomFieldChecker phoneNumberChecker = new CustomFieldChecker() {
        @Override
        public int checkField(String value, Map<UserProfileField, View> allViews, Context context) {
            if (value.trim().isEmpty())
                return R.string.user_profile_need_value;
            // Parentheses and spaces become dots before the library check, so "(555) 123-4567" is
            // tested as ".555..123-4567".
            if(!PhoneNumberUtils.isGlobalPhoneNumber(value.trim().replace('(', '.').replace(')', '.').replace(' ', '.')))
                return R.string.user_profile_need_valid_phone_number;
            // The length is taken on the untrimmed, unstripped input, so the punctuation counts
            // too: "555-1234" (8) fails, "(555) 1234" (10) passes.
            if(value.length() < 10)
                return R.string.user_profile_need_valid_phone_number;
            return 0;
        }
    };
    public static CustomFieldChecker postalCodeChecker = new CustomFieldChecker() {
        @Override
        public int checkField(String value, Map<UserProfileField, View> allViews, Context context) {
            if(value.trim().isEmpty()) // don't care if it isn't filled out
                return 0;
            // The regex runs on the untrimmed value, so " 12345" with a leading space is rejected
            // even though the blank check trims.
            if(!POSTAL_CODE_REGEX.matcher(value).matches())
                return R.string.user_profile_need_valid_postal_code;
            return 0;
        }
    };
    public static CustomFieldChecker emailChecker = new CustomFieldChecker() {
        @Override
        public int checkField(String value, Map<UserProfileField, View> allViews, Context context) {
            if(value.trim().isEmpty()) // require an email
                return R.string.user_profile_need_value;
            // As with the postal code, the pattern is matched against the untrimmed value.
            if(!Patterns.EMAIL_ADDRESS.matcher(value).matches())
                return R.string.user_profile_need_valid_email;
            return 0;
        }
    };
    public static CustomFieldChecker optionalEmailChecker = new CustomFieldChecker() {
        @Override
        public int checkField(String value, Map<UserProfileField, View> allViews, Context context) {
            if(value.trim().isEmpty()) // don't care if it isn't filled out
                return 0;
            return UserProfileField.emailChecker.checkField(value, allViews, context);
        }
    };
    /**
     * Boolean.valueOf accepts "true" in any case and treats anything else, including null, as not
     * opted in. When opted in, the sibling email field must pass the strict emailChecker, even
     * though the email field's own checker lets it stay empty.
     */
    public static CustomFieldChecker optinEmailChecker = new CustomFieldChecker() {
        @Override
        public int checkField(String value, Map<UserProfileField, View> allViews, Context context) {
            if(!Boolean.valueOf(value)) // not opted in
                return 0;
            for(Map.Entry<UserProfileField, View> entry : allViews.entrySet()) {
                if(!entry.getKey().name.equals("email"))
                    continue;
                // An empty email comes back from getValue as null and is replaced by "", so
                // emailChecker reports it as missing and the opt-in is rejected.
                String emailValue = entry.getKey().getValue(entry.getValue(), "");
                if(UserProfileField.emailChecker.checkField(emailValue, allViews, context) != 0)
                    return R.string.user_profile_optin_email_need_valid_email;
                break;
            }
            return 0;
        }
    };
    /**
     * Mirrors optinEmailChecker for the phone field. The phone field has no checker of its own, so
     * this is the only place its format is checked.
     */
    public static CustomFieldChecker optinPhoneChecker = new CustomFieldChecker() {
        @Override
        public int checkField(String value, Map<UserProfileField, View> allViews, Context context) {
            if(!Boolean.valueOf(value)) // not opted in
                return 0;
            for(Map.Entry<UserProfileField, View> entry : allViews.entrySet()) {
                if(!entry.getKey().name.equals("phone"))
                    continue;
                // getValue strips non-digits from phone input, so "(555) 123-4567" arrives here as
                // "5551234567", which has length 10 and passes the length rule.
                String phoneValue = entry.getKey().getValue(entry.getValue(), "");
                if(UserProfileField.phoneNumberChecker.checkField(phoneValue, allViews, context) != 0)
                    return R.string.user_profile_optin_phone_need_valid_phone_number;
                break;
            }
            return 0;
        }
    };

    /**
     * These constants must be declared after the checker fields. Static initializers run in source
     * order, so a checker declared later would still be null when captured here.
     */
    public static final UserProfileField username = new UserProfileField("username", FieldType.LowercaseString, R.string.user_profile_username, usernameChecker);
    public static final UserProfileField password = new UserProfileField("password", FieldType.Password, R.string.user_profile_password, passwordChecker);
    public static final UserProfileField confirmPassword = new UserProfileField("confirmPassword", FieldType.Password, R.string.user_profile_confirm_password, matchesPasswordChecker);
    public static final UserProfileField firstName = new UserProfileField("firstName", FieldType.String, R.string.user_profile_first_name, null);
    public static final UserProfileField lastName = new UserProfileField("lastName", FieldType.String, R.string.user_profile_last_name, null);
    public static final UserProfileField companyName = new UserProfileField("companyName", FieldType.String, R.string.user_profile_company_name, null);
    public static final UserProfileField email = new UserProfileField("email", FieldType.Email, R.string.user_profile_email, optionalEmailChecker);
    public static final UserProfileField phone = new UserProfileField("phone", FieldType.Phone, R.string.user_profile_phone, null);
    public static final UserProfileField age = new UserProfileField("age", FieldType.Number, R.string.user_profile_age, null);
    public static final UserProfileField gender = new UserProfileField("gender", FieldType.Gender, R.string.user_profile_gender, null);
    public static final UserProfileField postalCode = new UserProfileField("postalCode", FieldType.Number, R.string.user_profile_postal_code, postalCodeChecker);
    public static final UserProfileField optinEmail = new UserProfileField("optinEmail", FieldType.Boolean, R.string.user_profile_optin_email, optinEmailChecker);
    public static final UserProfileField optinPhone = new UserProfileField("optinPhone", FieldType.Boolean, R.string.user_profile_optin_phone, optinPhoneChecker);
    public static final UserProfileField optinPush = new UserProfileField("optinPush", FieldType.Boolean, R.string.user_profile_optin_notifications, null);

    /**
     * Used as the key for equals, hashCode and cross-field lookups. It must also match a declared
     * field of User for loadValue's reflection to work.
     */
    public final String name; // id
    private final FieldType type;
    public final int titleResource;
    public final UserProfileField.CustomFieldChecker checker;
    public final UserProfileField.CustomFieldUserCustomizer userCustomizer;

    public UserProfileField(String name, FieldType type, int titleResource, UserProfileField.CustomFieldChecker checker) {
        this(name, type, titleResource, checker, null);
    }

    public UserProfileField(String name, FieldType type, int titleResource, UserProfileField.CustomFieldChecker checker, UserProfileField.CustomFieldUserCustomizer userCustomizer) {
        this.name = name;
        this.type = type;
        this.titleResource = titleResource;
        this.checker = checker;
        this.userCustomizer = userCustomizer;
    }

    /**
     * Equality is by name alone, so two instances with the same name but a different type or
     * checker are the same key in the allViews map.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        UserProfileField that = (UserProfileField) o;

        return name.equals(that.name);

    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Phone, Number and Gender fields share layouts with other types and differ only in the
     * settings applied after inflation. Views are inflated with a null parent, so the caller must
     * attach them.
     */
    public View inflateView(LayoutInflater inflater) {
        View view;
        switch (type) {
            case Password:
                view = inflater.inflate(R.layout.profile_item_password, null);
                break;
            case Email:
                view = inflater.inflate(R.layout.profile_item_string, null);
                EditText edit = (EditText) view.findViewById(android.R.id.edit);
                edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case Phone:
                view = inflater.inflate(R.layout.profile_item_number, null);
                EditText phoneEdit = (EditText) view.findViewById(android.R.id.edit);
                phoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                // Caps phone input at 20 characters, including the formatting characters the
                // watcher inserts.
                phoneEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
                break;
            case Number:
                view = inflater.inflate(R.layout.profile_item_number, null);
                break;
            case Gender:
                view = inflater.inflate(R.layout.profile_item_gender, null);
                // disable state saving for the radio buttons
                view.findViewById(android.R.id.button1).setSaveEnabled(false);
                view.findViewById(android.R.id.button2).setSaveEnabled(false);
                break;
            case Boolean:
                view = inflater.inflate(R.layout.profile_item_boolean, null);
                // checked by default, with state saving disabled
                CheckBox checkbox = (CheckBox) view.findViewById(android.R.id.checkbox);
                // Boolean fields start checked until loadValue sets them from the user. With state
                // saving off, a restored view does not bring back the old checkbox state.
                checkbox.setChecked(true);
                checkbox.setSaveEnabled(false);
                break;
            // Unlike String, no input type is set here, so the layout's own input type applies and
            // words are not capitalised.
            case LowercaseString:
                view = inflater.inflate(R.layout.profile_item_string, null);
                break;
            // Any unlisted type falls through to the String handling.
            default:
            case String:
                view = inflater.inflate(R.layout.profile_item_string, null);
                ((EditText)view.findViewById(android.R.id.edit)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                break;
        }
        return view;
    }

    /**
     * Checkboxes and radio buttons are toggled directly. Text fields have two exceptions when
     * enabling: the username of a registered user, and the email when the useEmailAsUsername
     * setting is on. In those cases the method returns early and the text box keeps its current
     * enabled state.
     */
    public void setEditable(boolean editable, View view, Context context) {
        if (type == FieldType.Boolean)
            view.findViewById(android.R.id.checkbox).setEnabled(editable);
        else if (type == FieldType.Gender) {
            view.findViewById(android.R.id.button1).setEnabled(editable);
            view.findViewById(android.R.id.button2).setEnabled(editable);
        } else {
            if (editable && this.equals(username) && !UsersService.isUserAnonymous(context)) return;
            if (editable && Drarivio.getSettings().getBoolean("useEmailAsUsername", false) && name.equals("email")) return;
            view.findViewById(android.R.id.edit).setEnabled(editable);
        }
    }

    /**
     * Prefers the text box. Boolean fields return the checkbox, and Gender returns only the second
     * radio button, so callers see one widget per field. Other types without a text box return
     * null.
     */
    public TextView getWidgetView(View view) {
        TextView result = (EditText) view.findViewById(android.R.id.edit);
        if (result != null) return result;
        switch (type) {
            case Boolean:
                return (CheckBox) view.findViewById(android.R.id.checkbox);
            case Gender:
                return (RadioButton) view.findViewById(android.R.id.button2);
        }
        return null;
    }

    /**
     * Lets checkers compare against a non-null string even when getValue reports no value.
     */
    public String getValue(View view, String defaultValue) {
        String result = getValue(view);
        return result == null ? defaultValue : result;
    }

    /**
     * Text values are trimmed, Phone values are reduced to digits only, and an empty result
     * becomes null. Boolean fields always give "true" or "false". Gender gives "male" for button1,
     * "female" for button2, and null when neither is selected.
     */
    public String getValue(View view) {
        String value = null;
        View editView = view.findViewById(android.R.id.edit);
        if (editView != null) {
            value = ((EditText) editView).getText().toString().trim();
            if (type == FieldType.Phone)
                value = value.replaceAll("\\D", "");
            if (value.length() == 0)
                value = null;
        } else {
            switch (type) {
                case Boolean:
                    CheckBox checkbox = (CheckBox) view.findViewById(android.R.id.checkbox);
                    value = checkbox.isChecked() ? "true" : "false";
                    break;
                case Gender:
                    if (((RadioButton) view.findViewById(android.R.id.button1)).isChecked())
                        value = "male";
                    else if (((RadioButton) view.findViewById(android.R.id.button2)).isChecked())
                        value = "female";
                    break;
            }
        }
        return value;
    }

    /**
     * Copies the User's value into the field's widget. Most types read the User field whose name
     * equals this field's name, found by reflection. A missing User field is only logged, and the
     * widget keeps its default.
     */
    public void loadValue(View rootView, User user) {
        if (type == FieldType.Boolean) {
            // Push opt-in first shows the messaging service's enabled state. If User also declares
            // optinPush, the reflective read below overwrites it. If not, the lookup is logged as
            // missing and the service state stays.
            if (name.equals(optinPush.name)) {
                CheckBox view = (CheckBox) rootView.findViewById(android.R.id.checkbox);
                view.setChecked(DrarivioMessagingService.isEnabled(rootView.getContext()));
            }
            try {
                Field field = User.class.getDeclaredField(name);
                field.setAccessible(true);
                boolean userValue = field.getBoolean(user);
                CheckBox view = (CheckBox) rootView.findViewById(android.R.id.checkbox);
                view.setChecked(userValue);
            } catch (NoSuchFieldException e) {
                Log.e(TAG, "Unable to find requested field: " + name);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "IllegalAccessException", e);
            }
        } else if (type == FieldType.Gender) {
            // A gender other than MALE or FEMALE leaves both radio buttons as they are.
            if(user.getGender() == User.GenderType.MALE)
                ((RadioButton)rootView.findViewById(android.R.id.button1)).setChecked(true);
            else if(user.getGender() == User.GenderType.FEMALE)
                ((RadioButton)rootView.findViewById(android.R.id.button2)).setChecked(true);
        } else {
            try {
                Field field = User.class.getDeclaredField(name);
                field.setAccessible(true);
                Object userValue = field.get(user);
                // A null User value leaves the text box untouched instead of writing "null".
                if (userValue == null)
                    return;
                // Non-string values are shown through toString, so an Integer age of 42 becomes
                // "42".
                String value = userValue.toString();
                ((EditText) rootView.findViewById(android.R.id.edit)).setText(value);
            } catch (NoSuchFieldException e) {
                Log.e(TAG, "Unable to find requested field: " + name);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "IllegalAccessException", e);
            }
        }
    }

    public interface CustomFieldChecker {
        /**
         * A non-zero return is treated as a string resource id for the error message;
         * implementations here return ids from R.string.
         */
        public int checkField(String value, Map<UserProfileField, View> allViews, Context context); // return string resource id or 0 for ok
    }

    /**
     * Receives the User together with the root view the field was inflated into, and returns a
     * User.
     */
    public interface CustomFieldUserCustomizer {
        public User customizeUser(User user, View rootView);
    }

    /**
     * Each constant selects a layout and input settings in inflateView. Boolean and Gender also
     * get their own handling in setEditable, getValue and loadValue.
     */
    public enum FieldType {
        LowercaseString, String, Password, Email, Number, Phone, Gender, Boolean
    }
}
