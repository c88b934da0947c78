/*
 * Routes clicks from the discovery screen's floating action button menu and related controls to
 * the owning SocialDiscoveryFragment. It reads and changes that fragment's fields directly,
 * including mapController, earlyBirdDialog, dndDurationIndex, tintList, fabMenuOpen and handler.
 * One instance can serve many views because it switches on the clicked view's id. Most menu items
 * close the menu through hideFabMenu after acting. The do-not-disturb item either opens a
 * confirmation dialog whose OK button stays disabled until a duration is picked, or, if the stored
 * flag says DND is on, sends a zero duration shortly after closing the menu.
 */
package com.ui.components.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.talmetec.Analytics;
import com.ui.ShareActivity;
import com.selralix.socialafire.R;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;

class FabClickListener implements android.view.View.OnClickListener {
	final SocialDiscoveryFragment fragment;
	
	FabClickListener (SocialDiscoveryFragment mapFragment) {
		fragment = mapFragment;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			// Pass-thru all clicks on the fade out area to closing the FAB menu
			case R.id.fab_menu_dimmer:
				// Triggers the more button's own click handling instead of calling hideFabMenu
				// directly, so tapping the dimmer behaves like tapping that button.
				fragment.moreButton.callOnClick();
				break;
				
			case R.id.toggleOnlineOffline:
				// toggleOfflineUsers returns the new state: true selects the offline_hide icon
				// with a green tint, false selects offline_show with the platform light red.
				boolean isOnline =  fragment.mapController.toggleOfflineUsers();
				((FloatingActionButton)fragment.onlineToggle).setImageResource(isOnline ? R.drawable.offline_hide : R.drawable.offline_show);
				ViewCompat.setBackgroundTintList(fragment.onlineToggle, android.content.res.ColorStateList.valueOf(ContextCompat.getColor(fragment.getContext(), isOnline ? R.color.finish_green : android.R.color.holo_red_light)));
				break;
				
			case R.id.myLocationButton:
				// Falls back to asking for location permission when there is no controller, no
				// self user yet, or centerOnSelf(true) returns false; short-circuiting means
				// centerOnSelf runs only when both exist.
				if (fragment.mapController == null || fragment.mapController.getSelfUser() == null || !fragment.mapController.centerOnSelf(true)) {
					fragment.requestLocationPermission();
				}
				break;

			// DND mode confirmation and timeout selection
			case R.id.more_fab_1:
			{
				// The stored DND flag, default false, decides between arming DND through a dialog
				// and switching it off at once.
				boolean isDNDOn = UserPrefs.getBooleanPreference(fragment.getActivity(), "PREFERNECE_DND_MODE", false);
				
			    if (!isDNDOn) {
				    View dndDialogLayout = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.dnd_timeout_layout, null);

					// The dialog is kept on the fragment so the button callbacks and the radio
					// listener below can reach it after create().
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(fragment.getActivity(), R.style.PopupAlphaAppearStyle));
					
					fragment.earlyBirdDialog = builder.setTitle(R.string.dnd_confirm_title)
								.setMessage(R.string.dnd_duration_text)
								.setView(dndDialogLayout)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
									@Override
									public void onClick(DialogInterface dialog, int which) {
									    RadioGroup rdGroup = (RadioGroup) fragment.earlyBirdDialog.findViewById(R.id.group);

									    // Stores the checked button's view id, not a list index;
									    // it would be -1 with nothing checked, but OK stays
									    // disabled until a choice is made.
									    fragment.dndDurationIndex = rdGroup.getCheckedRadioButtonId();
									    
										// Removing the dismiss listener first means the dismissal
										// that follows OK does not call hideFabMenu, unlike
										// Cancel, back or a tap outside.
										fragment.earlyBirdDialog.setOnDismissListener(null);
										fragment.walkthroughController.markStepCompleted(64);
										
										fragment.applyDndMode(true);
									}
								})
								.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Cancel also dismisses the dialog, so the dismiss
										// listener below calls hideFabMenu as well.
										fragment.hideFabMenu();
									}
								})
								.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
									@Override
									public void onDismiss(DialogInterface dialog) {
										fragment.hideFabMenu();
									}
								}).create();
				    
				    RadioGroup rdGroup = (RadioGroup) dndDialogLayout.findViewById(R.id.group);
				    // Any check change re-enables OK and restores the text colours that were saved
				    // in tintList.
				    rdGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				        
				        @Override
				        public void onCheckedChanged(RadioGroup group, int checkedId) {
				            ((AlertDialog)fragment.earlyBirdDialog).getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
						    ((AlertDialog)fragment.earlyBirdDialog).getButton(Dialog.BUTTON_POSITIVE).setTextColor(fragment.tintList);
				        }
				    });
				    
				    // show() has to come before getButton, because AlertDialog only has its
				    // buttons once shown; the original colours are saved before greying OK out.
				    fragment.earlyBirdDialog.show();
				    fragment.tintList = ((AlertDialog)fragment.earlyBirdDialog).getButton(Dialog.BUTTON_POSITIVE).getTextColors();
				    ((AlertDialog)fragment.earlyBirdDialog).getButton(Dialog.BUTTON_POSITIVE).setTextColor(Color.LTGRAY);
				    ((AlertDialog)fragment.earlyBirdDialog).getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
			    } else {
					// Dereferences getSelfUser() without a null check, so a loaded self user is
					// required; the key is cancel_dnd_ followed by the gender label.
					String analyticsKey = String.format("cancel_dnd_%1$s", Analytics.getGenderLabel(fragment.mapController.getSelfUser().getUser().getGender()));
					Analytics.logButtonHit(fragment.getActivity(), analyticsKey, "btn_dnd", -1L);
					
					fragment.hideFabMenu();
					// The zero-duration request is posted 300 ms later on the fragment's handler,
					// which is also passed into the service call.
					fragment.handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							XmppServiceHandler.getInstance().sendSetDndDuration(0L, fragment.handler);
						}
					}, 300);
			    }
			}
				break;
			
			// Clicking on the reset location button
			case R.id.more_fab_2:
			{
				// Same logging pattern as above, with the key prefix reset_loc_.
				String analyticsKey = String.format("reset_loc_%1$s", Analytics.getGenderLabel(fragment.mapController.getSelfUser().getUser().getGender()));
				Analytics.logButtonHit(fragment.getActivity(), analyticsKey, "btn_reset_loc", -1L);
				
				fragment.jumpToHome();
				fragment.hideFabMenu();
			}
				break;
				
			// Clicking on the share button
			case R.id.more_fab_3:
				fragment.walkthroughController.markStepCompleted(128);
				Intent shareIntent = new Intent(fragment.getActivity(), ShareActivity.class);
				// The share screen gets mode 1 plus the self user's id, display name and gender,
				// so this case also needs a loaded self user.
				shareIntent.putExtra("share_mode", 1);
				shareIntent.putExtra("USER_ID", fragment.mapController.getSelfUser().getId());
				shareIntent.putExtra("USER_NAME", fragment.mapController.getSelfUser().getDisplayName());
				shareIntent.putExtra("intent_data_user_gender", fragment.mapController.getSelfUser().getGender());
				fragment.startActivity(shareIntent);
				fragment.hideFabMenu();
				break;
				
			// Opening or closing of the FAB menu main button
			case R.id.more_button:
				// This listener only ever sets fabMenuOpen to true; it never clears it.
				if (fragment.fabMenuOpen) {
					fragment.hideFabMenu();
				} else {
					fragment.fabMenuOpen = true;
					fragment.showFabMenu();
				}
				break;
				
			// Launching Nearby when user clicks on the unread bar
			case R.id.unread_nearby_container: {
				Bundle extras = new Bundle();
				// Both unread bars send result code 4 to hostCallbacks with the fragment's page
				// type; only the notification type in the extras differs (3 here, 2 below).
				extras.putInt("INTENT_NOTIFICATION_LAUNCH_NOTIFICATION_TYPE", 3);
				fragment.hostCallbacks.onFragmentResult(fragment.getPageType(), 4, extras);
			}	break;
			
			// Launching Friend Requests when user clicks on the unread bar
			case R.id.unread_friends_container: {
				Bundle extras = new Bundle();
				extras.putInt("INTENT_NOTIFICATION_LAUNCH_NOTIFICATION_TYPE", 2);
				fragment.hostCallbacks.onFragmentResult(fragment.getPageType(), 4, extras);
			}	break;
			
			// Clicks from any other view are ignored.
			default:
				break;
		}
	}
}
