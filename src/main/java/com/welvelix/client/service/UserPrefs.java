/*
 * Wraps the app's default SharedPreferences with typed getters and setters, the string keys they
 * use, and storage of the user's CachedProfile under short fixed keys. A profile can be written
 * whole with saveProfile and read back whole with createProfile. Alternatively, edited fields can
 * be queued with saveDirtyProfile, which marks them in an int bit field; loadStoredProfile uses
 * that field to rebuild only those fields until clearProfileDirty resets it. Every write goes
 * through an editor and commit, so it is written synchronously before the method returns.
 */
package com.welvelix.client.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;

public class UserPrefs {

    /**
     * Each key is the fully qualified class name with a suffix appended, which keeps these keys
     * apart from plain keys such as KEY_ALARM_SET in the same default preferences.
     */
    public static final String LATITUDE = UserPrefs.class.getName() + "LATITUDE";
    public static final String LONGITUDE = UserPrefs.class.getName() + "LONGITUDE";



    public static final String USER_UUID = UserPrefs.class.getName() + "USER_UUID";
    public static final String USER_EMAIL = UserPrefs.class.getName() + "USER_EMAIL";
    public static final String USER_FIRSTNAME = UserPrefs.class.getName() + "USER_FIRSTNAME";
    public static final String USER_LASTNAME = UserPrefs.class.getName() + "USER_LASTNAME";
    public static final String USER_DOB = UserPrefs.class.getName() + "USER_DOB";
    public static final String USER_FB_PROFILE_PIC_XML = UserPrefs.class.getName() + " USER_FB_PROFILE_PIC_XML";
    public static final String USER_WORK_EX = UserPrefs.class.getName() + "USER_WORK_EX";
    public static final String USER_EDUCATION = UserPrefs.class.getName() + "USER_EDUCATION";
    public static final String USER_BIO = UserPrefs.class.getName() + "USER_BIO";
    public static final String USER_RELATIONSHIP_STAT = UserPrefs.class.getName() + "USER_RELATIONSHIP_STAT";
    public static final String USER_VERIFICATION_STAT = UserPrefs.class.getName() + "USER_VERIFICATION_STAT";
    public static final String USER_FRESH_LOGIN = UserPrefs.class.getName() + "USER_FRESH_LOGIN";

