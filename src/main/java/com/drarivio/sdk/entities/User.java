package com.drarivio.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.Map;

/**
 * Represents a User entity. The profile form reads the fields named like its
 * UserProfileField names by reflection, so those names must stay as they are.
 */
public class User implements Parcelable {
    public enum GenderType {
        MALE, FEMALE, UNDECLARED
    }

    public enum ContactPreferenceType {
    }

    /**
     * The user's login name
     */
    private final String username;
    /**
     * The user's password, set when registering or changing it
     */
    private final String password;
    /**
     * The phone number
     */
    private final String phone;
    /**
     * The e-mail address
     */
    private final String email;
    /**
     * The nickname
     */
    private final String nickName;
    /**
     * The locale
     */
    private final String locale;
    /**
     * The first name
     */
    private final String firstName;
    /**
     * The last name
     */
    private final String lastName;
    /**
     * The company name
     */
    private final String companyName;
    /**
     * The first address line
     */
    private final String address1;
    /**
     * The second address line
     */
    private final String address2;
    /**
     * The city
     */
    private final String city;
    /**
     * The state or province
     */
    private final String stateOrProvince;
    /**
     * The country
     */
    private final String country;
    /**
     * The postal code
     */
    private final String postalCode;
    /**
     * The date of birth, as the profile form gives it
     */
    private final String dateOfBirth;
    /**
     * The age in years
     */
    private final Integer age;
    /**
     * Whether the user accepts e-mail
     */
    private final boolean optinEmail;
    /**
     * Whether the user accepts phone calls and texts
     */
    private final boolean optinPhone;
    /**
     * How the user prefers to be contacted
     */
    private final ContactPreferenceType contactPreference;
    /**
     * The gender
     */
    private final GenderType gender;
    /**
     * The merchant the user belongs to, 0 for none
     */
    private final int merchantId;
    /**
     * Values that URLs may name as ${key}
     */
    private final Map<String, String> params;

    User(String username, String password, String phone, String email, String nickName, String locale,
         String firstName, String lastName, String companyName, String address1, String address2,
         String city, String stateOrProvince, String country, String postalCode, String dateOfBirth,
         Integer age, boolean optinEmail, boolean optinPhone, ContactPreferenceType contactPreference,
         GenderType gender) {
        this.username = username;
        this.password = password;
        this.phone = phone;
        this.email = email;
        this.nickName = nickName;
        this.locale = locale;
        this.firstName = firstName;
        this.lastName = lastName;
        this.companyName = companyName;
        this.address1 = address1;
        this.address2 = address2;
        this.city = city;
        this.stateOrProvince = stateOrProvince;
        this.country = country;
        this.postalCode = postalCode;
        this.dateOfBirth = dateOfBirth;
        this.age = age;
        this.optinEmail = optinEmail;
        this.optinPhone = optinPhone;
        this.contactPreference = contactPreference;
        this.gender = gender;
        this.merchantId = 0;
        this.params = null;
    }

    @SuppressWarnings("unchecked")
    protected User(Parcel in) {
        username = in.readString();
        password = in.readString();
        phone = in.readString();
        email = in.readString();
        nickName = in.readString();
        locale = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        companyName = in.readString();
        address1 = in.readString();
        address2 = in.readString();
        city = in.readString();
        stateOrProvince = in.readString();
        country = in.readString();
        postalCode = in.readString();
        dateOfBirth = in.readString();
        age = (Integer) in.readValue(Integer.class.getClassLoader());
        optinEmail = in.readByte() != 0;
        optinPhone = in.readByte() != 0;
        contactPreference = (ContactPreferenceType) in.readSerializable();
        gender = (GenderType) in.readSerializable();
        merchantId = in.readInt();
        params = in.readHashMap(String.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(username);
        out.writeString(password);
        out.writeString(phone);
        out.writeString(email);
        out.writeString(nickName);
        out.writeString(locale);
        out.writeString(firstName);
        out.writeString(lastName);
        out.writeString(companyName);
        out.writeString(address1);
        out.writeString(address2);
        out.writeString(city);
        out.writeString(stateOrProvince);
        out.writeString(country);
        out.writeString(postalCode);
        out.writeString(dateOfBirth);
        out.writeValue(age);
        out.writeByte((byte) (optinEmail ? 1 : 0));
        out.writeByte((byte) (optinPhone ? 1 : 0));
        out.writeSerializable(contactPreference);
        out.writeSerializable(gender);
        out.writeInt(merchantId);
        out.writeMap(params);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<User> CREATOR
            = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public String getUsername() {
        return username;
    }

    public String getPhone() {
        return phone;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public GenderType getGender() {
        return gender;
    }

    public int getMerchantId() {
        return merchantId;
    }

    public Map<String, String> getParams() {
        return params == null ? Collections.<String, String>emptyMap() : params;
    }
}
