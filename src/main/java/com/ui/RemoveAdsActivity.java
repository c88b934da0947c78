/*
 * Shows how many male and female friends the user has invited and how many more are needed to
 * remove ads, and starts an invitation flow for either gender. onCreate builds the screen from the
 * stored counts and the thresholds in getState(). Each button opens an invite with its own request
 * code. onActivityResult adds the sent invitations to the matching count, refreshes that side of
 * the screen, passes both counts to XmppServiceHandler, and shows a dialog that turns ads off once
 * both thresholds are met. The two count fields are the running totals that both methods read and
 * update.
 */
package com.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talmetec.Analytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.util.BaseGoogleActivity;
import com.selralix.socialafire.R;
import com.welvelix.client.service2.XmppServiceHandler;

/**
 * Ads are removed by inviting friends. Stored invite counts come from XmppServiceHandler, and the
 * required counts for each gender come from getState().
 */
public class RemoveAdsActivity extends BaseGoogleActivity implements View.OnClickListener {

    Button inviteMaleButton, inviteFemaleButton;
    TextView maleInvitedText, femaleInvitedText;
    String userGender;
    /**
     * Running total of male invitations; it starts from XmppServiceHandler.getPendingSyncFlags and
     * grows in onActivityResult.
     */
    private int maleInvitedCount;
    /**
     * Running total of female invitations; it starts from XmppServiceHandler.getPendingUpdateFlags
     * and grows in onActivityResult.
     */
    private int femaleInvitedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remove_ad_dialog);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        userGender = getIntent().getStringExtra("intent_data_user_gender");

        // Logged only on a fresh start, so recreating the activity after a rotation does not log
        // the visit a second time.
        if (savedInstanceState == null) {
            Analytics.logRemoveAds(this, String.format("Ad_remove_activity_%1$s", Analytics.getGenderLabel(userGender)));
        }

        toolbar.setBackgroundColor(ContextCompat.getColor(RemoveAdsActivity.this, R.color.PM03_D));
        // Window.setStatusBarColor exists only from API 21, so older devices keep their default
        // status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(RemoveAdsActivity.this, R.color.PM03_D));
        }
        int femaleNeeded = getState().getMinAdRemoveInviteCountFemale();
        int maleNeeded = getState().getMinAdRemoveInviteCountMale();
        maleInvitedCount = XmppServiceHandler.getPendingSyncFlags(this);
        femaleInvitedCount = XmppServiceHandler.getPendingUpdateFlags(this);
        maleInvitedText = (TextView) findViewById(R.id.already_invited_male);
        femaleInvitedText = (TextView) findViewById(R.id.already_invited_female);
        boolean maleInviteTextVisible = false, femaleInviteTextVisible = false;

        // The already-invited line appears only when at least one invite was sent. The flag set
        // here makes the button text below use the pending wording. A count of 1 picks the
        // singular friend string and a count of 3 the plural.
        if (maleInvitedCount > 0) {
            maleInvitedText.setText(getString(R.string.already_invited_text, maleInvitedCount
                    , getString(R.string.male).toLowerCase(), maleInvitedCount > 1 ? getString(R.string.friends) : getString(R.string.friend)));
            maleInvitedText.setVisibility(View.VISIBLE);
            maleInviteTextVisible = true;
        }
        if (femaleInvitedCount > 0) {
            femaleInviteTextVisible = true;
            femaleInvitedText.setText(getString(R.string.already_invited_text, femaleInvitedCount
                    , getString(R.string.female).toLowerCase(), femaleInvitedCount > 1 ? getString(R.string.friends) : getString(R.string.friend)));
            femaleInvitedText.setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(android.R.id.text1)).setText(getString(R.string.remove_ad_dialog_heading, maleNeeded, femaleNeeded));

        inviteMaleButton = (Button) findViewById(R.id.button_invite_male);
        inviteFemaleButton = (Button) findViewById(R.id.button_invite_female);
        // Remaining is zero or negative when the stored count already meets or exceeds the
        // threshold, and that selects the disabled branch below.
        int maleInviteRemaining = maleNeeded - maleInvitedCount;
        int femaleInviteRemaining = femaleNeeded - femaleInvitedCount;

        // Example: with maleNeeded 3 and maleInvitedCount 1, remaining is 2. Because the invited
        // line is visible, the 2 is wrapped in the pending-friends string, and the plural friends
        // word is used.
        if (maleInviteRemaining > 0) {
            inviteMaleButton.setText(getString(R.string.invite_friends_button_text,
                    maleInviteTextVisible ? getString(R.string.invite_pending_friends, maleInviteRemaining) : Integer.toString(maleInviteRemaining),
                    getString(R.string.male).toLowerCase(), maleInviteRemaining > 1 ? getString(R.string.friends) : getString(R.string.friend)));
        } else {
            // Reached when nothing more is needed. The button is disabled and tinted. It shows the
            // invited count when there was a threshold, or a zero-friends label when the threshold
            // itself is 0.
            inviteMaleButton.setEnabled(false);
            inviteMaleButton.setTextColor(ContextCompat.getColor(this, R.color.male));
            inviteMaleButton.setText(maleNeeded > 0 ? getString(R.string.invite_button_disabled, maleInvitedCount)
                    : getString(R.string.invite_friends_button_text, Integer.toString(0),
                    getString(R.string.male).toLowerCase(), getString(R.string.friends)));
        }
        if (femaleInviteRemaining > 0) {
            inviteFemaleButton.setText(getString(R.string.invite_friends_button_text,
                    femaleInviteTextVisible ? getString(R.string.invite_pending_friends, femaleInviteRemaining) : Integer.toString(femaleInviteRemaining),
                    getString(R.string.female).toLowerCase(), femaleInviteRemaining > 1 ? getString(R.string.friends) : getString(R.string.friend)));
        } else {
            inviteFemaleButton.setEnabled(false);
            inviteFemaleButton.setTextColor(ContextCompat.getColor(this, R.color.female));
            inviteFemaleButton.setText(femaleNeeded > 0 ? getString(R.string.invite_button_disabled, femaleInvitedCount)
                    : getString(R.string.invite_friends_button_text, Integer.toString(0),
                    getString(R.string.female).toLowerCase(), getString(R.string.friends)));
        }

        inviteMaleButton.setOnClickListener(this);
        inviteFemaleButton.setOnClickListener(this);

        // The ad stays GONE until onAdLoaded makes it visible, so a failed load leaves no empty
        // space in the layout.
        final NativeExpressAdView adView = (NativeExpressAdView) findViewById(R.id.ad_view);
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        });
        adView.loadAd(buildAdRequest(true));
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

        // Only the toolbar home item is handled here; every other item goes to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // type stays null for any view other than the two invite buttons, and then the method does
        // nothing.
        String type = null;
        switch (v.getId()) {
            case R.id.button_invite_female: {
                type = getString(R.string.female);
                break;
            }
            case R.id.button_invite_male: {
                type = getString(R.string.male);
                break;
            }
        }

        if (type != null) {
            // The deep link carries type=RemoveAdInvite so that an opened invitation can be
            // recognised as one sent from this screen.
            final Uri deepLink = new Uri.Builder().scheme("http").authority("www.sharehub.example")
                    .appendPath("dlshare.html").appendQueryParameter("type", "RemoveAdInvite").build();

            Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.dialog_remove_ad_invite_title, type.toLowerCase()))
                    .setMessage(getString(R.string.onboard_invite_mesasge))
                    .setDeepLink(deepLink)
                    .setCallToActionText(getString(R.string.call_to_action))
                    .build();

            // 4370 marks a male invite and 4369 a female one. onActivityResult uses these codes to
            // decide which count to raise.
            startActivityForResult(intent, v.getId() == R.id.button_invite_male ? 4370 : 4369);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, such as a cancelled invite, changes nothing and is not logged.
        if (resultCode == RESULT_OK) {
            String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
            int invitedCount = 0;
            // A null id array counts as zero invitations, so the count updates and analytics below
            // still run with 0.
            if (ids != null) {
                invitedCount = ids.length;
            }
            String event = "";
            String parentEvent = "";
            String genderLabel = Analytics.getGenderLabel(userGender);
            if (requestCode == 4369) {
                femaleInvitedCount += invitedCount;
                // Example: with a threshold of 5, a previous count of 2 and 2 returned ids, the
                // count becomes 4 and remaining is 1, so the singular friend word is shown.
                int femaleInviteRemaining = getState().getMinAdRemoveInviteCountFemale() - femaleInvitedCount;
                if (femaleInvitedCount < getState().getMinAdRemoveInviteCountFemale()) {
                    inviteFemaleButton.setText(getString(R.string.invite_friends_button_text,
                            getString(R.string.invite_pending_friends, femaleInviteRemaining),
                            getString(R.string.female).toLowerCase(), femaleInviteRemaining > 1
                                    ? getString(R.string.friends) : getString(R.string.friend)));

                    femaleInvitedText.setText(getString(R.string.already_invited_text, femaleInvitedCount,
                            getString(R.string.female).toLowerCase(), femaleInvitedCount > 1
                                    ? getString(R.string.friends) : getString(R.string.friend)));
                    femaleInvitedText.setVisibility(View.VISIBLE);
                } else {
                    // The threshold is reached or passed, so the button is disabled and shows the
                    // total instead of a remaining count.
                    inviteFemaleButton.setEnabled(false);
                    inviteFemaleButton.setTextColor(ContextCompat.getColor(this, R.color.female));
                    inviteFemaleButton.setText(getString(R.string.invite_button_disabled, femaleInvitedCount));
                }
                parentEvent = String.format("Ad_Remove_Invite_%1$s", genderLabel);
                event = String.format("%1$s_%2$s", parentEvent, "F");
            } else if (requestCode == 4370) {
                // Same steps as the female branch, using the male threshold, button and text view.
                maleInvitedCount += invitedCount;
                if (maleInvitedCount < getState().getMinAdRemoveInviteCountMale()) {
                    int maleInviteRemaining = getState().getMinAdRemoveInviteCountMale() - maleInvitedCount;
                    inviteMaleButton.setText(getString(R.string.invite_friends_button_text,
                            getString(R.string.invite_pending_friends, maleInviteRemaining),
                            getString(R.string.male).toLowerCase(), maleInviteRemaining > 1
                                    ? getString(R.string.friends) : getString(R.string.friend)));

                    maleInvitedText.setText(getString(R.string.already_invited_text, maleInvitedCount,
                            getString(R.string.male).toLowerCase(), maleInvitedCount > 1
                                    ? getString(R.string.friends) : getString(R.string.friend)));
                    maleInvitedText.setVisibility(View.VISIBLE);
                } else {
                    inviteMaleButton.setEnabled(false);
                    inviteMaleButton.setTextColor(ContextCompat.getColor(this, R.color.male));
                    inviteMaleButton.setText(getString(R.string.invite_button_disabled, maleInvitedCount));
                }
                parentEvent = String.format("Ad_Remove_Invite_%1$s", genderLabel);
                event = String.format("%1$s_%2$s", parentEvent, "M");
            }
            // notify the service
            XmppServiceHandler.getInstance().saveSyncFlags(maleInvitedCount, femaleInvitedCount);
            // For an OK result whose request code matches neither branch, both event names stay
            // empty and the logged count is still the number of ids.
            Analytics.logInviteBonus(this, parentEvent, event, invitedCount);

            // Both thresholds must be met. Completing one gender alone only disables that gender's
            // button.
            if (femaleInvitedCount >= getState().getMinAdRemoveInviteCountFemale()
                    && maleInvitedCount >= getState().getMinAdRemoveInviteCountMale()) {
                showAdsRemovedDialog();
            }
        }
    }

    /**
     * Logs the removal with the combined male and female invite total, then shows the confirmation
     * dialog.
     */
    private void showAdsRemovedDialog() {
        Analytics.logAdsRemoved(this, String.format("Ad_Removed_%1$s", Analytics.getGenderLabel(userGender)),
                maleInvitedCount + femaleInvitedCount);

        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_ad_removed_title)
                .setMessage(R.string.dialog_ad_removed_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the OK button turns ads off; closing the dialog any other way skips
                        // this call.
                        getState().setAdsEnabled(false);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The dismiss listener runs however the dialog closes, including after OK,
                        // so the activity always closes once this dialog goes away.
                        finish();
                    }
                })
                .show();
    }
}
