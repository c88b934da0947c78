package com.ui.components.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.selralix.socialafire.R;

/**
 * Dialog that shows the Google Play services open-source license text, loaded on a worker thread
 * so the UI is not blocked.
 */
public class OpenSourceLicenseDialogFragment extends AppCompatDialogFragment {

    LicenseLoadTask loadTask;

    public OpenSourceLicenseDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.play_services_license_dialog, container, false);

        TextView messageView = (TextView) rootView.findViewById(R.id.textMessage);

        getDialog().setCanceledOnTouchOutside(true); // touching outside of the Dialog should cancel it
        getDialog().setCancelable(true); // allow user to cancel [back button on Android] the Dialog

        // This progress bar id comes from the Play services R class, not the app's, so the
        // inflated layout must contain a view with that id.
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(com.google.android.gms.R.id.progressBar);

        // perform the Open Source License load operation in its own thread so as not to block UI
        loadTask = new LicenseLoadTask(getActivity(), messageView, progressBar);
        loadTask.execute();

        return rootView;
    }

    @Override
    public void onDetach() {
        // After cancel, onPostExecute is not run and onProgressUpdate checks isCancelled, so the
        // views of a detached fragment are never updated.
        if (loadTask != null)
            loadTask.cancel(true);

        super.onDetach();
    }

    // an inner class that facilitates loading of the Google Play Services Open Source License data into a dialog
    private class LicenseLoadTask extends AsyncTask<Void, Integer, Void> {

        Activity activity;
        ProgressBar progressBar;
        TextView messageView;
        StringBuilder licenseText = null;

        LicenseLoadTask(Activity activity, TextView messageView, ProgressBar progressBar) {
            this.activity = activity;
            this.messageView = messageView;
            this.progressBar = progressBar;
        }

        @Override
        protected void onPreExecute() {
            // before attempting to load the license data, initialize the UI to be presented to the user
            progressBar.setVisibility(View.VISIBLE);
            messageView.setText(activity.getResources().getString(R.string.loading));
        }

        @Override
        protected Void doInBackground(Void... nothings) {

            try {
                // Created before any Play services call, so onPostExecute always has a non-null
                // builder to show, even when a call throws.
                licenseText = new StringBuilder();

                // Fixed estimate. No further progress is published; the bar is hidden in
                // onPostExecute.
                publishProgress(20);  // estimate progress

                try {
                    // Only these three statuses append the license text. Any other status leaves
                    // the builder empty and the dialog shows empty text.
                    switch (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)) {
                        case ConnectionResult.SUCCESS:
                        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                        case ConnectionResult.SERVICE_DISABLED:
                            licenseText.append(GoogleApiAvailability.getInstance().getOpenSourceSoftwareLicenseInfo(activity));
                    }
                } catch (Exception e) {
                    // the license text could not be loaded; whatever was collected is shown
                    return null;
                }

            } catch (Exception ex) {
                // unsuccessful. just return
                return null;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... perCentProgress) {
            if (!isCancelled()) {
                // show the estimated progress
                progressBar.setProgress(perCentProgress[0]);
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            if (!isCancelled()) {
                // the ProgressBar is removed from the UI
                progressBar.setVisibility(View.GONE);

                // add the content to the TextView
                messageView.setText(licenseText);
            }
        }

    }  // end inner class LicenseLoadTask

}