    public static final String PREF_DND_DURATION = UserPrefs.class.getName() + "PREF_DND_DURATION";
    public static final String PREF_DND_START_TIME = UserPrefs.class.getName() + "PREF_DND_START_TIME";
    public static final String PREF_2X_SPEED_START_TIME = UserPrefs.class.getName() + "PREF_2X_SPEED_START_TIME";
    public static final String PREF_2X_ONBOARD_SPEED_START_TIME = UserPrefs.class.getName() + "PREF_2X_ONBOARD_SPEED_START_TIME";
    public static final String XMPP_USER_ID = UserPrefs.class.getName() + "XMPP_USER_ID";
    public static final String XMPP_USER_PASSWORD = UserPrefs.class.getName() + "XMPP_USER_PASSWORD";
    public static final String XMPP_FCM_TOKEN_SYNC_PENDING = UserPrefs.class.getName() + "XMPP_FCM_TOKEN_SYNC_PENDING";
    public static final String XMPP_RATING_SYNC_PENDING = UserPrefs.class.getName() + "XMPP_RATING_SYNC_PENDING";
    public static final String XMPP_CURRENT_RATING = UserPrefs.class.getName() + "XMPP_CURRENT_RATING";
    public static final String XMPP_CURRENT_RATING_COMMENT = UserPrefs.class.getName() +
            "XMPP_CURRENT_RATING_COMMENT";
    public static final String XMPP_CURRENT_RATING_TIME = UserPrefs.class.getName() +
            "XMPP_CURRENT_RATING_TIME";
    public static final String XMPP_CURRENT_SPEED =  UserPrefs.class.getName() + "XMPP_CURRENT_SPEED";
    public static final String PREF_XMPP_OFFER_EXPIRY = UserPrefs.class.getName() + "PREF_XMPP_OFFER_EXPIRY";
    public static final String PREF_XMPP_RATING_IN_SYNC = UserPrefs.class.getName() + "PREF_XMPP_RATING_IN_SYNC";
    public static final String XMPP_APP_INVITE_DIRTY_MALE = UserPrefs.class.getName() + "XMPP_APP_INVITE_DIRTY_MALE";
    public static final String XMPP_APP_INVITE_DIRTY_FEMALE = UserPrefs.class.getName() + "XMPP_APP_INVITE_DIRTY_FEMALE";
    public static final String XMPP_APP_INVITE_DIRTY_MALE_COUNT = UserPrefs.class.getName() + "XMPP_APP_INVITE_DIRTY_MALE_COUNT";
    public static final String XMPP_APP_INVITE_DIRTY_FEMALE_COUNT = UserPrefs.class.getName() + "XMPP_APP_INVITE_DIRTY_FEMALE_COUNT";
    public static final String XMPP_USER_ACCOUNT_STATUS = UserPrefs.class.getName() + "XMPP_USER_ACCOUNT_STATUS";
    // Bit field marking which profile fields are stored but not yet synced.
    private static final String DIRTY_BIT_UPDATE_VCARD = UserPrefs.class.getName() + "DIRTY_BIT_UPDATE_VCARD";
    public static final String PREFERENCE_GENDER_MIGRATION = UserPrefs.class.getName() + "PREFERENCE_GENDER_MIGRATION";
    public static final String FIRST_LAUNCH_LOGGED = UserPrefs.class.getName() + "FIRST_LAUNCH_LOGGED";
    public static final String SOCIAL_AFIRE_TIME = UserPrefs.class.getName() + "SOCIAL_AFIRE_TIME";
    public static final String HAS_SET_FIRST_TIME_SOCIAL_AFIRE_TIME = UserPrefs.class.getName() + "HAS_SET_FIRST_TIME_SOCIAL_AFIRE_TIME";
    public static final String HAS_TIMER_SCHEDULED = UserPrefs.class.getName() + "HAS_TIMER_SCHEDULED";
    /**
     * The settings switch of the daily "social afire" reminder (notification_preference.xml).
     */
    public static final String KEY_ALARM_SET = "pref_key_user_socialafire_time";

    /**
     * A null value removes the key instead of storing null, so a later getStringPreference returns
     * the caller's default for it.
     */
    public static void setStringPreference(Context context, String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if(value != null) {
            editor.putString(key, value);
        } else {
            editor.remove(key);
        }
        // commit writes synchronously; its boolean success result is ignored here and in the other
        // setters.
        editor.commit();
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void setIntPreference(Context context, String key, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void setFloatPreference(Context context, String key, float value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * SharedPreferences throws ClassCastException when a key is read with a different type than it
     * was written with, so each key must be read with the getter matching its setter.
     */
    public static String getStringPreference(Context context, String key, String def) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString(key, def);
    }

    /**
     * def is a boxed Boolean that is unboxed for getBoolean, so passing null throws
     * NullPointerException.
     */
    public static boolean getBooleanPreference(Context context, String key, Boolean def) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(key, def);
    }

    public static float getFloatPreference(Context context, String key, float def) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getFloat(key, def);
    }

