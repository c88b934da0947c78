/*
 * Shows a dialog that cannot be cancelled, offering daily times labelled 8 PM and 10 PM in the
 * 12-hour "hh:mm aa" format. The radio group listener turns the checked button into an index held
 * in selectedIndex. OK passes that index to the listener, saves it as the SOCIAL_AFIRE_TIME
 * preference and logs the matching LogSATimeEntries string, while Cancel only notifies the
 * listener. Creating the view also starts the service through GooglePlayServiceIntegration when no
 * XmppServiceHandler instance exists.
 */
package com.ui.editprofile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talmetec.Analytics;
import com.selralix.socialafire.R;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.service.GooglePlayServiceIntegration;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;

import java.util.Calendar;

public class TimeSelectDialog extends DialogFragment implements RadioGroup.OnCheckedChangeListener {
    private TimeSelectListener listener;
    /**
     * Index into LogSATimeEntries: 1 for the 8 PM button, 2 for the 10 PM button and 0 for any
     * other checked id. It starts at 1, so pressing OK before any change reports the 8 PM entry.
     */
    private long selectedIndex = 1;
    private ContactPrivacyManager.CachedProfile user;

    public interface TimeSelectListener {
        void onTimeSelected(long time);

        void onCancel();
    }

    /**
     * The system recreates fragments through the no-argument constructor, which leaves listener
     * and user null; the click handlers check both for null before using them.
     */
    @SuppressLint("ValidFragment")
    public TimeSelectDialog(TimeSelectListener listener, ContactPrivacyManager.CachedProfile user) {
        this.listener = listener;
        this.user = user;
    }

    public TimeSelectDialog() {

    }

    @Override
    public int getTheme() {
        return R.style.TransparentDialogTheme;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.socialafire_time_dialog, container, false);
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.time_group);
        final RadioButton radioButton = (RadioButton) radioGroup.findViewById(R.id.time_8);
        // Builds today at 20:00:00 and formats it as text such as 08:00 PM. Only the hour is
        // changed afterwards, so the second label reads 10:00 PM with the same zero minutes and
        // seconds.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        CharSequence dateTime = DateFormat.format("hh:mm aa", calendar);
        radioButton.setText(getString(R.string.everyday, dateTime));
        calendar.set(Calendar.HOUR_OF_DAY, 22);
        final RadioButton radioButton2 = (RadioButton) radioGroup.findViewById(R.id.time_10);
        radioButton2.setText(getString(R.string.everyday, DateFormat.format("hh:mm aa", calendar)));
        radioGroup.setOnCheckedChangeListener(this);

        view.findViewById(R.id.cancel_button).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                        dismiss();
                    }
                }
        );

        view.findViewById(R.id.ok).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onTimeSelected(selectedIndex);
                        }
                        // The int cast and the array lookup rely on selectedIndex being 0, 1 or 2
                        // and on LogSATimeEntries holding at least three entries; for example,
                        // checking time_10 stores 2 and logs timeEntries[2].
                        UserPrefs.setIntPreference(getContext(), UserPrefs.SOCIAL_AFIRE_TIME, (int) selectedIndex);
                        String[] timeEntries = getContext().getResources().getStringArray(R.array.LogSATimeEntries);
                        String time = timeEntries[(int) selectedIndex];
                        if (user != null) {
                            Analytics.logSaTime(getContext(), time, user.getUserId());
                        }

                        dismiss();
                    }
                }
        );
        // Back presses and outside touches do not close the dialog, so only the two buttons
        // dismiss it.
        setCancelable(false);

        // Starts the service with action type 5 only when no XmppServiceHandler instance exists
        // yet.
        if (XmppServiceHandler.getInstance() == null) {
            Intent intent = new Intent(getContext(), GooglePlayServiceIntegration.class);
            intent.putExtra(ServiceActions.ACTION_TYPE, 5);
            intent.setAction(ServiceActions.ACTION_START_SERVICE);
            getActivity().startService(intent);
        }
        return view;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int selectedId) {
        switch (selectedId) {
            case R.id.time_8:
                selectedIndex = 1;
                break;
            case R.id.time_10:
                selectedIndex = 2;
                break;
            default:
                selectedIndex = 0;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windDowParams = window.getAttributes();
        // Darkens the activity behind the transparent-themed dialog to 85 percent. This runs in
        // onStart because the dialog window exists by then.
        windDowParams.dimAmount = 0.85f;
        windDowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windDowParams);
    }
}
