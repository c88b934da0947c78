/*
 * Edits three discovery privacy settings: whether the last name is shown, whether the organization
 * is shown, and a randomization distance set with a seek bar. Checkbox and seek-bar changes are
 * written to the default SharedPreferences straight away. The done menu action turns the two
 * booleans into a bit mask and sends it to the server through XmppServiceHandler. When no service
 * instance exists, the mask is kept in savedFlags with savePending set, a backend check is
 * requested from SettingsActivity, and onAction sends the mask once the service exists. Each
 * resume reloads the stored values into the views.
 */
package com.ui.components.fragments;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talmetec.Analytics;
import com.ui.SettingsActivity;
import com.selralix.socialafire.R;
import com.welvelix.client.log.Logger;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.service2.XmppServiceHandler;

public class SocialDiscoverySettingsFragment extends UiBaseFragment{

	/**
	 * The mask last loaded or queued for sending; saveChanges compares against it to decide
	 * whether anything changed.
	 */
	int savedFlags = 0;
	/**
	 * savedDistance is the distance read on resume, and newDistance is the latest value released
	 * on the seek bar; they differ only after the user drags.
	 */
	int savedDistance = 0;
	int newDistance = 0;
	/**
	 * Set when a changed mask could not be sent; onAction clears it after sending.
	 */
	private boolean savePending = false;
	
	public SocialDiscoverySettingsFragment(){
		super();
	}
	
