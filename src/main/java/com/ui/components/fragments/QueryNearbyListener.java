/*
 * Dialog button handler that dismisses the dialog and then calls queryNearbyLocation with the
 * constructor's flag and false, ignoring which button was pressed.
 */
package com.ui.components.fragments;

import android.content.DialogInterface;

class QueryNearbyListener implements android.content.DialogInterface.OnClickListener {
	final SocialDiscoveryFragment fragment;
	final boolean enabled;
	
	QueryNearbyListener (SocialDiscoveryFragment mapFragment, boolean enabledFlag) {
		fragment = mapFragment;
		enabled = enabledFlag;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	    fragment.queryNearbyLocation(enabled, false);
	}
}
