/*
 * Sends app analytics to two back ends together: most methods build a Firebase event from a Bundle
 * and a Google Analytics hit from HitBuilders, then send the hit through the tracker returned by
 * GoogleAnalyticsApplication.getTracker(). Profile-based events share one custom-metric layout:
 * age is metric 1, the gender code is metric 2, the relationship code is metric 3 and the verified
 * flag is metric 4. genderToCode and relationshipToCode derive those codes, and many string values
 * pass through truncate before reaching Firebase. getFirebaseAnalytics creates the static Firebase
 * instance lazily, and on that first call it also fills screenNames from an XML resource;
 * logScreenView depends on this order to turn screen ids into names.
 */
package com.talmetec;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.util.CityListLoader.City;
import com.selralix.socialafire.GoogleAnalyticsApplication;
import com.selralix.socialafire.R;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.util.ProfileUtils;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

import static com.welvelix.client.log.Logger.logError;
import static com.welvelix.client.log.Logger.logException;
import static com.welvelix.client.log.Logger.logInfo;
import static com.welvelix.client.log.Logger.logVerbose;

public class Analytics {

    /**
     * Maps a screen id, taken from a tag's "name" attribute in the tracker config XML, to the
     * screen name text inside that tag. The map stays empty until the first getFirebaseAnalytics
     * call runs loadTrackerConfig.
     */
    private static HashMap<String, String> screenNames = new HashMap<>();

