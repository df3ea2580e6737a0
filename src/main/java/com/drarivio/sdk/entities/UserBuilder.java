/*
 * Collects a user's account and profile values through chained setters, each storing one field and
 * returning the same builder, then passes them all to the User constructor in build. Nothing is
 * checked or converted except the age, which arrives as text; fields never set reach the User as
 * null, and the two opt-in flags as false.
 */
package com.drarivio.sdk.entities;

/**
 * Builds a {@link User} for registration or a profile update
 */
public class UserBuilder {
    private String username;
    private String password;
    private String phone;
    private String email;
    private String nickName;
    private String locale;
    private String firstName;
    private String lastName;
    private String companyName;
    private String address1;
    private String address2;
    private String city;
    private String stateOrProvince;
    private String country;
    private String postalCode;
    private String dateOfBirth;
    /**
     * Boxed so that an unset or null age stays null rather than becoming 0.
     */
    private Integer age;
    /**
     * Primitive flags default to false, so a build that never sets them reports the user as opted
     * out rather than unknown.
     */
    private boolean optinEmail;
    private boolean optinPhone;
    private User.ContactPreferenceType contactPreference;
    private User.GenderType gender;

    public UserBuilder() {
    }

    /**
     * Sets only the credentials; every other field keeps its default until its setter runs.
     */
    public UserBuilder(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public UserBuilder setUsername(String username) {
        this.username = username;
        return this;
    }

    public UserBuilder setPassword(String password) {
        this.password = password;
        return this;
    }

    public UserBuilder setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public UserBuilder setEmail(String email) {
        this.email = email;
        return this;
    }

    public UserBuilder setNickName(String nickName) {
        this.nickName = nickName;
        return this;
    }

    public UserBuilder setLocale(String locale) {
        this.locale = locale;
        return this;
    }

    public UserBuilder setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public UserBuilder setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public UserBuilder setCompanyName(String companyName) {
        this.companyName = companyName;
        return this;
    }

    public UserBuilder setAddress1(String address1) {
        this.address1 = address1;
        return this;
    }

    public UserBuilder setAddress2(String address2) {
        this.address2 = address2;
        return this;
    }

    public UserBuilder setCity(String city) {
        this.city = city;
        return this;
    }

    public UserBuilder setStateOrProvince(String stateOrProvince) {
        this.stateOrProvince = stateOrProvince;
        return this;
    }

    public UserBuilder setCountry(String country) {
        this.country = country;
        return this;
    }

    public UserBuilder setPostalCode(String postalCode) {
        this.postalCode = postalCode;
        return this;
    }

    public UserBuilder setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
        return this;
    }

    /**
     * @param age The age as the profile form gives it, or null
     */
    public UserBuilder setAge(String age) {
        // Integer.valueOf parses the text: "42" stores 42, null stores null, and text that is not
        // a whole number, such as "forty", throws NumberFormatException out of the setter and
        // leaves the previous age in place.
        this.age = age == null ? null : Integer.valueOf(age);
        return this;
    }

    public UserBuilder setOptinEmail(boolean optinEmail) {
        this.optinEmail = optinEmail;
        return this;
    }

    public UserBuilder setOptinPhone(boolean optinPhone) {
        this.optinPhone = optinPhone;
        return this;
    }

    public UserBuilder setContactPreference(User.ContactPreferenceType contactPreference) {
        this.contactPreference = contactPreference;
        return this;
    }

    public UserBuilder setGender(User.GenderType gender) {
        this.gender = gender;
        return this;
    }

    /**
     * Arguments are positional and most are Strings, so their order must match the User
     * constructor's parameters; a swap would still compile but fill the wrong fields. Each call
     * builds a new User from the current values, so the builder can be changed and built again.
     */
    public User build() {
        return new User(username, password, phone, email, nickName, locale, firstName, lastName,
                companyName, address1, address2, city, stateOrProvince, country, postalCode,
                dateOfBirth, age, optinEmail, optinPhone, contactPreference, gender);
    }
}
