/*
 * Builds the notification settings screen from an XML resource and keeps the summaries of two
 * sound preferences and the title of a daily-time switch in step with stored values. Tapping a
 * sound row launches the system ringtone picker, and the picked URI is written back into
 * SharedPreferences. Between the click and the result, the key being edited is held in
 * currentPreferenceKey and saved across recreation. The change listener is registered in onResume
 * and removed in onPause, so it reacts only while the screen is in front. Turning the time switch
 * on opens a TimeSelectDialog, whose result schedules or cancels a daily alarm through
 * XmppServiceHandler.
 */
package com.ui.components.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talmetec.Analytics;
import com.ui.editprofile.TimeSelectDialog;
import com.selralix.socialafire.R;
import com.welvelix.client.log.Logger;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;

/**
 * A simple {@link PreferenceFragmentCompat} subclass.
 */
public class PreferenceFragment extends PreferenceFragmentCompat implements OnSharedPreferenceChangeListener{

    /**
     * Key of the sound preference whose picker is open, or empty when none is pending. It is set
     * on click, read by showRingtonePicker and onActivityResult, cleared after any result, and
     * saved in onSaveInstanceState so it survives recreation while the picker is in front.
     */
    private String currentPreferenceKey = "";
    /**
     * Profile read from the fragment arguments and passed to TimeSelectDialog; it stays null when
     * no arguments were given.
     */
    private CachedProfile userProfile;
    
    
    public PreferenceFragment() {
    	super();
    }
    
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        addPreferencesFromResource(R.xml.notification_preference);
        // Because readAgain is false, the XML defaults are applied only if they were never applied
        // before, so stored choices are not overwritten.
        PreferenceManager.setDefaultValues(getContext(), R.xml.notification_preference, false);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	if(getArguments() != null){
    		userProfile = getArguments().getParcelable("intent_data_user_profile_bundle");
    	}
    }
	
    @Override
    public void onResume() {
    	super.onResume();
    	AppCompatActivity myCompatActivity = (android.support.v7.app.AppCompatActivity) getActivity();
    	myCompatActivity.getSupportActionBar().setTitle(R.string.title_preference_pref);
    	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onStart(){
    	super.onStart();

    	Logger.logInfo(" total preference count = "+getPreferenceScreen().getPreferenceCount());

    	SharedPreferences sharedPrefs = getPreferenceScreen().getSharedPreferences();
    	// The default notification URI is the fallback for both sound keys when nothing is stored.
    	Uri defaultTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Preference notificationSoundPref = findPreference("pref_key_message_play_notification");;
    	if (notificationSoundPref != null) {
            notificationSoundPref.setSummary(getRingtoneTitle(
                    Uri.parse(sharedPrefs.getString(
                    		"pref_key_message_play_notification", 
                    		defaultTone.toString()))));
        }
		Preference message_call_sound = findPreference("pref_key_call_play_notification");;
    	if (message_call_sound != null) {
    		message_call_sound.setSummary(getRingtoneTitle(
                    Uri.parse(sharedPrefs.getString(
                    		"pref_key_call_play_notification", 
                    		defaultTone.toString()))));
        }
    	Preference socialAfireTime = findPreference("pref_key_user_socialafire_time");
    	if(socialAfireTime != null){
    		String[] socialafireTimeEntries = getResources().getStringArray(R.array.socialAfireTimeEntries);
    		// The stored index selects the entry in socialAfireTimeEntries, and 0 means off. For
    		// example, a stored 2 shows entry 2 and checks the switch.
    		int current = UserPrefs.getIntPreference(getContext(), UserPrefs.SOCIAL_AFIRE_TIME, 0);
    		socialAfireTime.setTitle(getString(R.string.socialafire_time_settings_summary_text, 
    				getString(R.string.socialafire_time_settings_title),
    				socialafireTimeEntries[current]));
    		// onStart runs before onResume registers the change listener, so neither this write
    		// nor setChecked reaches onSharedPreferenceChanged or opens the dialog.
    		sharedPrefs.edit().putBoolean("pref_key_user_socialafire_time", (current > 0)).apply();
    		if(socialAfireTime instanceof SwitchPreferenceCompat){
    			((SwitchPreferenceCompat)socialAfireTime).setChecked((current > 0));
    		}
    	}
	}
    
    @Override
    public void onPause() {
    	super.onPause();
    	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
    	String key = preference.getKey();
        boolean consumed = false;
    	// Only the two sound keys are consumed here; every other row falls through to the default
    	// handling.
    	if (key.equals("pref_key_message_play_notification") || key.equals("pref_key_call_play_notification")) {
            currentPreferenceKey = key;
    		// The message key asks the picker for notification sounds and the call key asks for
    		// ringtones.
    		showRingtonePicker(key.equals("pref_key_message_play_notification"));
            consumed = true;
    	} else
    		consumed = super.onPreferenceTreeClick(preference);
        return consumed;
    }
    
    private void showRingtonePicker(boolean isNotificationTone) {
    	Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, isNotificationTone ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_RINGTONE);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        // Default and Silent are both offered; choosing Silent comes back as a null pick, which
        // onActivityResult handles.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, isNotificationTone ? Settings.System.DEFAULT_NOTIFICATION_URI : Settings.System.DEFAULT_RINGTONE_URI);

        // When nothing is stored the result is an empty string, and the picker then highlights the
        // system default of the matching type instead of parsing an empty URI.
        String existingValue = getPreferenceScreen().getSharedPreferences().getString(currentPreferenceKey, "");
        Logger.logInfo(" Existing URI for notification tone, KEY = "+currentPreferenceKey+" URI = " + existingValue);
        if (existingValue.length() == 0)
        	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(isNotificationTone ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_RINGTONE));
        else intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingValue));

        // Request code 1 is the only code that onActivityResult handles itself; other codes go to
        // the superclass.
        startActivityForResult(intent, 1);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Uri ringTone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // A null pick is Silent, stored as the empty URI, which plays no sound.
                if (ringTone == null) {
                    ringTone = Uri.EMPTY;
                }
                String uriName = getRingtoneTitle(ringTone);
                Logger.logInfo(" Got selected ringtone = "+uriName+" for key = "+currentPreferenceKey);
                // The URI is stored in string form, so Uri.EMPTY becomes an empty string. Uri
                // equality compares string forms, so when onStart parses that string back,
                // getRingtoneTitle shows the silent title.
                getPreferenceScreen().getSharedPreferences().edit().putString(currentPreferenceKey, ringTone.toString()).apply();
                Preference preference = findPreference(currentPreferenceKey);
                preference.setSummary(uriName);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // The key is cleared for every request code and result, including cancelled picks, so a
        // later result cannot land on an old key.
        currentPreferenceKey = "";
    }
    
	private String getRingtoneTitle(Uri ringTone) {
		Logger.logInfo("getRingtoneTitle ::: ringTone URI  : "+ringTone);
		// "bella" is returned for a null URI and for the default notification URI, and the silent
		// title for the empty URI; only other URIs are looked up through RingtoneManager.
		String title = "bella";
		Uri defaultTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if(Uri.EMPTY.equals(ringTone))
			title = getString(R.string.silent_tone);
		else if(ringTone != null && !ringTone.equals(defaultTone))
    		title = RingtoneManager.getRingtone(getContext(),ringTone).getTitle(getContext());
		return title;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewGroup recyclerView = getListView();
		// getListView returns the list's RecyclerView; zero padding and a null divider lay the
		// rows out edge to edge with no separators.
		recyclerView.setPadding(0,0,0,0);
		setDivider((Drawable)null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState == null)
			Analytics.logScreenView(getContext(), getClass().getName());
		else currentPreferenceKey = savedInstanceState.getString("CURRENT_PREFERENCE_KEY");
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void onBindPreferences() {
		super.onBindPreferences();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("CURRENT_PREFERENCE_KEY", currentPreferenceKey);
	}
	
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreference, final String key) {
		// findPreference can return null for keys that are not on this screen; only the three
		// handled keys use the result.
		final Preference preference = findPreference(key);
    	if (key.equals("pref_key_message_play_notification") || key.equals("pref_key_call_play_notification")) {
			// The summary here shows the raw stored URI string, not the title that
			// getRingtoneTitle would give.
			preference.setSummary(sharedPreference.getString(key, ""));
		} else if(key.equals("pref_key_user_socialafire_time")){
			// The default is true, so a missing value counts as switched on and opens the dialog.
			if(sharedPreference.getBoolean(key, true)){
				// The dialog callbacks decide the final state and rewrite the boolean. If the user
				// picks index 0, writing false re-enters this method through the else branch,
				// which cancels again and stores 0 in UserPrefs. Writing true over true fires no
				// change.
				TimeSelectDialog selectDialog = new TimeSelectDialog(new TimeSelectDialog.TimeSelectListener(){

					@Override
					public void onTimeSelected(long index) {
						String[] socialafireTimeEntries = getResources().getStringArray(R.array.socialAfireTimeEntries);
						// Any positive index schedules the daily alarm; index 1 passes 20 and any
						// higher index passes 22, each with 0 and 24 * 60 = 1440.
						if(index > 0 )
							XmppServiceHandler.getInstance().scheduleDailyAlarm(index == 1 ? 20 : 22, 0, 24 * 60);
						else 
							XmppServiceHandler.getInstance().cancelDailyReset();
						String summary = getString(R.string.socialafire_time_settings_summary_text, 
			    				getString(R.string.socialafire_time_settings_title),
			    				socialafireTimeEntries[(int) index]);
			    		preference.setTitle(summary);
			    		sharedPreference.edit().putBoolean(key, (index > 0)).apply();
			    		if(preference instanceof SwitchPreferenceCompat){
			    			((SwitchPreferenceCompat)preference).setChecked((index > 0));
			    		}
					}

					@Override
					public void onCancel() {
						String[] socialafireTimeEntries = getResources().getStringArray(R.array.socialAfireTimeEntries);
						// Cancelling re-applies the stored index, so the switch returns to its
						// saved state; a stored 0 turns it back off and cancels the alarm.
						int currentVal = UserPrefs.getIntPreference(getContext(), UserPrefs.SOCIAL_AFIRE_TIME, 0);
						if(currentVal > 0) 
							XmppServiceHandler.getInstance().scheduleDailyAlarm(currentVal == 1 ? 20 : 22, 0, 24 * 60);
						else 
							XmppServiceHandler.getInstance().cancelDailyReset();
						String summary = getString(R.string.socialafire_time_settings_summary_text, 
			    				getString(R.string.socialafire_time_settings_title),
			    				socialafireTimeEntries[currentVal]);
			    		preference.setTitle(summary);
			    		sharedPreference.edit().putBoolean(key, (currentVal > 0)).apply();
			    		if(preference instanceof SwitchPreferenceCompat){
			    			((SwitchPreferenceCompat)preference).setChecked((currentVal > 0));
			    		}
					}}, userProfile);
				selectDialog.show(getChildFragmentManager(), "SocialAfireTime");
			} else {
				// Switching off cancels the reset, shows entry 0 and sets the stored index to 0,
				// which onStart and onCancel then read.
				XmppServiceHandler.getInstance().cancelDailyReset();
				String[] socialafireTimeEntries = getResources().getStringArray(R.array.socialAfireTimeEntries);
				String summary = getString(R.string.socialafire_time_settings_summary_text, 
	    				getString(R.string.socialafire_time_settings_title),
	    				socialafireTimeEntries[0]);
	    		preference.setTitle(summary);
	    		UserPrefs.setIntPreference(getContext(), UserPrefs.SOCIAL_AFIRE_TIME, 0);
			}
		}
	}
}
