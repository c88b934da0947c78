/*
 * Shows a static rating information layout, logging a screen view only on first creation and
 * setting the action-bar title on each resume.
 */
package com.ui.components.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talmetec.Analytics;
import com.selralix.socialafire.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class RatingInformationFragment extends Fragment {


    public RatingInformationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A non-null savedInstanceState means the fragment is being restored, so the view is not
        // logged a second time.
        if (savedInstanceState == null) Analytics.logScreenView(getContext(), getClass().getName());
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_rating_information, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity must be an AppCompatActivity, otherwise this cast throws ClassCastException.
        AppCompatActivity myCompatActivity = (AppCompatActivity) getActivity();
        myCompatActivity.getSupportActionBar().setTitle(R.string.rating_title);
    }
}
