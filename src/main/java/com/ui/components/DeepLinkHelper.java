/*
 * Wraps the App Invite API of Google Play services for one activity. The constructor builds an
 * auto-managed GoogleApiClient. checkInvite asks for a pending invitation, and the answer arrives
 * asynchronously in onResult, which hands it to handleInviteResult. That method reports a deep
 * link or a status error to the DeepLinkListener; connection failures reach it through
 * onConnectionFailed. buildDynamicLink assembles a long link URI from the app's package name and
 * query parameters. ShortenUrlTask posts such a URI to a short-links endpoint on a worker thread
 * and passes the shortened string, or the original on failure, to a callback on the main thread.
 */
package com.ui.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.selralix.socialafire.R;
import com.welvelix.client.log.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves both as the connection-failure listener given to enableAutoManage and as the
 * result callback for getInvitation, so both kinds of outcome reach the same listener.
 */
public class DeepLinkHelper implements GoogleApiClient.OnConnectionFailedListener, ResultCallback<AppInviteInvitationResult> {


    private GoogleApiClient apiClient;
    private FragmentActivity activity;
    /**
     * Static, so it is shared by every instance and by ShortenUrlTask; it gates only the info
     * logs, while caught exceptions in shortenLink are logged regardless.
     */
    public static boolean logEnabled = true;
    /**
     * Static table from package names to short labels, filled once in the static block below; two
     * different package names map to the same label "sms".
     */
    private static HashMap<String,String> appNames = new HashMap<>();
    private DeepLinkListener listener;
    private HashMap<String, String> linkCache = new HashMap<>();

    static {
        appNames.put("com.facebook.katana", "facebook");
        appNames.put("com.facebook.lite", "facebook lite");
        appNames.put("com.whatsapp", "whatsapp");
        appNames.put("com.skype.raider", "skype");
        appNames.put("com.facebook.orca", "fb_msngr");
        appNames.put("com.google.android.apps.messaging", "sms");
        appNames.put("com.google.android.talk", "gtalk");
        appNames.put("com.google.android.gm", "gmail");
        appNames.put("com.twitter.android", "twitter");
        appNames.put("com.android.mms", "sms");
        appNames.put("com.google.android.apps.plus", "gplus");
        appNames.put("com.android.email", "email");

    }


    /**
     * enableAutoManage ties connecting and disconnecting the client to the activity's lifecycle
     * and registers this object for connection failures, so callers never connect the client
     * themselves.
     */
    public DeepLinkHelper(FragmentActivity activity, DeepLinkListener listener) {
        apiClient = new GoogleApiClient.Builder(activity)
                .addApi(AppInvite.API)
                .enableAutoManage(activity, this)
                .build();
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if(logEnabled)
            Logger.logInfo("DeepLinkHelperConnection Failed. Error = " + connectionResult.getErrorMessage()
                    + " code : " + connectionResult.getErrorCode());

        if(listener != null)
            listener.onFailure(connectionResult.getErrorMessage());
    }

    @Override
    public void onResult(AppInviteInvitationResult appInviteInvitationResult) {
        handleInviteResult(appInviteInvitationResult);
    }

    public void handleInviteResult(AppInviteInvitationResult result) {
        if(logEnabled)
            Logger.logInfo("DeepLinkHelperonResult:" + result.getStatus());
        // Only a successful status carries an invitation intent; otherwise the Status object
        // itself goes to onStatusError.
        if (result.getStatus().isSuccess()) {
            // Extract information from the intent
            Intent intent = result.getInvitationIntent();
            String deepLink = AppInviteReferral.getDeepLink(intent);
            String invitationId = AppInviteReferral.getInvitationId(intent);
            // True when the invitation intent arrived through an install from the Play Store; it
            // is passed to the listener next to the link.
            boolean auto = AppInviteReferral.isOpenedFromPlayStore(intent);
            if(logEnabled) {
                Logger.logInfo("DeepLinkHelper DeepLink - " + deepLink);
                Logger.logInfo("DeepLinkHelper InvitationId - " + invitationId);
            }
            if(listener != null)
                listener.onDeepLinkReceived(deepLink, auto);
        } else {
            if(listener != null)
                listener.onStatusError(result.getStatus());
        }
    }

    /**
     * autoLaunch is passed straight to getInvitation; nothing is returned here, and the outcome
     * later arrives in onResult or onConnectionFailed.
     */
    public void checkInvite(boolean autoLaunch) {
        if(logEnabled)
            Logger.logInfo("DeepLinkHelpercheckInvite, autoLaunch = " + autoLaunch);
        AppInvite.AppInviteApi.getInvitation(apiClient, activity, autoLaunch).setResultCallback(this);
    }