    public static int getIntPreference(Context context, String key, int def) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getInt(key, def);
    }

    /**
     * Writes every profile field to its fixed key in one editor and one commit. A null string
     * removes its key, and the int fields are always written. The dirty bit field is not touched,
     * so fields already queued by saveDirtyProfile stay flagged.
     */
    public static void saveProfile(Context context, CachedProfile profile) {
       SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        String val = profile.getFirstName();
        if(val != null) {
            editor.putString("SAXFN", val);
        } else {
            editor.remove("SAXFN");
        }
        val = profile.getLastName();
        if(val != null) {
            editor.putString("SAXLN", val);
        } else {
            editor.remove("SAXLN");
        }
        // SAXEID is read through the generic getString by key rather than a named getter, but
        // follows the same store-or-remove rule.
        val = profile.getString("SAXEID");
        if(val != null) {
            editor.putString("SAXEID", val);
        } else {
            editor.remove("SAXEID");
        }
        val = profile.getOrganization();
        if(val != null) {
            editor.putString("SAXORG", val);
        } else {
            editor.remove("SAXORG");
        }
        val = profile.getWorkExperience();
        if(val != null) {
            editor.putString("SAXWEX", val);
        } else {
            editor.remove("SAXWEX");
        }
        val = profile.getEducation();
        if(val != null) {
            editor.putString("SAXED", val);
        } else {
            editor.remove("SAXED");
        }
        val = profile.getGender();
        if(val != null) {
            editor.putString("SAXGE", val);
        } else {
            editor.remove("SAXGE");
        }

        val = profile.getBirthday();
        if(val != null) {
            editor.putString("SAXBD", val);
        } else {
            editor.remove("SAXBD");
        }
        val = profile.getRelationship();
        if(val != null) {
            editor.putString("SAXREL", val);
        } else {
            editor.remove("SAXREL");
        }
        val = profile.getUserLink();
        if(val != null) {
            editor.putString("SAXUL", val);
        } else {
            editor.remove("SAXUL");
        }
        // The verified flag is stored as an int, 1 or 0, matching the Integer that
        // loadStoredProfile and createProfile read back from SAXVU.
        editor.putInt("SAXVU", (profile.isVerified() ? 1 : 0));
        editor.putInt("SAXHS", profile.getPrivacyFlags());
        editor.putInt("SAXAS", profile.getAgeStart());
        editor.putInt("SAXAD", profile.getAgeDelta());
        // A zero or negative timestamp is skipped rather than removed, so any SAXCTS already
        // stored is kept.
        if (profile.getCacheTimestamp() > 0) {
            editor.putLong("SAXCTS", profile.getCacheTimestamp());
        }
        val = profile.getAboutMe();
        if (val != null) {
            editor.putString("SAXAME", val);
        } else {
            editor.remove("SAXAME");
        }

        // Private mode is always written, true or false, unlike saveDirtyProfile, which records
        // only true.
        editor.putBoolean("SAXPM", profile.isPrivateMode());

        // The profile's JSON form is stored as the photo value, and the same string is handed back
        // to the profile through setPpXml.
        String photoXml = profile.toJsonString(false);
        if(photoXml != null) {
            profile.setPpXml(photoXml, false);
            editor.putString("SAXPPXML", photoXml);
        } else {
            editor.remove("SAXPPXML");
        }
        editor.commit();
    }

    /**
     * Any nonzero bit means at least one field was queued by saveDirtyProfile and not yet cleared.
     */
    public static boolean isProfileDirty(Context context) {
        return getIntPreference(context,
                DIRTY_BIT_UPDATE_VCARD, 0) != 0;
    }

    /**
     * Resets all bits at once; the stored field values remain in place.
     */
    public static void clearProfileDirty(Context context) {
        setIntPreference(context, DIRTY_BIT_UPDATE_VCARD, 0);
    }

    /**
     * Rebuilds only the fields whose bit is set, using the bit map saveDirtyProfile writes: 1
     * SAXFN, 2 SAXLN, 4 SAXEID, 8 SAXORG, 0x10 SAXWEX, 0x20 SAXED, 0x40 SAXGE, 0x80 SAXBD, 0x100
     * SAXREL, 0x200 SAXAME, 0x400 SAXVU, 0x800 photo, 0x1000 SAXHS, 0x2000 SAXUL, 0x4000 the
     * SAXAS/SAXAD pair, 0x8000 SAXPM. For example, 0x4003 yields first name, last name and both
     * age values.
     */
    public static CachedProfile loadStoredProfile(Context context) {
        CachedProfile profile = null;
        int dirty_bit_field = getIntPreference(context,
                    DIRTY_BIT_UPDATE_VCARD, 0);
        // A missing bit field reads as 0, so a fresh or cleared store makes this return null
        // rather than an empty profile.
        if(dirty_bit_field != 0) {
            SharedPreferences sp_instance =
                    PreferenceManager.getDefaultSharedPreferences(context);
            profile = new CachedProfile();
            if((dirty_bit_field & 1) != 0) {
                profile.setValue("SAXFN",
                            sp_instance.getString("SAXFN", null));
            }
            if((dirty_bit_field & 2) != 0) {
                profile.setValue("SAXLN",
                            sp_instance.getString("SAXLN", null));
            }
            if((dirty_bit_field & 4) != 0) {
                profile.setValue("SAXEID",
                            sp_instance.getString("SAXEID", null));
            }
            if((dirty_bit_field & 8) != 0) {
                profile.setValue("SAXORG",
                            sp_instance.getString("SAXORG", null));
            }
            if((dirty_bit_field & 0x10) != 0) {
                profile.setValue("SAXWEX",
                        sp_instance.getString("SAXWEX", null));
            }
            if((dirty_bit_field & 0x20) != 0) {
                profile.setValue("SAXED",
                        sp_instance.getString("SAXED", null));
            }
            if((dirty_bit_field & 0x40) != 0) {
                profile.setValue("SAXGE",
                        sp_instance.getString("SAXGE", null));
            }
            if((dirty_bit_field & 0x80) != 0) {
                profile.setValue("SAXBD",
                        sp_instance.getString("SAXBD", null));
            }
            if((dirty_bit_field & 0x100) != 0) {
                profile.setValue("SAXREL",
                        sp_instance.getString("SAXREL", null));
            }
            if((dirty_bit_field & 0x200) != 0) {
                profile.setValue("SAXAME",
                        sp_instance.getString("SAXAME", null));
            }
            if((dirty_bit_field & 0x400) != 0) {
                profile.setValue("SAXVU",
                        Integer.valueOf(sp_instance.getInt("SAXVU", 0)));
            }
            // Each bit is tested independently, so the order of these checks does not affect the
            // result.
            if((dirty_bit_field & 0x2000) != 0) {
                profile.setValue("SAXUL",
                        sp_instance.getString("SAXUL", null));
            }
            if((dirty_bit_field & 0x1000) != 0) {
                profile.setValue("SAXHS",
                        Integer.valueOf(sp_instance.getInt("SAXHS", 0)));
            }
            // A missing key here reads as -1 for both values, unlike createProfile, which falls
            // back to 18 and 81.
            if((dirty_bit_field & 0x4000) != 0) {
                profile.setValue("SAXAS",
                        Integer.valueOf(sp_instance.getInt("SAXAS", -1)));
                profile.setValue("SAXAD",
                        Integer.valueOf(sp_instance.getInt("SAXAD", -1)));
            }
            if((dirty_bit_field & 0x800) != 0) {
                // The photo string goes through setPpXml with true rather than setValue; if bit
                // 0x800 is set but no string is stored, null is passed.
                profile.setPpXml(sp_instance.getString("SAXPPXML", null), true);
            }
            // saveDirtyProfile sets this bit only for true, but saveProfile may later overwrite
            // SAXPM, so the current stored boolean is read.
            if((dirty_bit_field & 0x8000) != 0) {
                profile.setPrivateMode(sp_instance.getBoolean("SAXPM", false));
            }
        }
        return profile;
    }

    /**
     * Merges the profile's non-null fields into the store and ORs their bits into the existing
     * field, so flags accumulate across calls until clearProfileDirty. A null field leaves both
     * its stored value and its bit as they were, so this method cannot clear a field. Example:
     * starting from 0x0001, a profile with only SAXLN and SAXVU set stores 0x0403.
     */
    public static void saveDirtyProfile(Context context, CachedProfile profile) {
        int dirty_bit_field = getIntPreference(context,
                DIRTY_BIT_UPDATE_VCARD, 0);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        String val = profile.getString("SAXFN");
        if(val != null) {
            editor.putString("SAXFN", val);
            dirty_bit_field |= 1;
        }
        val = profile.getString("SAXLN");
        if(val != null) {
            editor.putString("SAXLN", val);
            dirty_bit_field |= 2;
        }
        val = profile.getString("SAXEID");
        if(val != null) {
            editor.putString("SAXEID", val);
            dirty_bit_field |= 4;
        }
        val = profile.getString("SAXORG");
        if(val != null) {
            editor.putString("SAXORG", val);
            dirty_bit_field |= 8;
        }
        val = profile.getString("SAXWEX");
        if(val != null) {
            editor.putString("SAXWEX", val);
            dirty_bit_field |= 0x10;
        }
        val = profile.getString("SAXED");
        if(val != null) {
            editor.putString("SAXED", val);
            dirty_bit_field |= 0x20;
        }
        val = profile.getString("SAXGE");
        if(val != null) {
            editor.putString("SAXGE", val);
            dirty_bit_field |= 0x40;
        }
        val = profile.getString("SAXBD");

        if(val != null) {
            editor.putString("SAXBD", val);
            dirty_bit_field |= 0x80;
        }
        val = profile.getString("SAXREL");
        if(val != null) {
            editor.putString("SAXREL", val);
            dirty_bit_field |= 0x100;
        }
        val = profile.getString("SAXAME");
        if(val != null) {
            editor.putString("SAXAME", val);
            dirty_bit_field |= 0x200;
        }
        val = profile.getString("SAXPPXML");
        if(val != null) {
            editor.putString("SAXPPXML", val);
            dirty_bit_field |= 0x800;
        }
        val = profile.getString("SAXUL");
        if(val != null) {
            editor.putString("SAXUL", val);
            dirty_bit_field |= 0x2000;
        }
        // The cast requires the value to have been set as an Integer; any other type under SAXVU,
        // SAXHS, SAXAS or SAXAD throws ClassCastException.
        Integer ival = (Integer)profile.getValue("SAXVU");
        if(ival != null) {
            editor.putInt("SAXVU", ival);
            dirty_bit_field |= 0x400;
        }
        ival = (Integer)profile.getValue("SAXHS");
        if(ival != null) {
            editor.putInt("SAXHS", ival);
            dirty_bit_field |= 0x1000;
        }

        Integer starting_ival = (Integer)profile.getValue("SAXAS");
        Integer ending_ival = (Integer)profile.getValue("SAXAD");
        // The age values are flagged together under 0x4000, and only when both are present; one
        // alone is neither stored nor flagged.
        if(starting_ival != null && ending_ival != null) {
            editor.putInt("SAXAS", starting_ival);
            editor.putInt("SAXAD", ending_ival);
            dirty_bit_field |= 0x4000;
        }
        // Only true is recorded: a profile with private mode off leaves SAXPM and bit 0x8000
        // unchanged, so an earlier queued true stays queued.
        if(profile.isPrivateMode() == true) {
            editor.putBoolean("SAXPM", true);
            dirty_bit_field |= 0x8000;
        }
        // The bit field goes into the same commit as the values it describes, so flags and values
        // are written together.
        editor.putInt(DIRTY_BIT_UPDATE_VCARD, dirty_bit_field);
        editor.commit();
    }

    /**
     * Performs the photo step from the end of saveProfile on its own: the JSON string is stored
     * under SAXPPXML and set back on the profile, or the key is removed when the string is null.
     */
    public static void savePhotoXml(Context context, CachedProfile profile) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String photoXml = profile.toJsonString(false);
        if(photoXml != null) {
            profile.setPpXml(photoXml, false);
            editor.putString("SAXPPXML", photoXml);
        } else {
            editor.remove("SAXPPXML");
        }
        editor.commit();
    }

    /**
     * Works like savePhotoXml but stores under USER_FB_PROFILE_PIC_XML, leaving SAXPPXML
     * untouched.
     */
    public static void saveFbProfilePicXml(Context context, CachedProfile profile) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String photoXml = profile.toJsonString(false);
        if(photoXml != null) {
            editor.putString(USER_FB_PROFILE_PIC_XML, photoXml);
            profile.setPpXml(photoXml, false);
        }else {
            editor.remove(USER_FB_PROFILE_PIC_XML);
        }
        editor.commit();
    }

    /**
     * Builds a full profile from every stored field, ignoring the dirty bits; this is the read
     * counterpart of saveProfile. Missing strings become null, missing SAXHS and SAXVU become 0,
     * SAXAS 18, SAXAD 81, and SAXCTS 0.
     */
    public static CachedProfile createProfile(String this_user, Context context) {
        SharedPreferences sp_instance = PreferenceManager.getDefaultSharedPreferences(context);
        CachedProfile profile = new CachedProfile().update(this_user, false, 3, true, 0L);

        profile.setPrivateMode(sp_instance.getBoolean("SAXPM", false));
        profile.setValue("SAXFN",
                 sp_instance.getString("SAXFN", null));
        profile.setValue("SAXLN",
                 sp_instance.getString("SAXLN", null));
        profile.setValue("SAXEID",
                 sp_instance.getString("SAXEID", null));
        profile.setValue("SAXORG",
                 sp_instance.getString("SAXORG", null));
        profile.setValue("SAXWEX",
                sp_instance.getString("SAXWEX", null));
        profile.setValue("SAXED",
                sp_instance.getString("SAXED", null));
        profile.setValue("SAXGE",
                 sp_instance.getString("SAXGE", null));
        profile.setValue("SAXBD",
                 sp_instance.getString("SAXBD", null));
        profile.setValue("SAXHS",
                 Integer.valueOf(sp_instance.getInt("SAXHS", 0)));
        profile.setValue("SAXREL",
                 sp_instance.getString("SAXREL", null));
        profile.setValue("SAXUL",
                 sp_instance.getString("SAXUL", null));
        profile.setValue("SAXVU",
                 Integer.valueOf(sp_instance.getInt("SAXVU", 0)));
        profile.setValue("SAXAME",
                 sp_instance.getString("SAXAME", null));
        profile.setValue("SAXAS",
                 Integer.valueOf(sp_instance.getInt("SAXAS", 18)));
        profile.setValue("SAXAD",
              Integer.valueOf(sp_instance.getInt("SAXAD", 81)));
        profile.setValue("SAXCTS",
                Long.valueOf(sp_instance.getLong("SAXCTS", 0L)));
        profile.setPpXml(sp_instance.getString("SAXPPXML", null), true);
        return profile;
    }

    /**
     * Stores the state, then sends ACTION_PROFILE_STATE_CHANGED on the local broadcast manager
     * when a user is given and either bit 4 is clear or bit 8 is set. For example, state 4 is
     * stored silently, while 0, 8 and 12 are broadcast. Being static synchronized, it shares the
     * class lock with getProfileState, so that getter cannot run between the store and the
     * broadcast.
     */
    public static synchronized void setProfileStateAndNotify(Context context, int byte_state,
                                                             String this_user, int error_code, boolean blocking) {
        // This key and the Facebook keys below are plain literals, without the class-name prefix
        // used by the constants above.
        setIntPreference(context, "PROFILE_SET_STATE", byte_state);
        if((this_user != null) && (((byte_state & 4) == 0) ||
                                   ((byte_state & 8) != 0))) {
            Intent intent = new Intent(ServiceActions.ACTION_PROFILE_STATE_CHANGED);
            intent.putExtra(ServiceActions.EXTRA_USER, this_user);
            intent.putExtra(ServiceActions.EXTRA_NOTIFY_XMPP_ERROR_CODE, error_code);
            intent.putExtra(ServiceActions.EXTRA_BLOCKING, blocking);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public static synchronized int getProfileState(Context context) {
        return getIntPreference(context, "PROFILE_SET_STATE", 0);
    }

    /**
     * Removes every key in the default preferences, including the dirty bit field, the profile
     * state and keys not declared here such as KEY_ALARM_SET.
     */
    public static void clearAll(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Both Facebook state getters return -1 until a state has been stored.
     */
    public static int getFacebookSyncState(Context context) {
        return getIntPreference(context, "PREFERENCE_FACEBOOK_SYNC_STATE", -1);
    }

    public static void setFacebookSyncState(Context context, int state) {
        setIntPreference(context, "PREFERENCE_FACEBOOK_SYNC_STATE", state);
    }

    public static int getFacebookLoginState(Context context) {
        return getIntPreference(context, "PREFERENCE_FACEBOOK_LOGIN_STATE", -1);
    }

    public static void setFacebookLoginState(Context context, int state) {
        setIntPreference(context, "PREFERENCE_FACEBOOK_LOGIN_STATE", state);
    }

    public static void setFacebookSyncErrorReason(Context context, int reason) {
        setIntPreference(context, "PREFERENCE_FACEBOOK_SYNC_ERROR_REASON", reason);
    }

    /**
     * The default is fixed at -1, so an unset key and a stored -1 read the same.
     */
    public static long getLongPreference(Context mContext, String preferenceName) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        return settings.getLong(preferenceName, -1L);
    }

    /**
     * Chains the edit on the preferences object but, like the other setters, commits
     * synchronously.
     */
    public static void setLongPreference(Context mContext, String preferenceName, long preferenceValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        settings.edit().putLong(preferenceName, preferenceValue).commit();
    }

}
