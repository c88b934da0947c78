/*
 * Dialog button handler that dismisses the dialog and then calls the fragment's jumpToHome,
 * whatever button was pressed.
 */
package com.ui.components.fragments;

import android.content.DialogInterface;

class JumpHomeListener implements android.content.DialogInterface.OnClickListener {
	final SocialDiscoveryFragment fragment;
	
	JumpHomeListener (SocialDiscoveryFragment mapFragment) {
		fragment = mapFragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		fragment.jumpToHome();
	}
}
