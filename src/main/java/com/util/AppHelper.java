/*
 * Holds one app-wide helper that keeps a Context, chat colours computed once from resource
 * percentages, a font and an in-memory preference map, and offers static utilities around them.
 * The JSON helpers form a pair: the sanitize methods strip "id" keys and URL-encode names before
 * storage, and formatWork and formatSchoolYear turn stored JSON back into sentences. Account
 * methods chain: logout or clearUserData reset UserPrefs and sign out of Facebook, Firebase and
 * the XMPP service, and the delete-account dialog then calls restartApp. getInstance must run once
 * with a Context before requireInstance or any instance method is used.
 */
package com.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.selralix.socialafire.GoogleAnalyticsApplication;
import com.selralix.socialafire.MainActivity;
import com.selralix.socialafire.R;
import com.welvelix.client.log.Logger;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class AppHelper {
    /**
     * One shared instance for the process; it keeps whatever Context was passed first.
     */
    @SuppressLint("StaticFieldLeak")
    private static AppHelper instance = null;

    /**
     * Font loaded from the app's assets in the constructor and handed out by getTypeface.
     */
    private Typeface typeface = null;
    /**
     * The Context passed to the first getInstance call, kept for the life of the instance and used
     * for every resource, colour and preference lookup.
     */
    private Context context = null;
    /**
     * dateFormat and date start null and are created together on the first formatTime call, then
     * reused.
     */
    private DateFormat dateFormat = null;
    private Date date = null;
    /**
     * Colour fields are ARGB ints fixed at construction, so resource changes made later are not
     * picked up.
     */
    private int primaryColor = 0;
    private int accentColor = 0;
    private int tabColor = 0;
    private int chatBackgroundColor = 0;
    private int outgoingChatBgColor = 0;
    private int incomingChatBgColor = 0;
    private int incomingShadowColor = 0;
    /**
     * Holds the outgoing background colour with its alpha already applied, used when the bubble
     * layer is a GradientDrawable.
     */
    private int outgoingChatBgAlpha = 0;
    private int outgoingShadowColor = 0;
    private int selectionColor = 0;
    private int unselectedColor = 0;
    private int iconSize = 0;
    private int scrollMargin = 0;

    /**
     * In-memory key/value store behind savePreference and getPreference; nothing here writes it to
     * disk, so it is empty again in each new instance.
     */
    private HashMap<String, String> preferences = null;
    /**
     * Builds every cached colour from resource colours and integer percentages, so the constructor
     * needs the Context before anything else runs.
     */
    private AppHelper(Context context) {
        this.context = context;
        this.preferences = new HashMap<>(10);

        primaryColor = resolveColor(R.color.PM01);
        accentColor = resolveColor(R.color.AC01_D);
        tabColor = resolveColor(R.color.sdview_tab_color);

        // Same as withAlpha: the transparency integer is a 0–100 percentage scaled by toAlpha to
        // 0–255.
        chatBackgroundColor = ColorUtils.setAlphaComponent(resolveColor(R.color.CHAT_VIEW_BACKGROUND_COLOR), toAlpha(context.getResources().getInteger(R.integer.CHAT_VIEW_BACKGROUND_TRANSPARENCY)));
        outgoingChatBgColor = resolveColor(R.color.OUT_CHAT_BG_COLOR);
        incomingChatBgColor = withAlpha(resolveColor(R.color.IN_CHAT_BG_COLOR), context.getResources().getInteger(R.integer.INCOMING_CHAT_MESSAGE_BACKGROUND_TRANSPARENCY));
        incomingShadowColor = withAlpha(resolveColor(R.color.INCOMING_CHAT_MESSAGE_SHADOW_COLOR), context.getResources().getInteger(R.integer.INCOMING_CHAT_MESSAGE_SHADOW_TRANSPARENCY));
        // Starts from the outgoing colour resolved on the previous line, so those two lines must
        // stay in this order.
        outgoingChatBgAlpha = withAlpha(outgoingChatBgColor, context.getResources().getInteger(R.integer.OUTGOING_CHAT_MESSAGE_BACKGROUND_TRANSPARENCY));
        outgoingShadowColor = withAlpha(resolveColor(R.color.OUTGOING_CHAT_MESSAGE_SHADOW_COLOR), context.getResources().getInteger(R.integer.OUTGOING_CHAT_MESSAGE_SHADOW_TRANSPARENCY));

        selectionColor = withAlpha(resolveColor(R.color.CHAT_ITEM_SELECTION_COLOR), getResources().getInteger(R.integer.CHAT_SELECTION_COLOR_TRANSPARENCY));
        // Fixed 20 percent of the accent colour: 20*255/100 gives alpha 51.
        unselectedColor = withAlpha(accentColor, 20);

        scrollMargin = context.getResources().getInteger(R.integer.view_scroll_margin);
        iconSize = context.getResources().getDimensionPixelSize(R.dimen.icon_size_48);
        typeface = Typeface.createFromAsset( getResources().getAssets(), "BadScript-Regular.ttf" );
    }
    /**
     * Lazily creates the singleton; a Context passed after the first call is ignored, and nothing
     * here synchronises concurrent first calls.
     */
    public static AppHelper getInstance(Context context) {
        if(instance == null)
            instance = new AppHelper(context);
        return instance;
    }
    /**
     * Returns the existing instance without creating one, so getInstance must already have run;
     * Logger.assertTrue checks that it exists.
     */
    public static AppHelper requireInstance() {
        Logger.assertTrue(instance != null, "FIXME : This call is not expected anywhere out of DBCursorHelper");
        return instance;
    }

    /**
     * The view's text must already be a Spannable, or the cast throws ClassCastException. Each
     * URLSpan is removed and a NoUnderlineUrlSpan with the same URL is set over the same start and
     * end, so links keep working but lose their underline. setText runs last so the view shows the
     * changed spans.
     */
    public static void replaceUrlSpans(TextView textView) {
        Spannable spannable = (Spannable) textView.getText();
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (URLSpan span: spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            span = new NoUnderlineUrlSpan(span.getURL());
            spannable.setSpan(span, start, end, 0);
        }
        textView.setText(spannable);
    }
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null with no active network, so the null check makes this
        // false instead of throwing.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }
    /**
     * Returns a string resource id: one title when a network is up, so the failure lies elsewhere,
     * and the no-internet title when it is down.
     */
    public static int getConnectivityTitle(Context context) {
        return isNetworkConnected(context) ? R.string.internet_failure_title : R.string.connectivity_no_internet_title;
    }
    public static int getConnectivityMessage(Context context) {
        return isNetworkConnected(context) ? R.string.general_failure_message_detail : R.string.connectivity_no_internet_message;
    }
    /**
     * Places an age in a fixed bucket of its decade by its last digit: 0–2, 3–6 or 7–9. For
     * example, 24 has last digit 4 and decade 2, giving "23-26"; 30 gives "30-32"; 19 gives
     * "17-19". A negative age that is not a multiple of ten has a negative remainder and yields
     * "INVALID".
     */
    public static String formatAgeRange(int min) {
        int last = min % 10;
        int series = min / 10;
        if (last >= 0 && last < 3) {
            return (series * 10) + "-" + (series * 10 + 2);
        } else if (last >= 3 && last < 7) {
            return (series * 10 + 3) + "-" + (series * 10 + 6);
        } else if(last >= 7 && last <= 9) {
            return (series * 10 + 7) + "-" + (series * 10 + 9);
        } else {
            return "INVALID";
        }
    }
    public static boolean isLollipopOrNewer(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
    /**
     * Reads a JSON array of education entries and describes only the last one. Null input returns
     * null; unparsable JSON, an empty array or a missing "school" object leave both values null
     * and return "". With school "X" and year "2010" the result is "Studied at X in 2010"; with an
     * empty school name and year "2010" it is "Studied in school in 2010".
     */
    public static String formatSchoolYear(String schoolJson) {
        String school = null, year = null;

        if (schoolJson != null) {
            try {
                JSONObject last   = null;
                JSONArray schoolArray = new JSONArray(schoolJson);
                if (schoolArray != null) {
                    // An empty array asks for index -1, which throws JSONException and lands in
                    // the empty catch below.
                    last = schoolArray.getJSONObject(schoolArray.length() - 1);
                }

                JSONObject s,y;
                if (last != null) {
                    // getJSONObject throws when "school" is missing, so the year lookup that
                    // follows is skipped as well.
                    s = last.getJSONObject("school");
                    school = s.getString("name");
                    y = last.getJSONObject("year");
                    if (y != null) {
                        year = y.getString("name");
                    }
                }

            } catch (JSONException e) {
            }
            // The school name takes priority; the year is used alone only when the name is null or
            // empty.
            if (school != null && !school.isEmpty()) {
                String formatted = "Studied at " + school;
                if (year != null && !year.isEmpty()) {
                    formatted += " in " + year;
                }
                return formatted;
            } else if (year != null && !year.isEmpty()) {
                return "Studied in school in " + year;
            }
            return "";
        }
        return null;
    }
    /**
     * Takes the first element of a JSON work array, removes "id" from it, from its employer and
     * from its position, and URL-encodes both names in place. It returns the object's JSON text
     * only when an "employer" object exists; a missing employer, bad JSON or an empty array all
     * return null. For example, an employer name "A & B" is stored as "A+%26+B", which formatWork
     * decodes.
     */
    public static String sanitizeWorkJson(String workJson) {
        if (workJson == null || workJson.isEmpty()) {
            return null;
        }
        JSONObject empObj = null;

        JSONArray workArr = null;
        try {
            workArr = new JSONArray(workJson);
        }
        catch(JSONException e){}

        JSONObject workObj = null;
        if (workArr != null) {
            try {
                workObj = workArr.getJSONObject(0);
            }
            catch(JSONException e){}
        }

        JSONObject pos = null;
        if (workObj != null) {

            if (workObj.has("id")) {
                workObj.remove("id");
            }

            // has() is checked first because getJSONObject throws on a missing key; parse errors
            // are swallowed throughout so one bad field does not abort the rest.
            if (workObj.has("employer")) {
                try {
                    empObj = workObj.getJSONObject("employer");
                }
                catch(JSONException e){}
            }

            String name = null;
            if (empObj != null) {
                if (empObj.has("id")) {
                    empObj.remove("id");
                }

                try {
                    name = empObj.getString("name");
                }
                catch(JSONException e){}
                if (name != null) {
                    empObj.remove("name");
                    try {
                        empObj.put("name", URLEncoder.encode(name, "UTF-8"));
                    } catch (UnsupportedEncodingException | JSONException e)
                    {}
                }

                // The position is handled only inside the employer branch, so a work entry that
                // has a position but no employer is dropped as a whole.
                try {
                    pos = workObj.getJSONObject("position");
                }
                catch(JSONException e){}

                if (pos != null) {

                    if (pos.has("id")) {
                        pos.remove("id");
                    }

                    name = null;
                    try {
                        name = pos.getString("name");
                    }
                    catch(JSONException e){}
                    if (name != null) {
                        try {
                            // put replaces the existing "name" value, so this branch has no remove
                            // step.
                            pos.put("name", URLEncoder.encode(name, "UTF-8"));
                        } catch (UnsupportedEncodingException | JSONException e)
                        {}
                    }


                    try {
                        workObj.put("position", pos);
                    }
                    catch(JSONException e){}
                }


                // Re-attaches the changed employer object under the same key before the object is
                // serialised.
                workObj.remove("employer");
                try {
                    workObj.put("employer", empObj);
                }
                catch(JSONException e){}

                return workObj.toString();
            }
        }
        return null;
    }
    /**
     * Parses a JSON array of schools, runs each object through sanitizeSchool and collects the
     * results. Elements that are not objects or that fail to sanitize are skipped, and the result
     * array is created only when the first element survives. Null, empty or unparsable input, or a
     * list where nothing survives, returns null.
     */
    public static JSONArray sanitizeSchoolList(String schoolListJson) {
        if (schoolListJson == null || schoolListJson.isEmpty()) {
            return null;
        }

        JSONArray schoolListArray = null;
        try {
            schoolListArray = new JSONArray(schoolListJson);
        }
        catch(JSONException e){}

        JSONArray newArray = null;
        if (schoolListArray != null) {
            for (int i = 0;i < schoolListArray.length();i++) {
                JSONObject schoolObj = null;
                try {
                    schoolObj = schoolListArray.getJSONObject(i);
                }
                catch (JSONException e) {}

                if (schoolObj != null) {
                    schoolObj = sanitizeSchool(schoolObj.toString());
                    if (schoolObj != null) {
                        if (newArray == null) {
                            newArray = new JSONArray();
                        }
                        newArray.put(schoolObj);
                    }
                }
            }
        }
        return newArray;
    }
    /**
     * Parses one school object and removes "id" from the node, its "school" object, its "year"
     * object and each concentration entry. The school name and every concentration name are
     * URL-encoded in place. Only null, empty or unparsable input returns null; missing sub-objects
     * are simply left out of the work.
     */
    private static JSONObject sanitizeSchool(String schoolJson) {
        if (schoolJson == null || schoolJson.isEmpty()) {
            return null;
        }

        JSONObject schoolNode = null;
        try {
            schoolNode = new JSONObject(schoolJson);
        }
        catch (JSONException e){}

        if (schoolNode == null) {
            return null;
        }

        if (schoolNode.has("id")) {
            schoolNode.remove("id");
        }

        JSONObject schoolInfo = null;
        if (schoolNode != null) {
            try {
                schoolInfo = schoolNode.getJSONObject("school");
            } catch (JSONException e) {
            }
        }

        if (schoolInfo != null) {

            if (schoolInfo.has("id")) {
                schoolInfo.remove("id");
            }

            String name = null;
            try {
                name = schoolInfo.getString("name");
            } catch(JSONException e){}

            // When encoding fails the raw name is still written back, because name keeps its
            // earlier value.
            if (name != null) {
                try {
                    name = URLEncoder.encode(name, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    schoolInfo.put("name", name);
                }
                catch(JSONException e){ e.printStackTrace(); }
                try {
                    schoolNode.put("school", schoolInfo);
                }
                catch(JSONException e){}
            }
        }

        JSONObject yearInfo = null;
        if (schoolNode != null) {
            try {
                yearInfo = schoolNode.getJSONObject("year");
            } catch (JSONException e) {
            }
        }

        // yearInfo was changed in place, so this put stores the same object back under "year".
        if (yearInfo != null) {
            if (yearInfo.has("id")) {
                yearInfo.remove("id");
            }

            try {
                schoolNode.put("year", yearInfo);
            } catch (JSONException e) {
            }

        }

        JSONArray concentrationArr = null;
        if (schoolNode != null) {
            try {
                concentrationArr = schoolNode.getJSONArray("concentration");
            } catch (JSONException e) {
            }
        }

        // Entries without a name are dropped from the rebuilt array. If no entry has one, newArray
        // stays null and the original array is kept, with ids already stripped in place by
        // encodeJsonName.
        if (concentrationArr != null) {
            JSONArray newArray = null;
            for (int i = 0; i < concentrationArr.length();i++) {
                try {
                    JSONObject node = concentrationArr.getJSONObject(i);
                    node = encodeJsonName(node);
                    if (node != null) {
                        if (newArray == null) {
                            newArray = new JSONArray();
                        }
                        newArray.put(node);
                    }
                } catch (JSONException e) {
                }
            }
            if (newArray != null) {
                try {
                    schoolNode.put("concentration", newArray);
                } catch (JSONException e) {
                }
            }
        }
        return schoolNode;
    }
    // Returns null when the node has no name.
    private static JSONObject encodeJsonName(JSONObject node) {
        if (node != null) {
            if (node.has("id")) {
                node.remove("id");
            }

            String name = null;
            try {
                name = node.getString("name");
            } catch(JSONException e){}

            if (name != null) {
                try {
                    name = URLEncoder.encode(name, "UTF-8");
                } catch (UnsupportedEncodingException e) {}
                try {
                    node.put("name", name);
                }
                catch(JSONException e){}
                return node;
            }
        }
        return null;
    }
    /**
     * Reads the stored MIN_AGE and MAX_AGE; MAX_AGE is added to MIN_AGE, so it acts as a span, and
     * 20 with 10 gives 20–30. A negative minimum or a sum at or below zero uses the fallback
     * instead. wantMin picks which end is returned.
     */
    public static int getAgeRange(Context context, int forAge, boolean wantMin) {
        int userDefinedMin = UserPrefs.getIntPreference(context, "MIN_AGE", -1);
        int userDefinedMax = UserPrefs.getIntPreference(context, "MAX_AGE", -1) + userDefinedMin;
        if (userDefinedMin < 0 || userDefinedMax <= 0)
        {
            // No stored range: use ten years around the given age, never below 18
            int min = forAge-10;

            if (min < 18) {
                min = 18;
            }

            int max = forAge+10;
            if (max > 99) {
                max = 99;
            } else if (max < 18) {
                max = min + 10;
            }

            userDefinedMin = min;
            userDefinedMax = max;
        }

        return wantMin ? userDefinedMin : userDefinedMax;
    }
    public int getPrimaryColor() { return primaryColor; }
    public int getTabColor() { return tabColor; }
    /**
     * Converts a 0–100 percentage to a 0–255 alpha with integer division, so 50 gives 127 and 100
     * gives 255.
     */
    private int toAlpha(int normalizedTransparency) {
        return (normalizedTransparency * 255)/100;
    }
    public int resolveColor(int res) {
        return ContextCompat.getColor(context, res);
    }
    public int withAlpha(int color, int transparency) {
        return ColorUtils.setAlphaComponent(color, toAlpha(transparency));
    }
    public int getChatBackgroundColor() {
        return chatBackgroundColor;
    }
    public int getIncomingChatBgColor() {
        return incomingChatBgColor;
    }
    public int getAccentColor() {
        return accentColor;
    }
    public int getSelectionColor() {
        return selectionColor;
    }
    /**
     * Loads the bubble for the given gender, which must be a LayerDrawable, and recolours its
     * layers found by the ids main_content and shadow. Content gets the caller's colour and the
     * shadow gets the incoming shadow colour from the constructor.
     */
    public Drawable getChatBubbleDrawable(boolean male, int color) {
        int id = male ? R.drawable.chat_bubble_male : R.drawable.chat_bubble_female;
        LayerDrawable bg = (LayerDrawable) AppCompatResources.getDrawable(context, id);
        Drawable content = bg.findDrawableByLayerId(R.id.main_content);
        Drawable shadow = bg.findDrawableByLayerId(R.id.shadow);

        if (content instanceof GradientDrawable) {
            ((GradientDrawable)content).setColor(color);
        }

        if (content instanceof GradientDrawable) {
            ((GradientDrawable)shadow).setColor(incomingShadowColor);
        }

        return bg;
    }
    /**
     * Recolours the outgoing bubble's layers by their drawable type. A ShapeDrawable gets the
     * opaque colour and then a separate paint alpha; a GradientDrawable gets outgoingChatBgAlpha,
     * where the alpha is already part of the colour.
     */
    public Drawable getOutgoingBubbleDrawable() {
        LayerDrawable bg = (LayerDrawable) AppCompatResources.getDrawable(context, R.drawable.outgoing_background);
        Drawable content = bg.findDrawableByLayerId(R.id.main_content);
        Drawable shadow = bg.findDrawableByLayerId(R.id.shadow);

        if (content instanceof ShapeDrawable) {
            ((ShapeDrawable)content).getPaint().setColor(outgoingChatBgColor);
            ((ShapeDrawable)content).getPaint().setAlpha(toAlpha(context.getResources().getInteger(R.integer.OUTGOING_CHAT_MESSAGE_BACKGROUND_TRANSPARENCY)));
        } else if (content instanceof GradientDrawable) {
            ((GradientDrawable) content).setColor(outgoingChatBgAlpha);
        }

        if (shadow instanceof ShapeDrawable) {
            ((ShapeDrawable)shadow).getPaint().setColor(outgoingShadowColor);
        } else if (content instanceof GradientDrawable) {
            ((GradientDrawable) shadow).setColor(outgoingShadowColor);
        }
        return bg;
    }
    public float getDimension(int resId) {
        return context.getResources().getDimension(resId);
    }
    public Resources getResources() {
        return context.getResources();
    }
    /**
     * The selector resource must be a GradientDrawable, since it is cast directly; it is filled
     * with the selection colour or the 20 percent accent.
     */
    private Drawable getBubbleSelectorDrawable(boolean selected) {
        Drawable bg = AppCompatResources.getDrawable(context, R.drawable.chat_bubble_selector);
        ((GradientDrawable)bg).setColor(selected ? selectionColor : unselectedColor);
        return bg;
    }
    /**
     * Only the selected state gets a drawable, so a view that is not selected gets none from this
     * list.
     */
    public Drawable getBubbleStateDrawable() {
        Drawable selected = getBubbleSelectorDrawable(true);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_selected}, selected);
        return states;
    }

    /**
     * Adds the offset reported by XmppServiceHandler to the timestamp before formatting, so times
     * follow the server clock. The same Date object is changed and reused on every call, and the
     * format follows the device's 12- or 24-hour setting.
     */
    String formatTime(long timestamp) {
        if (dateFormat == null) {
            dateFormat = android.text.format.DateFormat.getTimeFormat(context);
            date = new Date();
        }

        date.setTime(XmppServiceHandler.getInstance().getServerTimeOffset() + timestamp);
        return dateFormat.format(date);
    }
    /**
     * Values live only in the in-memory map; a null key or value is allowed, as HashMap accepts
     * both.
     */
    public void savePreference(String key, String value) {
        Logger.assertTrue(!(key == null && value == null), "Can't save null values");
        preferences.put(key, value);
    }
    public String getPreference(String id) {
        return preferences.get(id);
    }
    public int getScrollMargin() {
        return scrollMargin;
    }
    /**
     * Sets the Facebook login state to 0, or with clearUserData resets login and sync state to -1
     * and the error reason to 0. Then it signs out of Facebook and Firebase, sends a logout
     * through the XMPP handler and clears the stored virtual location. It does not restart the
     * app.
     */
    public void logout(boolean clearUserData) {

        UserPrefs.setFacebookLoginState(getContext(), 0);
        if (clearUserData) {
            UserPrefs.setFacebookLoginState(context, -1);
            UserPrefs.setFacebookSyncState(context, -1);
            UserPrefs.setFacebookSyncErrorReason(context, 0);
        }

        com.facebook.login.LoginManager.getInstance().logOut();
        FirebaseAuth.getInstance().signOut();


        XmppServiceHandler.getInstance().sendLogout();
        UserPrefs.setStringPreference(getContext(), "preference_last_set_virtual_location_lat", null);
        UserPrefs.setStringPreference(getContext(), "preference_last_set_virtual_location_lng", null);


    }
    /**
     * Uses the application context because the caller may not be an Activity;
     * FLAG_ACTIVITY_NEW_TASK is then needed to start one, and FLAG_ACTIVITY_CLEAR_TASK drops the
     * existing back stack so MainActivity starts fresh.
     */
    public void restartApp(boolean needServerAcknowledge) {
        Context context = getContext().getApplicationContext();
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }
    /**
     * Resets the stored Facebook state and virtual location, resets the remote config and signs
     * out of Firebase. The XMPP account-deletion request is sent only when needServerAcknowledge
     * is false. It ends with FacebookHelper.disconnectFacebook.
     */
    public void clearUserData(boolean needServerAcknowledge) {
        UserPrefs.setFacebookLoginState(context, -1);
        UserPrefs.setFacebookSyncState(context, -1);
        UserPrefs.setFacebookSyncErrorReason(context, 0);

        UserPrefs.setStringPreference(getContext(), "preference_last_set_virtual_location_lat", null);
        UserPrefs.setStringPreference(getContext(), "preference_last_set_virtual_location_lng", null);

        GoogleAnalyticsApplication.getRemoteConfig().reset();
        FirebaseAuth.getInstance().signOut();

        if (!needServerAcknowledge) {
            XmppServiceHandler.getInstance().sendDeleteAccount();
        }

        FacebookHelper.disconnectFacebook();
    }
    @SuppressLint("StringFormatInvalid")
    public android.support.v7.app.AlertDialog buildDeleteAccountDialog(Context _context) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(_context);
        builder.setMessage(_context.getString(R.string.delete_account_warning, _context.getString(R.string.app_name)));
        // Yes clears the data and sends the delete request (false means it is sent) before
        // restarting, so the restarted app finds the reset preferences.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearUserData(false);
                dialog.dismiss();
                restartApp(false);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }
    public Context getContext() {
        return context;
    }
    public String formatWork(String workJson, boolean detailed) {
        String companyName   = null;
        String positionName  = null;

        if (workJson != null && !workJson.isEmpty()) {
            JSONObject obj = null;
            try {
                obj = new JSONObject(workJson);
                companyName = obj.getJSONObject("employer").getString("name");
                companyName = URLDecoder.decode(companyName, "UTF-8");
            } catch (Exception e) {}

            if (obj != null) {
                try {
                    positionName = obj.getJSONObject("position").getString("name");
                    positionName = URLDecoder.decode(positionName, "UTF-8");
                } catch (Exception e) {}
            }

        }


        String workInfo = "";

        if (positionName != null) {
            workInfo = positionName;
        }

        if (companyName != null) {
            if (workInfo.isEmpty()) {
                workInfo = "Works";
            }
            workInfo += " at " + companyName;
        }

        return detailed ? workInfo : positionName;
    }
    /**
     * A title or message of 0 falls back to the general failure strings. setCancelable(false)
     * means only the OK button closes the dialog.
     */
    public android.support.v7.app.AlertDialog buildErrorDialog(Context _context, int title, int message) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(_context);
        builder.setTitle(title == 0 ? R.string.general_failure_message_title : title);
        builder.setMessage(message == 0 ? R.string.general_failure_message_detail : message);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }
    public int getIconSize() {
        return iconSize;
    }
    public Typeface getTypeface() { return typeface;    }
    /**
     * Wraps the drawable so DrawableCompat tinting works on older platform versions, then tints it
     * with a colour resolved from a resource id; tintDrawableColor below takes a ready ARGB int.
     */
    public static Drawable tintDrawable(Context context, int drawableResId, int colorResId) {
        Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(context, drawableResId));
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorResId));
        return drawable;
    }
    public static Drawable tintDrawableColor(Context context, int drawableResId, int color) {
        Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(context, drawableResId));
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }
    /**
     * A URLSpan that draws like a normal link except that updateDrawState turns off the underline
     * after the parent styling. The CREATOR lets the span be rebuilt from a Parcel as this
     * subclass, not as a plain URLSpan.
     */
    private static final class NoUnderlineUrlSpan extends URLSpan {
        NoUnderlineUrlSpan(String url) {
            super(url);
        }
        NoUnderlineUrlSpan(Parcel src) {
            super(src);
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
        public static final Parcelable.Creator<NoUnderlineUrlSpan> CREATOR = new Parcelable.Creator<NoUnderlineUrlSpan>() {
            @Override
            public NoUnderlineUrlSpan createFromParcel(Parcel in) {
                return new NoUnderlineUrlSpan(in);
            }

            @Override
            public NoUnderlineUrlSpan[] newArray(int size) {
                return new NoUnderlineUrlSpan[size];
            }
        };
    }

    /**
     * Splits milliseconds into whole hours, minutes within the hour and seconds within the minute:
     * 3,725,000 ms gives 1 h, 2 min, 5 s. Only the two largest non-zero units are joined through
     * R.string.timestring, so this case shows hours and minutes. Exactly 0 returns
     * less_than_a_sec, while 1–999 ms returns "". With withTimeunit false the minute and second
     * parts stay empty.
     */
    public static String formatDuration(Context context, long timeInMillis,boolean withTimeunit) {
        if(timeInMillis == 0){
            return context.getString(R.string.less_than_a_sec);
        }
        final long parsedHours = timeInMillis/(1000*60*60);
        final long parsedMinutes = (timeInMillis / (1000 * 60)) % 60;
        final long parsedSeconds = (timeInMillis / 1000) % 60;


        Logger.logVerbose("DIFF +== " + parsedHours + " -- " + parsedMinutes + " -- " + parsedSeconds);
        // Picks the singular or plural string by whether the count is exactly one; a zero count
        // leaves the part empty.
        String hrString = parsedHours == 0 ? "" : parsedHours == 1 ? context.getString(R.string.hour,parsedHours): context.getString(R.string.hours,parsedHours);
        String minString = "";
        if(withTimeunit) {
            minString = parsedMinutes == 0 ? "" : parsedMinutes == 1 ? context.getString(R.string.min, parsedMinutes) : context.getString(R.string.mins, parsedMinutes);
        }
        String secString = "";

        if(withTimeunit){
            secString = parsedSeconds == 0 ? "" : parsedSeconds == 1 ? context.getString(R.string.sec,parsedSeconds): context.getString(R.string.secs,parsedSeconds);
        }

        boolean isMinuteRequired = parsedMinutes > 0;
        boolean isSecondsRequired = parsedSeconds > 0;
        boolean isHoursRequired = parsedHours > 0;

        String time = "";
        if(isHoursRequired){
            time += context.getString(R.string.timestring,hrString,minString);
        }else if(isMinuteRequired){
            time += context.getString(R.string.timestring,minString,secString);
        }else if(isSecondsRequired){
            time += secString;
        }
        return time.trim();
    }

    /**
     * Bit 0x10 of GENDER_PREF means male and bit 0x20 means female, so 0x30 gives both joined by
     * and_amp. The default 0 yields an empty string. The label is lower-cased for use inside a
     * sentence.
     */
    public static String getGenderPreferenceLabel(Context context){
        int prefs = UserPrefs.getIntPreference(context,"GENDER_PREF",0);
        StringBuilder genderLabel = new StringBuilder();
        boolean male = false;
        boolean female = false;
        male = (prefs&0x10) == 0x10;
        female = (prefs&0x20) == 0x20;
        if(male && female){
            genderLabel.append(context.getString(R.string.male)).append(" ").append(context.getString(R.string.and_amp)).append(" ").append(context.getString(R.string.female));
        }else{
            if (male) {
                genderLabel.append(context.getString(R.string.male));
            }else if(female){
                genderLabel.append(context.getString(R.string.female));
            }
        }

        return genderLabel.toString().toLowerCase();
    }
}
