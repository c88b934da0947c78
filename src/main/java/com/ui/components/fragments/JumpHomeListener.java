package com.ui.components.fragments;

import android.content.DialogInterface;

/**
 * Dialog button handler that dismisses first and then jumps the map home.
 */
class JumpHomeListener implements android.content.DialogInterface.OnClickListener {
	final MapFragment fragment;
	
	JumpHomeListener (MapFragment mapFragment) {
		fragment = mapFragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		fragment.jumpToHome();
	}
}
