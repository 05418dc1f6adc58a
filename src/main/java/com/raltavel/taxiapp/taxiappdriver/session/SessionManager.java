/*
 * Stores and reads the driver's profile and six preferred group ids in the private
 * SharedPreferences file TAXI_DRIVER_SESSION. Every write goes through apply, so the values are
 * visible to reads at once and reach disk in the background. A group slot that was never stored
 * reads as -1.
 */
package com.raltavel.taxiapp.taxiappdriver.session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The registered driver's profile and the six preferred groups of the create-request screen, in
 * their own preferences file.
 */
public class SessionManager {

    private static final String PREFS_NAME = "TAXI_DRIVER_SESSION";

    private static final String KEY_MOBILE = "mobile";
    private static final String KEY_NAME = "name";
    private static final String KEY_CAR_NO = "carNo";
    private static final String KEY_TAXI_CARD_NAME = "taxiCardName";
    /**
     * The slot keys are this prefix plus the slot number, so slot 1 is stored under prefGroupId1
     * and slot 6 under prefGroupId6.
     */
    private static final String KEY_PREF_GROUP = "prefGroupId";

    /**
     * -1 means the slot is unset, as in CreateRequestFragment.
     */
    private static final int UNSET_GROUP = -1;

    private final SharedPreferences sharedPreferences;

    /**
     * MODE_PRIVATE keeps the file to this app.
     */
    public SessionManager(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * All four values are written in one edit, so a save replaces the whole profile.
     */
    public void storeUserProfile(String mobile, String name, String carNo, String taxiCardName) {
        sharedPreferences.edit()
                .putString(KEY_MOBILE, mobile)
                .putString(KEY_NAME, name)
                .putString(KEY_CAR_NO, carNo)
                .putString(KEY_TAXI_CARD_NAME, taxiCardName)
                .apply();
    }

    /**
     * One edit writes all six slots, so a save replaces every slot; passing -1 reads back the same
     * as a slot never stored.
     */
    public void storePrefGroups(int groupId1, int groupId2, int groupId3, int groupId4, int groupId5, int groupId6) {
        sharedPreferences.edit()
                .putInt(KEY_PREF_GROUP + 1, groupId1)
                .putInt(KEY_PREF_GROUP + 2, groupId2)
                .putInt(KEY_PREF_GROUP + 3, groupId3)
                .putInt(KEY_PREF_GROUP + 4, groupId4)
                .putInt(KEY_PREF_GROUP + 5, groupId5)
                .putInt(KEY_PREF_GROUP + 6, groupId6)
                .apply();
    }

    /**
     * Each getter reads its slot and falls back to -1 until storePrefGroups has run once.
     */
    public int getPrefGroupId1() {
        return sharedPreferences.getInt(KEY_PREF_GROUP + 1, UNSET_GROUP);
    }

    public int getPrefGroupId2() {
        return sharedPreferences.getInt(KEY_PREF_GROUP + 2, UNSET_GROUP);
    }

    public int getPrefGroupId3() {
        return sharedPreferences.getInt(KEY_PREF_GROUP + 3, UNSET_GROUP);
    }

    public int getPrefGroupId4() {
        return sharedPreferences.getInt(KEY_PREF_GROUP + 4, UNSET_GROUP);
    }

    public int getPrefGroupId5() {
        return sharedPreferences.getInt(KEY_PREF_GROUP + 5, UNSET_GROUP);
    }

    public int getPrefGroupId6() {
        return sharedPreferences.getInt(KEY_PREF_GROUP + 6, UNSET_GROUP);
    }
}