    public Uri buildDynamicLink(Uri contentUrl, int minApkVersion, boolean showAppPreview, String label, String deepLink) {
        String packageName = activity.getApplicationContext().getPackageName();
        Uri.Builder dynamicLink = new Uri.Builder()
                .scheme("https")
                .authority("deeplinks.example")
                .appendQueryParameter("utm_source", deepLink)
                .appendQueryParameter("apn",packageName)
                .appendQueryParameter("link", contentUrl.toString())
                .appendQueryParameter("utm_medium", "facebook_app_share");

        if(showAppPreview)
            dynamicLink.appendQueryParameter("ad","1");

        // Zero or negative values fall back to a fixed minimum of 38 before being written as amv.
        if(minApkVersion <= 0)
            minApkVersion = 38;

        dynamicLink.appendQueryParameter("amv", Integer.toString(minApkVersion));
        return dynamicLink.build();
    }




    /**
     * Run with execute(longUrl): the network call happens in doInBackground on a worker thread,
     * and onPostExecute hands the result to the callback on the main thread.
     */
    public static class ShortenUrlTask extends AsyncTask<String, Void, String> {

        ShortUrlCallback callback;
        Context context;

        @Override
        protected String doInBackground(String... params) {
            return shortenLink(params);
        }

        @Override
        protected void onPostExecute(String s) {
            deliverResult(s);
        }

        public interface ShortUrlCallback {
            void onUrlShortened(String url);
        }

        public ShortenUrlTask(Context context, ShortUrlCallback cb) {
            this.context = context;
            callback = cb;
        }


        /**
         * Only params[0] is read. shortUrl starts as the input, so a JSON error while building the
         * body or any caught IO or JSON error later returns the long URL unchanged. The request
         * body is {"longDynamicLink": url}.
         */
        protected String shortenLink(String... params) {
            JSONObject json = new JSONObject();
            String urlToShorten = params[0];
            String shortUrl = urlToShorten;

            try {
                json.put("longDynamicLink", urlToShorten);
            } catch (JSONException exception) {
                Logger.logException(exception);
                return shortUrl;
            }

            try {
                String apiKey = context.getString(R.string.google_api_key);
                // The endpoint base can be replaced through the system property shortlinks.url;
                // the API key string resource is appended directly, so any replacement base must
                // end ready to take the key.
                URL url = new URL(System.getProperty("shortlinks.url", "https://firebasedynamiclinks.googleapis.com/v1/shortLinks?key=") + apiKey);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(20000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                if(logEnabled)
                    Logger.logInfo("DeepLinkHelper POST request body : " + json.toString());

                // The body is written and the stream closed before connect and getResponseCode,
                // which then send the request and wait for the reply.
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(json.toString());
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                urlConnection.connect();


                // A non-200 reply is read from the error stream. If that body has no shortLink
                // key, getString throws JSONException, which is caught below and leaves the long
                // URL as the result.
                InputStream is = (urlConnection.getResponseCode() == 200) ? urlConnection.getInputStream() : urlConnection.getErrorStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                String decodedString;
                StringBuilder outputString = new StringBuilder();

                // Lines are joined without separators; for JSON this is harmless, because newlines
                // are only whitespace between tokens.
                while ((decodedString = in.readLine()) != null) {
                    outputString.append(decodedString);
                }
                String output = outputString.toString();
                if(logEnabled)
                    Logger.logInfo("DeepLinkHelperURLShortnerQuery output : " + output);
                JSONObject outputJson = new JSONObject(output);
                shortUrl = outputJson.getString("shortLink");
                if(logEnabled)
                    Logger.logInfo("DeepLinkHelperURLShortnerQuery short url : " + shortUrl);
            } catch (JSONException | IOException exception) {
                Logger.logException(exception);
            }

            return shortUrl;
        }

        /**
         * The callback is dereferenced without a check, so the task must be built with a non-null
         * ShortUrlCallback.
         */
        protected void deliverResult(String result) {
            callback.onUrlShortened(result);
            super.onPostExecute(result);
        }
    }


    /**
     * onFailure receives connection failures, onDeepLinkReceived a successful invitation, and
     * onStatusError an invitation result whose status is not a success.
     */
    public interface DeepLinkListener {
        void onFailure(String errMsg);
        void onDeepLinkReceived(String link, boolean auto);
        void onStatusError(Status result);
    }

}
