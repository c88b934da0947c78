/*
 * DialogFragment for editing the profile's about-me text. The constructor URL-decodes the stored
 * value, and onCreateDialog shows it in an EditText inside an AlertDialog. On OK, the trimmed
 * input goes to an AboutMeListener only if it differs from the decoded original. The listener is
 * resolved at click time: first the one passed in, then the target fragment, the parent fragment
 * and the activity.
 */
package com.ui.editprofile;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selralix.socialafire.R;
import com.welvelix.util.ProfileUtils;

public class AboutMeDialogFragment extends DialogFragment {

    /**
     * Only the two-argument constructor sets these; after the framework recreates the fragment
     * through the no-arg constructor both are null, so the listener then comes from findListener's
     * fallbacks.
     */
    AboutMeListener listener;
    String aboutMe;

    @SuppressLint("ValidFragment")
    public AboutMeDialogFragment() {
    }

    @SuppressLint("ValidFragment")
    public AboutMeDialogFragment(AboutMeListener listener, String aboutMe) {
        this.listener = listener;

        // decode the stored value before showing it
        this.aboutMe = ProfileUtils.urlDecode(aboutMe);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.edit_aboutme_dialog, (ViewGroup) getView(), false);
        final EditText aboutMeText = (EditText) contentView.findViewById(R.id.about_me_text);

        aboutMeText.setText(aboutMe);

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.about)
                .setView(contentView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming means whitespace-only input arrives as an empty string.
                        String newAboutMe = aboutMeText.getText().toString().trim();

                        AboutMeListener target = findListener();
                        // A null original always counts as a change; otherwise equal text skips
                        // the callback, e.g. original "hi" edited to "hi " trims back to "hi" and
                        // nothing is sent.
                        if (target != null && (aboutMe == null || !aboutMe.equals(newAboutMe))) {
                            target.onAboutMeChanged(newAboutMe);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();

        return dialog;
    }

    /**
     * Checked in order, so an explicitly passed listener wins over the target fragment, parent
     * fragment and activity; null if none qualifies.
     */
    private AboutMeListener findListener() {
        if (listener != null) return listener;
        if (getTargetFragment() instanceof AboutMeListener) return (AboutMeListener) getTargetFragment();
        if (getParentFragment() instanceof AboutMeListener) return (AboutMeListener) getParentFragment();
        if (getActivity() instanceof AboutMeListener) return (AboutMeListener) getActivity();
        return null;
    }


    public interface AboutMeListener {
        void onAboutMeChanged(String aboutme);
    }
}
