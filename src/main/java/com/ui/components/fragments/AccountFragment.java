/*
 * Shows the account screen with a logout button and a delete-account button, and both buttons go
 * to this fragment's single click handler. A screen view is logged only on first creation. Each
 * resume sets the action-bar title, so the host must be an AppCompatActivity. Logout clears the
 * session through AppHelper, finishes the host activity and then restarts the app. Deletion is
 * handed to a dialog that AppHelper builds.
 */
package com.ui.components.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.talmetec.Analytics;
import com.util.AppHelper;
import com.selralix.socialafire.R;
import com.welvelix.client.log.Logger;

public class AccountFragment extends Fragment implements OnClickListener{

	public AccountFragment() {
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			Analytics.logScreenView(getContext(), getClass().getName());
		}
		View view = inflater.inflate(R.layout.account_fragment, container, false);
		view.findViewById(R.id.delete_account).setOnClickListener(this);;
		view.findViewById(R.id.logout).setOnClickListener(this);;
        return view;
	}
	
	@Override
    public void onResume() {
		super.onResume();
		// getActivity() is cast without a check, so a host that is not an AppCompatActivity throws
		// ClassCastException here.
		AppCompatActivity myCompatActivity = (android.support.v7.app.AppCompatActivity) getActivity();
    	myCompatActivity.getSupportActionBar().setTitle(R.string.title_preference_account);
    }

	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.logout:
				Logger.logInfo("AccountFragment ::  asked to logout : performing logout");
				AppHelper.getInstance(getContext()).logout(false);
				getActivity().finish();
				AppHelper.getInstance(getContext()).restartApp(false);
				break;
				
			case R.id.delete_account:
				AppHelper.getInstance(getContext()).buildDeleteAccountDialog(getActivity()).show();
				break;
		}
	}
}
