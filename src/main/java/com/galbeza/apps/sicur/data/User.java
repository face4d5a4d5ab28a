/*
 * Mutable profile bean. JSONParser's user helper fills it from server JSON, and
 * RestJSONClient.userRegister and userUpdate read it back into form fields. Only getAge computes
 * anything: it derives whole years from the birthday string against the device clock. Fields start
 * null or false, except the two picture URLs, which start as "".
 */
package com.galbeza.apps.sicur.data;

import java.io.File;
import java.util.Calendar;

/**
 * User data model. The birthday is a string "yyyy-MM-dd", "0000-00-00" when unknown; each optional
 * profile field has an "on" flag telling whether other users may see it. image and imageThumb are
 * picture URLs; imageFile is a new picture to upload.
 */
public class User {
    private String id;
    private String username;
    private String email;
    /**
     * Sent as it is by userRegister and userUpdate; the parser never fills it from server JSON.
     */
    private String password;
    private String locale;

    private String realname;
    private boolean realnameOn;
    private String birthday;
    private boolean birthdayOn;
    private String company;
    private boolean companyOn;
    private String charge;
    private boolean chargeOn;

    /**
     * These start as "" so that a User never filled, such as the one parseUserDetail returns on
     * failure, still has non-null picture URLs.
     */
    private String image = "";
    private String imageThumb = "";
    /**
     * Read only by userUpdate, which base64-encodes the file. A null value or a path that is not a
     * file sends no picture.
     */
    private File imageFile;

    public User() {}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public boolean isRealnameOn() {
        return realnameOn;
    }

    public void setRealnameOn(boolean realnameOn) {
        this.realnameOn = realnameOn;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public boolean isBirthdayOn() {
        return birthdayOn;
    }

    public void setBirthdayOn(boolean birthdayOn) {
        this.birthdayOn = birthdayOn;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public boolean isCompanyOn() {
        return companyOn;
    }

    public void setCompanyOn(boolean companyOn) {
        this.companyOn = companyOn;
    }

    public String getCharge() {
        return charge;
    }

    public void setCharge(String charge) {
        this.charge = charge;
    }

    public boolean isChargeOn() {
        return chargeOn;
    }

    public void setChargeOn(boolean chargeOn) {
        this.chargeOn = chargeOn;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImageThumb() {
        return imageThumb;
    }

    public void setImageThumb(String imageThumb) {
        this.imageThumb = imageThumb;
    }

    public File getImageFile() {
        return imageFile;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    /**
     * Whole years from the birthday ("yyyy-MM-dd") to today; 0 when the birthday is unknown
     * ("0000-00-00") or cannot be read.
     */
    public int getAge() {
        try {
            // A null birthday throws here and is caught below, giving 0. A string with fewer than
            // three parts throws on the index, which also gives 0.
            String[] parts = birthday.split("-");
            int year = Integer.parseInt(parts[0].trim());
            int month = Integer.parseInt(parts[1].trim());
            int day = Integer.parseInt(parts[2].trim());
            // The unknown marker "0000-00-00" parses to year 0 and stops here before the clock is
            // read.
            if (year <= 0) {
                return 0;
            }
            Calendar now = Calendar.getInstance();
            int age = now.get(Calendar.YEAR) - year;
            // Calendar months count from 0, so 1 is added to match the 1-based month in the
            // string.
            int nowMonth = now.get(Calendar.MONTH) + 1;
            // A year is taken off while this year's birthday is still ahead. Example: born in
            // month 8 on day 15, and today is month 3 of a year 34 later, so the age is 34 - 1 =
            // 33. On month 8 day 15 itself it stays 34.
            if (nowMonth < month || (nowMonth == month && now.get(Calendar.DAY_OF_MONTH) < day)) {
                age--;
            }
            // A birthday later than today would give a negative age, so the result is clamped to
            // 0.
            return Math.max(age, 0);
        } catch (Exception e) {
            return 0;
        }
    }
}
