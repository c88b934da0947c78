/*
 * Builds a shareable join-me link for the user and sends it either through the system share
 * chooser or as a Facebook link post. A button click first reads the chosen duration from the
 * radio group into fields. buildShareLink then encrypts that duration and the user id into a deep
 * link, wraps it through DeepLinkHelper, and branches on the share target. After a Facebook post,
 * completion may wait for the background service: pendingFinish is set, and onXmppStatus finishes
 * the activity once the service reports it is running. The user id, name and gender come from
 * intent extras read in onCreate.
 */
package com.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.talmetec.Analytics;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.google.android.gms.common.api.Status;
import com.ui.components.DeepLinkHelper;
import com.ui.components.DialogHelper;
import com.util.AesCrypto;
import com.util.BaseGoogleActivity;
import com.util.RandomUtils;
import com.selralix.socialafire.R;
import com.welvelix.client.log.Logger;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;

public class ShareActivity extends BaseGoogleActivity implements DialogHelper.ConfirmCallback {
    /**
     * Built with this activity as both context and callback target; buildShareLink uses it to make
     * the dynamic link.
     */
    private DeepLinkHelper shareLinkTracker;
    private String userId, userName;
    private int userGender;
    /**
     * readSelectedDuration first sets this to the option's resource value and then multiplies it
     * by 60 × 1000. buildShareLink encrypts it into the link as the till parameter.
     */
    private long durationMillis;
        private String timeSuffix;
    /**
     * The number placed in the share text next to timeSuffix. For the two options with the mins
     * suffix it is the raw option value; for the two hour options it is that value divided by 60.
     */
    private int durationHours;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareViaOtherApps();
            }
        });
        findViewById(android.R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnFacebook();
            }
        });
        shareLinkTracker = new DeepLinkHelper(this, this);
        Intent intent = getIntent();
        userId = intent.getStringExtra("USER_ID");
        userName = intent.getStringExtra("USER_NAME");
        // 0 is the default when the extra is missing, and the assertion below reports it.
        userGender = intent.getIntExtra("intent_data_user_gender", 0);
        Logger.assertTrue(userGender != 0, "FIXME :: Invalid gender");
    }


    

    /**
     * readSelectedDuration must run first, because it sets durationMillis, durationHours and timeSuffix,
     * which the link and text read.
     */
    void shareViaOtherApps() {
        readSelectedDuration();
        buildShareLink(0);
    }

    void shareOnFacebook() {
        readSelectedDuration();
        buildShareLink(1);
    }

    /**
     * Set when the Facebook success path had to start the background service; finishing then waits
     * for onXmppStatus.
     */
    boolean pendingFinish = false;

    @Override
    protected void onXmppStatus(String action, boolean action_status, int reason_code, boolean is_uploading) {
        // Only the service-running event matters here, and only after a Facebook share has set
        // pendingFinish.
        if (action.equals(ServiceActions.ACTION_NOTIFY_SERVICE_RUNNING)) {
            if (pendingFinish) {
                onShareComplete();
                finish();
            }
        }
    }

    @Override
    public void onFailure(String book) {

    }

    @Override
    public void onDeepLinkReceived(String action, boolean listening) {

    }

    @Override
    public void onStatusError(Status status) {

    }

    @Override
    public void animateDim(float bonusMessageCount, boolean bonusActive, boolean shouldSkipConfirmation, boolean isLoaderAction) {

    }


    @Override
    public void dismiss() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    private void onShareComplete() {
            }

    void readSelectedDuration() {
        int id = ((RadioGroup) findViewById(R.id.btn_group)).getCheckedRadioButtonId();
        switch (id) {
            case R.id.button3: {
                durationMillis = getResources().getInteger(R.integer.opt3);
                timeSuffix = getString(R.string.time_suffix_hr);
                // The cast applies before the division, so this is integer division: a resource
                // value of 120 gives 2, and 90 gives 1.
                durationHours = (int) durationMillis / 60;
                break;
            }
            case R.id.button1: {
                durationMillis = getResources().getInteger(R.integer.opt1);
                timeSuffix = getString(R.string.time_suffix_mins);
                durationHours = (int) durationMillis;
                break;
            }
            case R.id.button2: {
                durationMillis = getResources().getInteger(R.integer.opt2);
                timeSuffix = getString(R.string.time_suffix_mins);
                durationHours = (int) durationMillis;
                break;
            }
            // Any other checked id uses the fourth option, including -1, which RadioGroup returns
            // when nothing is checked.
            default: {
                durationMillis = getResources().getInteger(R.integer.opt4);
                timeSuffix = getString(R.string.time_suffix_hrs);
                durationHours = (int) durationMillis / 60;
                break;
            }
        }
        // Example: a value of 30 becomes 30 × 60 × 1000 = 1,800,000, while durationHours keeps the
        // unconverted number.
        durationMillis = durationMillis * 60 * 1000;

    }

    public Uri buildShareLink(final int pos) {
        // Both the duration and the user id are encrypted before they go into the query string.
        String till = AesCrypto.encrypt(String.valueOf(durationMillis));
        String uniqueId = AesCrypto.encrypt(userId);
        // The at parameter is the current time minus 60 × 1000 ms, that is, one minute earlier.
        final Uri deepLink = new Uri.Builder().scheme("http").authority("www.sharehub.example")
                .appendPath("dlshare.html").appendQueryParameter("till", till).appendQueryParameter("from", uniqueId)
                .appendQueryParameter("at", String.valueOf(System.currentTimeMillis() - 60 * 1000))
                .appendQueryParameter("type", "joinME").build();
        // The last argument tags the link with the share target, so the two channels can be told
        // apart.
        Uri fullUri = shareLinkTracker.buildDynamicLink(deepLink, 0, false, null,
                pos == 0 ? "JoinMe_Other" : "JoinMe_Facebook");
        // Gender code 2 puts the her string in both pronoun slots; any other value uses him and
        // his.
        String her = userGender == 2 ? getString(R.string.her) : getString(R.string.him);
        String his = userGender == 2 ? getString(R.string.her) : getString(R.string.his);
        final String shareText = getString(R.string.join_me_default_note, userName, his);
        final String fillText = getString(R.string.join_me_default_note_1, her, durationHours, timeSuffix);
        switch (pos) {
            case 0: {
                // The progress dialog stays up while the URL is shortened asynchronously.
                showProgressDialog();
                final String finalShareText = shareText;
                new DeepLinkHelper.ShortenUrlTask(asContext(), new DeepLinkHelper.ShortenUrlTask.ShortUrlCallback() {
                    @Override
                    public void onUrlShortened(final String result) {
                        hideProgressDialog();
                        // If the activity is already finishing when the short URL arrives, nothing
                        // is sent.
                        if (!isFinishing()) {
                            // The shared text holds the note, the duration line, the short URL and
                            // the hashtag, one per line.
                            final String url = finalShareText + "\n" + fillText + "\n" + result + "\n#JoinMeInShareHub";
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                            asContext().startActivity(Intent.createChooser(sendIntent, getString(R.string.join_me_dialog_title)));
                            finish();
                        }
                    }
                }).execute(fullUri.toString());
                break;
            }
            case 1: {
                // Math.max lifts any value below 1 to 1, so the image name index is at least 1.
                String joinMeProfile = "appshare-" + String.valueOf(Math.max(1, RandomUtils.randomInt(4))) + ".png";
                launchLogin(new ShareLinkContent.Builder()
                                .setContentTitle(shareText).setContentUrl(fullUri).setContentDescription(fillText).setShareHashtag(new ShareHashtag.Builder().setHashtag("#JoinMeInShareHub").build())
                                .setImageUrl(Uri.parse("http://www.sharehub.example/images/" + joinMeProfile)).build(),
                        new FacebookCallback<Sharer.Result>() {

                            @Override
                            public void onSuccess(Sharer.Result result) {
                                long current = System.currentTimeMillis();
                                long before = UserPrefs.getLongPreference(ShareActivity.this, UserPrefs.PREF_2X_SPEED_START_TIME);
                                Context context = asContext();
                                Analytics.logJoinMe(context, UserPrefs.createProfile(userId, context), "joinme_facebook", current, durationMillis);
                                // 86,400,000 ms is 24 hours. The completion step runs only when
                                // more than that has passed since the stored start time.
                                if (current - before > 86400000) {
                                    // With a running service instance, completion runs at once;
                                    // otherwise it is deferred until the service reports that it
                                    // is running.
                                    if (XmppServiceHandler.getInstance() != null) {
                                        onShareComplete();
                                    } else {
                                        pendingFinish = true;
                                        startBackgroundService();
                                    }
                                }
                                if (context != null) {
                                    Toast.makeText(context, R.string.toast_fb_location_shared, Toast.LENGTH_LONG).show();
                                }
                                // When completion was deferred, the activity stays open so that
                                // onXmppStatus can finish it.
                                if (!pendingFinish) {
                                    finish();
                                }
                            }

                            @Override
                            public void onCancel() {
                                // A cancelled or failed post closes the activity without the
                                // completion step or analytics.
                                finish();
                            }

                            @Override
                            public void onError(FacebookException error) {
                                if (error != null) {
                                    Logger.logError(" Sharing error message :: " + error.getMessage());
                                }
                                finish();
                            }
                        });
            }
            break;
        }
        return null;
    }

    @Override
    public void onPositive(boolean selected) {

    }

    @Override
    public void onNegative(boolean selected) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