    /**
     * Created on the first getFirebaseAnalytics call. Methods that call
     * FirebaseAnalytics.getInstance directly do not set this field, and they do not load
     * screenNames either.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    /**
     * Returns the cached instance after the first call. Because screen-name loading is tied to the
     * null check, the XML is parsed at most once for each value of this field.
     */
    public static FirebaseAnalytics getFirebaseAnalytics(Context context) {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            // Also load the tracker config xml here
            loadTrackerConfig(context);
        }
        return firebaseAnalytics;
    }

    /**
     * Walks the XML as a pull-parser event stream and stores name-to-text pairs in screenNames.
     * The key is the "name" attribute of the most recent start tag, so text is filed under
     * whichever tag opened last; a tag with no such attribute gives a null key. If an exception
     * occurs, it is logged and parsing stops, and entries already stored are kept.
     */
    private static void loadTrackerConfig(Context context) {
        XmlResourceParser xmlParser = null;
        try {
            xmlParser = context.getResources().getXml(R.xml.google_analytics_tracker_config);
            String subTagKey = null;
            // This advances past the initial position before the type is read, so the loop starts
            // on the event after it.
            xmlParser.next();
            int eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        subTagKey = xmlParser.getAttributeValue(null, "name");
                        break;
                    case XmlPullParser.TEXT:
                        // Later text for the same key replaces the earlier value, because
                        // HashMap.put overwrites.
                        screenNames.put(subTagKey, xmlParser.getText());
                        break;

                    case XmlPullParser.END_TAG:
                    default:
                        break;
                }
                eventType = xmlParser.next();
            }
        } catch (Exception e) {
            logException(e);

        } finally {
            if (xmlParser != null) {
                // Closing in finally releases the resource parser on both the normal path and the
                // exception path.
                xmlParser.close();
            }
        }
    }

    /**
     * Converts gender case-insensitively: "Male" gives 1, "FEMALE" gives 2, and any other text
     * gives 0. The argument must be non-null, because toLowerCase is called on it directly.
     */
    private static int genderToCode(String gender) {
        int genderCode = 0;
        switch (gender.toLowerCase()) {
            case "male":
                genderCode = 1;
                break;
            case "female":
                genderCode = 2;
                break;
            default:
                genderCode = 0;
        }
        return genderCode;
    }

    /**
     * Converts a relationship status case-insensitively to a code from 1 to 11, so "Married" gives
     * 4. Null or unmatched text keeps the initial 0, so callers can pass a missing status.
     */
    private static int relationshipToCode(String relationship) {
        int relationShipCode = 0;//not set

        if (relationship != null) {
            switch (relationship.toLowerCase()) {
                case "single":
                    relationShipCode = 1;
                    break;
                case "in a relationship":
                    relationShipCode = 2;
                    break;
                case "engaged":
                    relationShipCode = 3;
                    break;
                case "married":
                    relationShipCode = 4;
                    break;
                case "in a civil partnership":
                    relationShipCode = 5;
                    break;
                case "in a domestic partnership":
                    relationShipCode = 6;
                    break;
                case "in an open relationship":
                    relationShipCode = 7;
                    break;
                case "it's complicated":
                    relationShipCode = 8;
                    break;
                case "separated":
                    relationShipCode = 9;
                    break;
                case "divorced":
                    relationShipCode = 10;
                    break;
                case "widowed":
                    relationShipCode = 11;
                    break;
            }
        }
        return relationShipCode;

    }

    /**
     * Returns at most length leading characters, so truncate("abcdef", 4) gives "abcd" and
     * truncate("ab", 4) gives "ab". An empty value, or a length of zero or less, gives "". The
     * value must be non-null, because its length is read first.
     */
    public static String truncate(String value, int length) {
        int len = value.length();
        if (len > length) {
            len = length;
        }
        return len > 0 ? value.substring(0, len) : "";
    }

    /**
     * Logs a sign-up event, adding the profile's details when a profile is given.
     */
    public static void logSignUp(Context context, CachedProfile cachedProfile, String result) {
        // Firebase gets only the result text, cut to 36 characters. The profile details go only to
        // the GA hit built below.
        Bundle param = new Bundle();
        param.putString("action", truncate(result, 36));
        getFirebaseAnalytics(context).logEvent("sign_up", param);

        // GA
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder("Account Activity", "sign_up");
        String label = result;
        if (cachedProfile != null) {
            // The label gains a gender prefix, so gender "male" and result "email" give
            // "male_email". The profile's gender must be non-null, because genderToCode lowercases
            // it on the next lines.
            label = cachedProfile.getGender() + "_" + result;

            // Dimension 1 marks the hit as carrying user info, and metrics 1 to 4 follow the
            // shared layout: age, gender code, relationship code, and 1 or 0 for verified.
            builder.setCustomDimension(1, "SA_userinfo");
            builder.setCustomMetric(2, genderToCode(cachedProfile.getGender()));
            builder.setCustomMetric(3, relationshipToCode(cachedProfile.getRelationship()));
            builder.setCustomMetric(1, cachedProfile.getAge());
            builder.setCustomMetric(4, (cachedProfile.isVerified() ? 1f : 0f));
        }
        builder.setLabel(label);


        Map<String, String> params = builder.build();
        logVerbose(" ::Analytics:: Final parameters passed to GA = " + params.toString());
        // The GA hit is sent after the Firebase event. Both use the event name "sign_up" whether
        // or not a profile was given.
        GoogleAnalyticsApplication.getTracker().send(params);


    }

    /**
     * Logs a sign-up event with the given value.
     */
    public static void logSignUpWithValue(Context context, String signUpString, int value) {
        // Uses the same "sign_up" event as logSignUp, but with no profile metrics. The caller's
        // value becomes the GA event value.
        Bundle param = new Bundle();
        param.putString("action", truncate(signUpString, 36));
        getFirebaseAnalytics(context).logEvent("sign_up", param);

        // GA
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder("Account Activity", "sign_up");
        String label = signUpString;
        builder.setLabel(label);
        builder.setValue(value);

        Map<String, String> params = builder.build();
        logVerbose(" ::Analytics:: Final parameters passed to GA = " + params.toString());
        GoogleAnalyticsApplication.getTracker().send(params);
    }

    /**
     * Logs the login event
     */
    public static void logLogin(Context context) {
        // Firebase gets the event with no parameters. The GA hit carries only its category and
        // action.
        getFirebaseAnalytics(context).logEvent("login", null);

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder("Account Activity", "login");

        Map<String, String> params = builder.build();
        logVerbose(" ::Analytics:: Final parameters passed to GA = " + params.toString());
        GoogleAnalyticsApplication.getTracker().send(params);
    }

    public static void logLogout(Context context) {
        getFirebaseAnalytics(context).logEvent("logout", null);

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder("Account Activity",
                "logout");

        Map<String, String> params = builder.build();
        logVerbose(" ::Analytics:: Final parameters passed to GA = " + params.toString());
        GoogleAnalyticsApplication.getTracker().send(params);
    }

    /**
     * serverDeleteTrigger is unboxed by putBoolean, so it must be non-null.
     */
    public static void logDeleteAccount(Context context, CachedProfile cachedProfile, Boolean serverDeleteTrigger) {
        Bundle param = new Bundle();
        param.putBoolean("server_trigger", serverDeleteTrigger);

        getFirebaseAnalytics(context).logEvent("delete_account", param);

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder("Account Activity", "delete_account");

        if(cachedProfile != null) {
            builder.setCustomDimension(1, "SA_userinfo");
            builder.setCustomMetric(2, genderToCode(cachedProfile.getGender()));
            builder.setCustomMetric(3, relationshipToCode(cachedProfile.getRelationship()));
            builder.setCustomMetric(1,cachedProfile.getAge());
            builder.setCustomMetric(4, (cachedProfile.isVerified() ? 1f:0f));
            // Without a profile, the GA hit has no label and no custom metrics.
            builder.setLabel(cachedProfile.getGender());
        }

        Map<String, String> params = builder.build();
        logVerbose(" ::Analytics:: Final parameters passed to GA = " + params.toString());
        GoogleAnalyticsApplication.getTracker().send(params);
    }

    public static void logJoinMe(Context context, CachedProfile cachedProfile,
                                 String inAppInfoString,
                                 long remainingInAppInfoTTL, long totalInAppInfoTTL) {

        Bundle param = new Bundle();
        // The remaining and total lifetimes go to Firebase as "share_time" and "duration". They
        // are not sent to GA.
        param.putString("label", inAppInfoString);
        param.putLong("share_time", remainingInAppInfoTTL);
        param.putLong("duration", totalInAppInfoTTL);
        getFirebaseAnalytics(context).logEvent("join_me", param);


        // The GA action is the caller's info string itself, and it also becomes the label when a
        // profile is present.
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder("Invites and Bonus", inAppInfoString);
        String label = inAppInfoString;
        if (cachedProfile != null) {
            builder.setCustomDimension(1, "SA_userinfo");
            builder.setCustomMetric(2, genderToCode(cachedProfile.getGender()));
            builder.setCustomMetric(3, relationshipToCode(cachedProfile.getRelationship()));
            builder.setCustomMetric(1, cachedProfile.getAge());
            builder.setCustomMetric(4, (cachedProfile.isVerified() ? 1f : 0f));
            // The label is set only inside this branch. Without a profile, the GA hit has no label
            // even though the label variable holds the info string.
            label = cachedProfile.getGender() + "_" + inAppInfoString;
            builder.setLabel(label);
        }


        Map<String, String> params = builder.build();
        logError(" ::Analytics:: Final parameters passed to GA = " + params.toString());
        GoogleAnalyticsApplication.getTracker().send(params);
    }


    /**
     * Sends one interaction between two users. Firebase gets s_ and r_ prefixed parameters, and GA
     * gets custom metrics. Both genders must be non-null, because truncate and genderToCode read
     * them. Both ages and ratings must be non-null too, because putInt and putDouble unbox them.
     */
    private static void logInteraction(Context context, String eventName, String senderGender, String senderMStatus,
                                       String senderLocation, Integer senderAge, Double senderRating,
                                       String receiverGender, String receiverMStatus,
                                       String receiverLocation, Integer receiverAge, Double receiverRating, String blockReason) {
        Bundle param = new Bundle();
        param.putString("s_gender", truncate(senderGender, 36));
        // Marital status and location are optional. Null values are left out of the Bundle instead
        // of being sent as empty strings.
        if (senderMStatus != null)
            param.putString("s_m_status", truncate(senderMStatus, 36));
        if (senderLocation != null)
            param.putString("s_location", truncate(senderLocation, 36));
        param.putInt("s_age", senderAge);
        param.putDouble("s_rating", senderRating);

        param.putString("r_gender", truncate(receiverGender, 36));
        if (receiverMStatus != null)
            param.putString("r_m_status", truncate(receiverMStatus, 36));
        if (receiverLocation != null)
            param.putString("r_location", truncate(receiverLocation, 36));
        param.putInt("r_age", receiverAge);
        param.putDouble("r_rating", receiverRating);

        // The block reason is passed on without truncation, unlike the other string parameters.
        if (blockReason != null)
            param.putString("block_reason", blockReason);


        // Builds the direction label from the two gender letters. A female sender and a male
        // receiver give "F2M".
        String label = getGenderLabel(senderGender) + "2" + getGenderLabel(receiverGender);
        param.putString("label", label);
        getFirebaseAnalytics(context).logEvent(eventName, param);


        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder("Interaction Activity", eventName);

        // Scale the ratings by ten for the GA metrics
        Double senderRating_converted = senderRating * 10;
        // intValue then drops the fraction, so a rating of 4.35 becomes 43.5 and is sent as 43.
        Double receiverRating_converted = receiverRating * 10;

        // Sender values use metrics 1, 2, 3 and 5, and receiver values use 7, 8, 9 and 10.
        // Dimension 3 carries the event name, so GA reports can split metrics by interaction type.
        builder.setCustomDimension(3, eventName);
        builder.setCustomMetric(2, genderToCode(senderGender));
        builder.setCustomMetric(3, relationshipToCode(senderMStatus));
        builder.setCustomMetric(1, senderAge);
        builder.setCustomMetric(5, senderRating_converted.intValue());
        builder.setCustomMetric(8, genderToCode(receiverGender));
        builder.setCustomMetric(9, relationshipToCode(receiverMStatus));
        builder.setCustomMetric(7, receiverAge);
        builder.setCustomMetric(10, receiverRating_converted.intValue());

        builder.setLabel(label);

        Map<String, String> params = builder.build();
        logVerbose(" ::Analytics:: Final parameters passed to GA = " + params.toString());
        GoogleAnalyticsApplication.getTracker().send(params);
    }

    /**
     * Returns false and sends nothing when any argument other than blockReason is null. Otherwise
     * it delegates and returns true.
     */
    public static boolean logInteractionDetails(Context context, String eventName, CachedProfile senderProfile,
                                                CachedProfile receiverProfile, String blockReason) {
        boolean result = true;
        if (context == null || eventName == null || senderProfile == null || receiverProfile == null) {
            logVerbose(" ::Analytics:: Analytics details incorrect");
            result = false;
        } else {
            // The location slots are filled from getUserLink, and both ratings are fixed at 0.0,
            // so the rating metrics 5 and 10 are sent as 0.
            logInteraction(context, eventName, senderProfile.getGender(), senderProfile.getRelationship(), senderProfile.getUserLink(), senderProfile.getAge(), 0.0,
                    receiverProfile.getGender(), receiverProfile.getRelationship(), receiverProfile.getUserLink(), receiverProfile.getAge(), 0.0,
                    blockReason);
        }
        return result;
    }

    public static void setLocationProperty(Context context, String location) {
        // The location must be non-null because of truncate. The full, untruncated value is what
        // gets logged.
        getFirebaseAnalytics(context).setUserProperty("Location", truncate(location, 36));
        logVerbose(" ::Analytics:: Location updated with value = " + location);
    }

    public static void logMapLogin(Context context, boolean loginState) {
        // The user property stores the state as "true" or "false". The event name below is picked
        // from the same flag.
        getFirebaseAnalytics(context).setUserProperty("sa_map_login", Boolean.toString(loginState));
        logVerbose(" ::Analytics:: setUserProperty:: Map login status updated with value = " + loginState);

        getFirebaseAnalytics(context).logEvent((loginState ? "sa_map_login" : "sa_map_logout"), null);
        Tracker tracker = GoogleAnalyticsApplication.getTracker();

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(
                                                "Account Activity",
                                                loginState ? "sa_map_login" : "sa_map_logout");

        Map<String, String> params = builder.build();
        logError(" ::Analytics:: Final parameters passed to GA = " + params.toString());
        tracker.send(params);
    }

    public static void logMapUserCount(Context context, int userCount) {

        Bundle param = new Bundle();
        // The count is widened to long for Firebase. GA receives it as the event value under the
        // action "sa_map_user_count_val", while the Firebase event is named "sa_map_user_count".
        param.putLong("sa_map_user_count_val", userCount);
        getFirebaseAnalytics(context).logEvent("sa_map_user_count", param);

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder("Account Activity", "sa_map_user_count_val");
        builder.setValue(userCount);


        Map<String, String> params = builder.build();
        logError(" ::Analytics:: Final parameters passed to GA = " + params.toString());
        GoogleAnalyticsApplication.getTracker().send(params);

    }

    /**
     * Unlike setUserProperties, this method sets the user id without checking whether any property
     * was written first.
     */
    public static void setNetworkUserProperties(Context context, String networkType, String userId) {
        logError("Setting user property:: UUID = " + userId + " networkType = " + networkType);
        getFirebaseAnalytics(context).setUserProperty("sa_network_type", networkType);
        getFirebaseAnalytics(context).setUserId(userId);
    }


    /**
     * Each profile field sits in its own try block, so a failure while reading or converting one
     * field skips only that property. If cachedProfile is null, each block throws and the
     * exception is swallowed, found stays false, and the setUserId call at the end is never
     * reached.
     */
    public static void setUserProperties(Context context, CachedProfile cachedProfile) {
        boolean found = false;
        try {
            String age = cachedProfile.getBirthday();
            if (age != null) {
                // The property holds the age computed from the birthday string, and the log line
                // below prints the birthday string itself.
                getFirebaseAnalytics(context).setUserProperty("sa_age", truncate(String.valueOf(ProfileUtils.ageFromBirthDate(age)), 36));
                found = true;
                logVerbose(" ::Analytics:: Age updated with value = " + age);

            }
        } catch (Exception e) {/*ignore*/}

        try {
            String gender = cachedProfile.getGender();
            if (cachedProfile.getGender() != null) {
                getFirebaseAnalytics(context).setUserProperty("sa_gender", truncate(gender, 36));
                found = true;
                logVerbose(" ::Analytics:: Gender updated with value = " + gender);
            }
        } catch (Exception e) {/*ignore*/}

        try {
            String relationshipStatus = cachedProfile.getRelationship();
            if (relationshipStatus != null) {
                getFirebaseAnalytics(context).setUserProperty("Relationship", truncate(relationshipStatus, 36));
                found = true;
                logVerbose(" ::Analytics:: Relationship status updated with value = " + relationshipStatus);
            }
        } catch (Exception e) {/*ignore*/}

        try {
            String website = cachedProfile.getWorkExperience();
            if (website != null) {
                getFirebaseAnalytics(context).setUserProperty("sa_work_exp", truncate(website, 36));
                found = true;
                logVerbose("Work Exp updated with value = " + website);
            }
        } catch (Exception e) {/*ignore*/}

        try {
            String email = cachedProfile.getEducation();
            if (email != null) {
                getFirebaseAnalytics(context).setUserProperty("sa_education", truncate(email, 36));
                found = true;
                logVerbose("Education updated with value = " + email);
            }
        } catch (Exception e) {/*ignore*/}

        try {
            boolean verified = cachedProfile.isVerified();
            // This block sets found whenever isVerified returns, so any non-null profile whose
            // calls do not throw reaches setUserId.
            getFirebaseAnalytics(context).setUserProperty("sa_verified", verified? "verified": "not-verified");
            found = true;
            logVerbose("Verified status updated with value = " + verified);
        } catch (Exception e) {/*ignore*/}

        if (found) { // Only set the user id once a property was set
            // The user id is set only after at least one property has been written, which is the
            // only case in which found is true.
            getFirebaseAnalytics(context).setUserId(cachedProfile.getUserId());
        }
    }

    public static void logScreenView(Context context, String screenId){
        getFirebaseAnalytics(context); // To ensure that config params are loaded
        // An id missing from the config gives a null name, and the screen view is still sent with
        // a null screen name.
        String name = screenNames.get(screenId);
        logVerbose(" ::Analytics::  Screen Name ::: " + name);
        Tracker tracker = GoogleAnalyticsApplication.getTracker();
        tracker.setScreenName(name);
        // The tracker is shared, and its screen name stays set until it is cleared. Setting the
        // name, sending, and then clearing keeps the name on this one hit.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Clear the screen name to avoid unintended consequence.
        tracker.setScreenName(null);
    }

    /**
     * A negative value means no value: it is left out of both the GA hit and the Firebase Bundle,
     * while zero is still sent. The GA hit goes out before the Firebase event.
     */
    public static void logButtonHit(Context context, String label, String action, long value){
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setAction(action).setLabel(label).setCategory("button_hit");
        // If value >= 0, then we log it; essentially, if value is not set, then don't log it.
        if (value >= 0) {
            eventBuilder.setValue(value);
        }

        GoogleAnalyticsApplication.getTracker().send(eventBuilder.build());

        Bundle param1 = new Bundle();
        param1.putString("label", label);
        param1.putString("action", action);
        if (value >= 0)  param1.putLong("value", value);
        getFirebaseAnalytics(context).logEvent("button_hit", param1);
    }




    /*
    Sends the campaign parameters of the link as a screen view, then logs an
    Invite_Click event for known link types.
     */
    public static void logShareLink(Context context, Uri uri) {
        logInfo(" ::Analytics::  Log share link location ::: " + uri);

        // HitBuilders parses the campaign query parameters from the URL into hit fields. The
        // resulting map is logged entry by entry and then sent as a screen view.
        Map<String, String> params  = new HitBuilders.ScreenViewBuilder().setCampaignParamsFromUrl(uri.toString())
                .build();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            logVerbose(" ::Analytics::  Key :: " + entry.getKey() + " value :: " + entry.getValue());
        }

        Tracker tracker = GoogleAnalyticsApplication.getTracker();
        tracker.send( params );

        // Log the invite link click as a custom event as well.

        String type = uri.getQueryParameter("type");
        String action = "";
        // A missing "type" query parameter is treated as an empty type. An unrecognised or
        // missing type produces no Invite_Click event.
        switch (type == null ? "" : type) {
            case "shareLocation":
                action = "ShareLocation";
                break;
            case "joinME":
                action = "JoinMeClick";
                break;
            case "RemoveAdInvite":
                action = "RemoveAdInvite";
                break;
            case "OnboardInvite":
                action = "OnBoardInvite";
                break;
            default:
                action = "";
                break;
        }
        // Only the four recognised types send the extra event. For those, the label repeats the
        // action, for example "joinME" gives action and label "JoinMeClick".
        if (!action.isEmpty()) {
            String label = action;
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setAction(action).setLabel(label).setCategory("Invite_Click");
            tracker.send(eventBuilder.build());
            Bundle param1 = new Bundle();
            param1.putString("action", action);
            param1.putString("label", label);
            // This goes through FirebaseAnalytics.getInstance directly, not getFirebaseAnalytics,
            // so it does not load screenNames.
            FirebaseAnalytics.getInstance(context).logEvent("Invite_Click", param1);
        }
    }

    /**
     * Maps the caller's origin code to a screen id, which logScreenView then resolves through
     * screenNames. Codes 3 and 7, and any code not listed, only write an error log and send no
     * screen view.
     */
    public static void logChatScreen(Context context, int from) {
        String screenId = null;
        switch (from) {
            case 0:
                screenId = "CHAT_VIEW_FROM_FRIENDS";
                break;
            case 1:
                screenId = "CHAT_VIEW_FROM_NEARBY";
                break;
            case 2:
                screenId = "CHAT_VIEW_FROM_NOISE";
                break;
            case 4:
                screenId = "CHAT_VIEW_FROM_MAP";
                break;
            case 5:
                screenId = "CHAT_VIEW_FROM_NOTIF";
                break;
            case 6:
                screenId = "CHAT_VIEW_FROM_MAP_NOISE";
                break;
            case 8:
                screenId = "CHAT_VIEW_FROM_MAP_NEARBY";
                break;
            default:
                logError(" ::Analytics::  Trying to log invalid screen :: " +from);
        }

        if (screenId != null) {
            logScreenView(context, screenId);
        }
    }

    public static void logBonus(Context context, String action, String label, int points) {
        Tracker tracker = GoogleAnalyticsApplication.getTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setAction(action).setLabel(label).setCategory("Invites and Bonus");
        // Only positive points are attached, so a bonus of zero or less goes out without a value
        // in both GA and Firebase.
        if (points > 0) {
            eventBuilder.setValue(points);
        }
        tracker.send(eventBuilder.build());
        Bundle param1 = new Bundle();
        param1.putString("label", label);
        param1.putString("action", action);
        if (points > 0)  param1.putInt("value", points);

        getFirebaseAnalytics(context).logEvent("Bonus", param1);
    }

    public static void logUserMovement(Context context, String action, String label, double searchTimeInSeconds) {

        // The argument is divided by 1000 first, so 2500 becomes 2.5. GA gets Math.round(2.5) = 3,
        // and Firebase gets the value rounded to one decimal, 2.5. With 1234, GA gets 1 and
        // Firebase gets 1.2.
        double searchTime = searchTimeInSeconds / 1000;

        Tracker tracker = GoogleAnalyticsApplication.getTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setAction(action).setLabel(label).setCategory("User Movement");
        // A result of zero or less sends no value to either back end.
        if (searchTime > 0) {
            eventBuilder.setValue(Math.round(searchTime));
        }
        tracker.send(eventBuilder.build());
        Bundle param1 = new Bundle();
        param1.putString("label", label);
        param1.putString("action", action);
        if (searchTime > 0)  {
            double timeInSeconds = Math.round(searchTime * 10.0) / 10.0;
            param1.putDouble("value", timeInSeconds);
        }

        // The caller's action is the Firebase event name, as in the other action-based events.
        getFirebaseAnalytics(context).logEvent(action, param1);

    }

    public static void logSearchMarker(Context context, String label, double searchTimeInSeconds) {
        // Uses the same time handling as logUserMovement, with the fixed action
        // "act_search_marker". That action is also the Firebase event name.
        double searchTime = searchTimeInSeconds / 1000;

        Tracker tracker = GoogleAnalyticsApplication.getTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setAction("act_search_marker").setLabel(label).setCategory("User Movement");
        if (searchTime > 0) {
            eventBuilder.setValue(Math.round(searchTime));
        }
        tracker.send(eventBuilder.build());
        Bundle param1 = new Bundle();
        param1.putString("label", label);
        param1.putString("action", "act_search_marker");
        if (searchTime > 0)  {
            double timeInSeconds = Math.round(searchTime * 10.0) / 10.0;
            param1.putDouble("value", timeInSeconds);
        }

        getFirebaseAnalytics(context).logEvent("act_search_marker", param1);

    }

    public static void logRating(Context context, String label, int rating) {
        Tracker tracker = GoogleAnalyticsApplication.getTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        // The rating is always sent as the value, with no filtering of zero or negative numbers,
        // unlike logBonus.
        eventBuilder.setAction("rating").setLabel(label).setValue(rating).setCategory("Account Activity");
        tracker.send(eventBuilder.build());

        Bundle param1 = new Bundle();
        param1.putString("label", label);
        param1.putInt("value",rating);
        FirebaseAnalytics.getInstance(context).logEvent("rating", param1);
    }

    /**
     * Works like logBonus, except that the value is always set and the Firebase event is named
     * after the caller's action, not "Bonus".
     */
    public static void logInviteBonus(Context context, String action, String label, int points) {
        Tracker tracker = GoogleAnalyticsApplication.getTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setAction(action).setLabel(label).setValue(points)
                    .setCategory("Invites and Bonus");
        tracker.send(eventBuilder.build());
        Bundle param1 = new Bundle();
        param1.putString("label", label);
        param1.putInt("value", points);
        FirebaseAnalytics.getInstance(context).logEvent(action, param1);
    }

    /**
     * The action is fixed as both the GA action and the Firebase event name, and the points are
     * always sent as the value.
     */
    public static void logAdsRemoved(Context context, String label, int points) {
        String action = "Ads_Removed";
        Tracker tracker = GoogleAnalyticsApplication.getTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setAction(action).setLabel(label).setValue(points)
                .setCategory("Invites and Bonus");
        tracker.send(eventBuilder.build());
        Bundle param1 = new Bundle();
        param1.putString("label", label);
        param1.putInt("value", points);
        FirebaseAnalytics.getInstance(context).logEvent(action, param1);
    }

    /**
     * Sends only a label. No value goes to either back end.
     */
    public static void logRemoveAds(Context context, String label) {
        String action = "Remove_Ads";
        Tracker tracker = GoogleAnalyticsApplication.getTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setAction(action).setLabel(label).setCategory("Invites and Bonus");
        tracker.send(eventBuilder.build());
        Bundle param1 = new Bundle();
        param1.putString("label", label);
        FirebaseAnalytics.getInstance(context).logEvent(action, param1);
    }


    /**
     * The flag picks one of two actions. Both back ends file the install under the name
     * "Invite_install", and Firebase receives the action as a parameter.
     */
    public static void logInviteInstall(Context context, String label, boolean onboardInvite){
        String action = "";
        if(onboardInvite){
            action = "onboard_invite_install";
        }
        else{
            action = "ad_remove_invite_install";
        }
        Tracker tracker = GoogleAnalyticsApplication.getTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setAction(action).setLabel(label).setCategory("Invite_install");
        tracker.send(eventBuilder.build());
        Bundle param1 = new Bundle();
        param1.putString("action", action);
        param1.putString("label", label);
        FirebaseAnalytics.getInstance(context).logEvent("Invite_install", param1);

    }

    /**
     * city must be non-null because its name becomes the label. A lookingFor of "female" gives the
     * action "JumpLocation_F", and null gives "JumpLocation_".
     */
    public static void logLocationJump(Context context, City city, String lookingFor) {
        String genderLabel = getGenderLabel(lookingFor);
        Tracker tracker = GoogleAnalyticsApplication.getTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setAction("JumpLocation_" + genderLabel).setLabel(city.getName()).setCategory("LocationJump");
        tracker.send(eventBuilder.build());

        Bundle param1 = new Bundle();
        param1.putString("action", "JumpLocation_" + genderLabel);
        param1.putString("label", city.getName());
        FirebaseAnalytics.getInstance(context).logEvent("LocationJump", param1);
    }

    /**
     * Only "female", in any letter case, gives "F". Any other non-null text gives "M", and null
     * gives the empty string.
     */
    public static String getGenderLabel(String lookingFor) {
        if (lookingFor == null) return "";
        return "female".equalsIgnoreCase(lookingFor) ? "F" : "M";
    }

    /**
     * Sends no label. The gender letter is carried only in the action, for example
     * "JumpStarClick_M".
     */
    public static void logJumpStarClick(Context context, String lookingFor) {
        String genderLabel = getGenderLabel(lookingFor);
        Tracker tracker = GoogleAnalyticsApplication.getTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setAction("JumpStarClick_"+ genderLabel).setCategory("LocationJump");

        tracker.send(eventBuilder.build());

        Bundle param1 = new Bundle();
        param1.putString("action", "JumpStarClick_" + genderLabel);
        FirebaseAnalytics.getInstance(context).logEvent("LocationJump", param1);
    }



    public static void logWatchVideo(Context context, String label) {
        String action = "WatchVideo";
        Tracker tracker = GoogleAnalyticsApplication.getTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setAction(action).setLabel(label).setCategory("WatchVideo");
        tracker.send(eventBuilder.build());
        Bundle param1 = new Bundle();
        param1.putString("action", action);
        param1.putString("label", label);
        FirebaseAnalytics.getInstance(context).logEvent(action, param1);
    }


    /**
     * Sends exactly the same GA hit and Firebase event as logWatchVideo, so both calls show up
     * under the same "WatchVideo" name.
     */
    public static void logVideoWatch(Context context, String label) {
        String action = "WatchVideo";
        Tracker tracker = GoogleAnalyticsApplication.getTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setAction(action).setLabel(label).setCategory("WatchVideo");
        tracker.send(eventBuilder.build());
        Bundle param1 = new Bundle();
        param1.putString("action", action);
        param1.putString("label", label);
        FirebaseAnalytics.getInstance(context).logEvent(action, param1);

    }

    /**
     * The caller's action and label are passed through unchanged. Firebase files the event under
     * the fixed name "SATime", and GA uses "SATime" as the category.
     */
    public static void logSaTime(Context context, String action, String label) {
        Tracker tracker = GoogleAnalyticsApplication.getTracker();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setAction(action).setLabel(label).setCategory("SATime");
        tracker.send(eventBuilder.build());
        Bundle param1 = new Bundle();
        param1.putString("action", action);
        param1.putString("label", label);
        FirebaseAnalytics.getInstance(context).logEvent("SATime", param1);

    }
}
