/*
 * Takes a one-time snapshot of the contact fields from the default SharedPreferences when it is
 * constructed. Later edits on the profile screen are not seen by an existing instance. The setters
 * change only this object and write nothing back. isUserProfileValid checks the required fields.
 * The logo is handled through static helpers: one gives the file path, another returns the image
 * as Base64.
 */
package de.garderix.terratestapp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.garderix.terratestapp.module.GarderixDefinition;
import de.garderix.terratestapp.module.GarderixEngine;

import java.io.File;

/**
 * The user's contact data, read from the default SharedPreferences that the user profile screen
 * writes. Unset fields read as "", never null.
 */
public class UserProfile {

    /**
     * UserProfileActivity uses these same constants for its text rows, so renaming a key changes
     * both where the screen stores a value and where it is read here.
     */
    public static final String PREF_TITLE = "pref_user_profile_title";
    public static final String PREF_FIRST_NAME = "pref_user_profile_first_name";
    public static final String PREF_LAST_NAME = "pref_user_profile_last_name";
    public static final String PREF_POSITION = "pref_user_profile_position";
    public static final String PREF_COMPANY = "pref_user_profile_company";
    public static final String PREF_ADDRESS = "pref_user_profile_address";
    public static final String PREF_POSTCODE = "pref_user_profile_postcode";
    public static final String PREF_CITY = "pref_user_profile_city";
    public static final String PREF_COUNTRY = "pref_user_profile_country";
    public static final String PREF_TELEPHONE = "pref_user_profile_telephone";
    public static final String PREF_FAX = "pref_user_profile_fax";
    public static final String PREF_EMAIL = "pref_user_profile_email";
    public static final String PREF_WEB = "pref_user_profile_web";

    private String title;
    private String firstName;
    private String lastName;
    private String position;
    private String company;
    private String address;
    private String postcode;
    private String city;
    private String country;
    private String telephone;
    private String fax;
    private String email;
    private String web;

    public UserProfile(Context context) {
        // Each field is read once with "" as the default, so a key missing from the preferences
        // becomes an empty string.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        title = pref.getString(PREF_TITLE, "");
        firstName = pref.getString(PREF_FIRST_NAME, "");
        lastName = pref.getString(PREF_LAST_NAME, "");
        position = pref.getString(PREF_POSITION, "");
        company = pref.getString(PREF_COMPANY, "");
        address = pref.getString(PREF_ADDRESS, "");
        postcode = pref.getString(PREF_POSTCODE, "");
        city = pref.getString(PREF_CITY, "");
        country = pref.getString(PREF_COUNTRY, "");
        telephone = pref.getString(PREF_TELEPHONE, "");
        fax = pref.getString(PREF_FAX, "");
        email = pref.getString(PREF_EMAIL, "");
        web = pref.getString(PREF_WEB, "");
    }

    /**
     * Path of the logo PNG in the app's images folder.
     */
    public static String getLogoFileNameInstance(Context context) {
        // Builds filesDir/IMAGE_STORE_DIRECTORY/USER_PROFILE_ICON, the same path
        // UserProfileActivity writes to and deletes; the method does not check that the file
        // exists.
        return context.getFilesDir().getAbsolutePath() + File.separator + GarderixDefinition.IMAGE_STORE_DIRECTORY
                + File.separator + GarderixDefinition.USER_PROFILE_ICON;
    }

    /**
     * A pickup or an offer needs someone to address (company or name), the postal address and a
     * telephone number.
     */
    public boolean isUserProfileValid() {
        // Example: company empty, first name set, address, postcode and city set, telephone empty
        // gives false, because telephone is always required. Title, position, country, fax, email
        // and web are never checked.
        return (company.length() > 0 || getUserName().length() > 0) && address.length() > 0
                && postcode.length() > 0 && city.length() > 0 && telephone.length() > 0;
    }

    public String getUserName() {
        // The trim removes the separator when one half is empty: first name "" and last name "X"
        // gives " X", which becomes "X". Both halves empty gives "", which isUserProfileValid
        // treats as no name.
        return (firstName + " " + lastName).trim();
    }

    public String getLogo() {
        // Returns only the file name constant; getLogoFileNameInstance gives the full path.
        return GarderixDefinition.USER_PROFILE_ICON;
    }

    /**
     * Empty when there is no logo.
     */
    public String getLogoBase64(Context context) {
        return GarderixEngine.convertBitmapToBase64(GarderixEngine.getUserProfileIconBitmap(context));
    }

    public String getTitle() {
        return title;
    }

    public String getFirstName() {
        return firstName;
    }

    /**
     * Like the other setters, this changes only this instance; the stored preference keeps its old
     * value.
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPosition() {
        return position;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getFax() {
        return fax;
    }

    public String getEmail() {
        return email;
    }

    public String getWeb() {
        return web;
    }

    @Override
    public String toString() {
        // The name line shows the joined, trimmed name from getUserName, not the two name fields
        // separately.
        return "UserProfile: "
                + "\nTitle: " + getTitle()
                + "\nName: " + getUserName()
                + "\nPosition: " + getPosition()
                + "\nCompany: " + getCompany()
                + "\nAddress: " + getAddress()
                + "\nPostcode: " + getPostcode()
                + "\nCity: " + getCity()
                + "\nCountry: " + getCountry()
                + "\nTelephone: " + getTelephone()
                + "\nFax: " + getFax()
                + "\nEmail: " + getEmail()
                + "\nWeb: " + getWeb();
    }
}