	@Override
	int getPageType() {
		return 0;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			Analytics.logScreenView(getContext(), getClass().getName());
		}
		final View view = inflater.inflate(R.layout.settings_privacy_layout, container, false);
		AppCompatCheckBox showSecondName = (AppCompatCheckBox) view.findViewById(R.id.show_second_name);
		showSecondName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit() writes synchronously; the in-memory value that saveChanges reads is
				// updated at once either way.
				PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("pref_key_show_last_name", isChecked).commit();
			}
		});

		AppCompatCheckBox showSecondWorkPlace = (AppCompatCheckBox) view.findViewById(R.id.show_second_workplace);
		showSecondWorkPlace.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("pref_key_show_organization", isChecked).commit();
			}
		});
		
		AppCompatSeekBar randomizationDistance = (AppCompatSeekBar) view.findViewById(R.id.randomization_distance);

        randomizationDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
                 // The distance is stored only when the drag ends, not on every progress step.
                 newDistance = seekBar.getProgress();
                 PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("pref_key_randomization_distance", newDistance).apply();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // the distance never goes below 2
                if(progress < 2) {
                    // setProgress calls back into onProgressChanged with 2, which then updates the
                    // label, so 0 or 1 shows as 2.
                    seekBar.setProgress(2);
                }else{
                    TextView title = (TextView) view.findViewById(android.R.id.text1);
                    // For example, progress 5 formats randomiztion_distance with 5.
                    title.setText(getString(R.string.randomiztion_distance, progress));
                }
			}
		});
		tintSeekBar(randomizationDistance);
		// Enables onCreateOptionsMenu so that the done action appears.
		setHasOptionsMenu(true);

		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppCompatActivity myCompatActivity = (AppCompatActivity) getActivity();
		myCompatActivity.getSupportActionBar().setTitle(R.string.title_preference_social_discovery);
		refreshSettingsView(getView());
	}
	
	private void refreshSettingsView(View view) {
		boolean showLastName = getBooleanPreference("pref_key_show_last_name", false);
		boolean showOrganization = getBooleanPreference("pref_key_show_organization", false);
		// bit 1 hides the last name, bit 2 hides the organization
		if (!showLastName)
			savedFlags |= 1;
		if (!showOrganization)
			savedFlags |= 2;
		// The default of 2 matches the seek bar's lowest allowed value when no distance is stored.
		savedDistance = getIntPreference("pref_key_randomization_distance", 2);
		newDistance = savedDistance;
        if(isAdded()) {
			((AppCompatCheckBox) view.findViewById(R.id.show_second_name)).setChecked(showLastName);
			((AppCompatCheckBox) view.findViewById(R.id.show_second_workplace)).setChecked(showOrganization);
			((AppCompatSeekBar) view.findViewById(R.id.randomization_distance)).setProgress(savedDistance);
        	TextView title = (TextView) view.findViewById(android.R.id.text1);
        	title.setText(getString(R.string.randomiztion_distance, savedDistance));
        }
		
		// With no service instance only a backend check is requested; the views above are still
		// filled.
		if(XmppServiceHandler.getInstance() == null){
			Logger.logError("SocialDiscoverySettingsFragment :::  Backend Inactive ");
			((SettingsActivity)getActivity()).requestBackendCheck(5);
		}
	}
	
	private boolean getBooleanPreference(String key, boolean defaulVal) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return prefs.getBoolean(key, defaulVal);
	}
	
	private int getIntPreference(String key, int defaulVal) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		return prefs.getInt(key, defaulVal);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.edit_profile_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.edit_profile_action_done:
			saveChanges();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void saveChanges() {
		boolean showLastName = getBooleanPreference("pref_key_show_last_name", false);
		boolean showOrganization = getBooleanPreference("pref_key_show_organization", false);
		int newSettings = 0;
		// The bits are laid out as in refreshSettingsView. For example, hiding both gives 1 | 2 =
		// 3, and hiding only the organization gives 2.
		if (!showLastName)
			newSettings = 1;
		if (!showOrganization)
			newSettings |= 2;
		boolean distanceChanged = newDistance != savedDistance;
		
		// Analytics screen name ending in the gender label of the current profile; this needs a
		// SettingsActivity host.
		String scrName = String.format("apply_sd_settings_%1$s", Analytics.getGenderLabel(((SettingsActivity)getActivity()).getCurrentProfile().getGender()));

		// A distance change logs the hit here; a flag change logs it only if the distance did not,
		// so one save logs at most one hit.
		if(distanceChanged)
			Analytics.logButtonHit(getContext(), scrName, "btn_set_sd_settings", -1L);
		
		// Only the mask is sent; a distance-only change is already stored locally and just closes
		// the screen.
		if(newSettings != savedFlags ){
			CachedProfile profile = new CachedProfile();
			profile.setValue("SAXHS", newSettings);
			if(!distanceChanged)
				Analytics.logButtonHit(getContext(), scrName, "btn_set_sd_settings", -1L);
			if(XmppServiceHandler.getInstance() != null){
				// The reply handler returns false for every message, and the screen closes right
				// after sending without waiting for a reply.
				XmppServiceHandler.getInstance().sendUpdateVCardFields(profile, new Handler(new Handler.Callback() {
					
					@Override
					public boolean handleMessage(Message msg) {
						return false;
					}
				}));
				getActivity().onBackPressed();
			} else {
				Logger.logError("SocialDiscoverySettingsFragment :::  Backend Inactive ");
				// Keeping the new mask lets onAction send it later. A repeated save with the same
				// values then only closes the screen while the send stays queued.
				savedFlags = newSettings;
				savePending = true;
				((SettingsActivity)getActivity()).requestBackendCheck(5);
			}
		} else {
			getActivity().onBackPressed();
			Logger.logInfo("SocialDiscoverySettingsFragment :::  No settings changed.");
		}
	}

	@Override
	public void onAction(String action, boolean success, int type, boolean active) {
		super.onAction(action, success, type, active);
		// send the settings that could not be sent while the backend was inactive
		if(savePending && XmppServiceHandler.getInstance() != null){
			// Cleared before sending so that a further onAction call cannot send the mask twice.
			savePending = false;
			CachedProfile profile = new CachedProfile();
			profile.setValue("SAXHS", savedFlags);
			XmppServiceHandler.getInstance().sendUpdateVCardFields(profile, new Handler());
			getActivity().onBackPressed();
		}
	}


    private void tintSeekBar(AppCompatSeekBar seekBar){
        // API 21 and later tint through colour state lists; older versions recolour the progress
        // and background layers of the LayerDrawable directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            ColorStateList progressTintList = ContextCompat.getColorStateList(getContext(),R.color.progress_bar_color_list);
            ColorStateList progressBackgroundTintList = ContextCompat.getColorStateList(getContext(),R.color.progress_bar_background_color_list);
            seekBar.setProgressTintList(progressTintList);
            seekBar.setProgressBackgroundTintList(progressBackgroundTintList);
        } else {
            LayerDrawable ld = (LayerDrawable) seekBar.getProgressDrawable();
            Drawable progressDrawable = ld.findDrawableByLayerId(android.R.id.progress);
            // These casts require the progress layer to be a ScaleDrawable and the background
            // layer a NinePatchDrawable; any other drawable throws ClassCastException.
            ScaleDrawable sd2 = (ScaleDrawable) progressDrawable;
            sd2.setColorFilter(ContextCompat.getColor(getContext(), R.color.progress_bar_color), PorterDuff.Mode.SRC_IN);

            Drawable progressBackgroundDrawable = ld.findDrawableByLayerId(android.R.id.background);
            NinePatchDrawable sd1 = (NinePatchDrawable) progressBackgroundDrawable;
            sd1.setColorFilter(ContextCompat.getColor(getContext(), R.color.progress_bar_bg_color), PorterDuff.Mode.SRC_IN);
        }
    }
}
