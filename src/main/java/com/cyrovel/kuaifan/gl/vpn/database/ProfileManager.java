/*
 * Creates, reads and updates Profile rows through the Profile DAO of a DBHelper. Exceptions are
 * turned into null or false.
 */
package com.cyrovel.kuaifan.gl.vpn.database;

public class ProfileManager {

    private DBHelper helper;

    public ProfileManager(DBHelper helper) {
        this.helper = helper;
    }

    /**
     * Returns the profile with id 1, inserting a default profile first if that row is missing.
     * Setting id to 0 lets the database assign the generated id, which is 1 only on a table that
     * has never held rows.
     */
    public Profile createProfile() {
        try {
            Profile profile = getProfile(1);
            if (profile == null) {
                profile = new Profile();
                profile.id = 0;
                profile.host = "203.0.113.10";
                profile.remotePort = 443;
                profile.password = "PASSWORD_PLACEHOLDER";
                profile.uid = "admin";
                helper.getProfileDao().create(profile);
            }
            return profile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Profile getProfile(int profileId) {
        try {
            return helper.getProfileDao().queryForId(profileId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes all fields of the row matching profile.id. Returns true even when no row matched,
     * since the DAO's row count is ignored.
     */
    public boolean updateProfile(Profile profile) {
        try {
            helper.getProfileDao().update(profile);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
