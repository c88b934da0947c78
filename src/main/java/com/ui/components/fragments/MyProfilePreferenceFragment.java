/*
 * Builds the My Profile settings list from XML and sets an icon on six of its entries. It removes
 * the rate entry once a rating is stored and the remove-ads entry when ads are off. onResume can
 * jump once into a sub-entry named by the "launch_page" argument. Clicks on rate, remove-ads and
 * edit-profile are handled here; other clicks fall to the library, which calls
 * onPreferenceStartFragment for entries that name a fragment. There, the subscription entry shows
 * a thank-you dialog instead.
 */
package com.ui.components.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.View;

import com.talmetec.Analytics;
import com.ui.RemoveAdsActivity;
import com.ui.SettingsActivity;
import com.util.BaseGoogleActivity;
import com.util.RatingDialogHelper;
import com.selralix.socialafire.R;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.log.Logger;
import com.welvelix.client.service2.XmppServiceHandler;

public class MyProfilePreferenceFragment extends PreferenceFragmentCompat implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    /**
     * Ensures the screen view is logged at most once per fragment instance.
     */
    private boolean profileIntroShown = false;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.my_profile_preferences);

        /**
         * Set the icons for the preferences
         */
        String EDIT_TEXT_KEY = getString(R.string.settings_key_edit_profile);
        // Each of these keys must exist in my_profile_preferences, because setIcon is called on
        // findPreference's result without a null check.
        String PRIVACY_KEY = getString(R.string.settings_key_privacy_settings);
        String BLOCKED_KEY = getString(R.string.settings_key_blocked_list);
        String LOGOUT_KEY = getString(R.string.settings_key_logout_screen);
        String RATE_APP_KEY = getString(R.string.settings_key_rate_app);
        String REMOVE_ADS_KEY = getString(R.string.settings_key_remove_ads);
        findPreference(EDIT_TEXT_KEY).setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.set_edit_profile));
        findPreference(PRIVACY_KEY).setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.set_privacy));
        findPreference(BLOCKED_KEY).setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.set_block));
        findPreference(LOGOUT_KEY).setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.set_logout));
        findPreference(RATE_APP_KEY).setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.set_rating));
        findPreference(REMOVE_ADS_KEY).setIcon(AppCompatResources.getDrawable(getContext(), R.drawable.set_ad));

        // When getInstance() returns null, both the rate and remove-ads entries stay on the
        // screen.
        if(XmppServiceHandler.getInstance() != null) {
            // The rate entry is removed when getAppRating is above zero.
            if(XmppServiceHandler.getInstance().getAppRating() > 0) {
                Preference ratingAppPreference = findPreference(getString(R.string.settings_key_rate_app));
                PreferenceScreen prefScreenObject = getPreferenceScreen();
                if (ratingAppPreference != null) {
                    prefScreenObject.removePreference(ratingAppPreference);
                }
            }

            // The hosting activity must be a BaseGoogleActivity. When its state has ads disabled,
            // the remove-ads entry is removed.
            if (!((BaseGoogleActivity) getActivity()).getState().isAdsEnabled()) {
                Preference removeAdsPreference = findPreference(getString(R.string.settings_key_remove_ads));
                PreferenceScreen prefScreenObject = getPreferenceScreen();
                if (removeAdsPreference != null) {
                    prefScreenObject.removePreference(removeAdsPreference);
                }
            } else Logger.logInfo("Ad is enabled");
        } else Logger.logError("Client backend instance is null");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Removes the list padding and turns dividers off by using a null drawable with height 0.
        View screen = getListView();
        screen.setPadding(0, 0, 0, 0);

        setDivider((Drawable) null);
        setDividerHeight(0);

        // Logged only on first creation and not after a restore, even though the flag is reset on
        // a new instance.
        if(savedInstanceState == null && !profileIntroShown) {
            profileIntroShown = true;
            Analytics.logScreenView(getContext(), getClass().getName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_activity_myprofile);

        Bundle args = getArguments();
        if(args != null) {
            if(args.containsKey("launch_page") ) {
                int launchPage = args.getInt("launch_page", -1);
                // The key is removed before the switch, so the jump happens once and later resumes
                // do not repeat it. Values outside 0 to 4, including the default -1, do nothing.
                args.remove("launch_page");
                switch (launchPage) {
                    case 0:
                        onPreferenceTreeClick(findPreference(getString(R.string.settings_key_edit_profile)));
                        break;
                    case 1:
                        onPreferenceTreeClick(findPreference(getString(R.string.settings_key_chat_filter)));
                        break;
                    case 2:
                        onPreferenceTreeClick(findPreference(getString(R.string.settings_key_privacy_settings)));
                        break;
                    case 3:
                        onPreferenceTreeClick(findPreference(getString(R.string.settings_key_blocked_list)));
                        break;
                    case 4:
                        onPreferenceTreeClick(findPreference(getString(R.string.settings_key_logout_screen)));
                        break;
                }
            }
        }
    }

    @Override
    public Fragment getCallbackFragment() {
        // Returning this makes the library route fragment-start requests to
        // onPreferenceStartFragment below.
        return this;
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        /**
         * Show a thank-you dialog for the subscription entry
         */
        boolean handled = pref.getFragment().equals("com.ui.components.fragments.SubscriptionFragment");
        if(handled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            AlertDialog dialog = builder.setTitle(R.string.subcription_thanks_title)
                    .setMessage(R.string.subcription_thanks_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).create();
            dialog.show();
        }

        return handled;
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // The checks run in a fixed order, and each runs only while no earlier one matched: rate,
        // then remove-ads, then edit-profile, then super.
        boolean result = false;
        if(!result) {
            result = preference.getKey().equals(getString(R.string.settings_key_rate_app));
            if (result) {
                // The rating arrives asynchronously, so the listener skips everything once the
                // fragment has no activity. An empty feedback string is saved as null, together
                // with the current time. The rate entry is then removed, as onCreatePreferences
                // would on its next build.
                RatingDialogHelper.getInstance().showRatingDialog(getContext(), new RatingDialogHelper.RatingListener() {
                    @Override
                    public void onRatingSubmitted(int rating, String feedback) {
                        if (getActivity() != null) {
                            String label = String.format("rating_%1$s", Analytics.getGenderLabel(((SettingsActivity) getActivity()).getCurrentProfile().getGender()));
                            Analytics.logRating(getContext(), label, rating);
                            if (XmppServiceHandler.getInstance() != null) {
                                XmppServiceHandler.getInstance().saveAppRating(rating, feedback == null || feedback.isEmpty() ? null : feedback, System.currentTimeMillis(), true);
                            } else Logger.logError("Client backend instance is null");

                            Preference p = getPreferenceScreen().findPreference(getString(R.string.settings_key_rate_app));
                            if (p != null) {
                                getPreferenceScreen().removePreference(p);
                            }
                        }
                    }
                });
            }
        }
        if (!result) {
            result = preference.getKey().equals(getString(R.string.settings_key_remove_ads));
            if (result) {
                // The activity must be a SettingsActivity, whose current profile supplies the
                // gender passed to the remove-ads screen.
                ContactPrivacyManager.CachedProfile profile = ((SettingsActivity)getActivity()).getCurrentProfile();
                Intent removeAdsIntent = new Intent(getContext(), RemoveAdsActivity.class);
                removeAdsIntent.putExtra("intent_data_user_gender", profile.getGender());
                startActivity(removeAdsIntent);
            }
        }
        if (!result) {
            result = preference.getKey().equals(getString(R.string.settings_key_edit_profile)); // handled here so the default implementation is not called
            if (result) {
                ((SettingsActivity) getActivity()).openSettingsPage(((SettingsActivity)getActivity()).getCurrentProfile(), 0, true);
            }
        }
        if(!result) {
            // Entries that name a fragment reach onPreferenceStartFragment through this call.
            result = super.onPreferenceTreeClick(preference);
        }
        return result;
    }

}
