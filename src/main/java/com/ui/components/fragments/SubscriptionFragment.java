/*
 * Fills a subscription screen with fixed values: five chat amounts from the amounts table, five
 * speed labels built from speedMultipliers, a subscribe button, and four charge rows that each
 * show N/A. The first cell of each group is coloured AC01_D. Pressing subscribe only shows a
 * thank-you dialog whose OK button dismisses it; no purchase is started here. The action-bar title
 * is set on each resume.
 */
package com.ui.components.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talmetec.Analytics;
import com.selralix.socialafire.R;

import java.text.DecimalFormat;

public class SubscriptionFragment extends Fragment {

    /**
     * Indices 0 to 4 are shown, formatted for the default locale, so 7.5f appears as 7.5 or 7,5
     * depending on the locale.
     */
    private static final float[] amounts = new float[]{5f,7.5f,20f,80f, 160f, 640f};
    /**
     * Entries 1 to 4 label cells t2 to t5 as 2X, 4X, 16X and 32X, while t1 shows X alone.
     */
    private static final int[] speedMultipliers = new int[]{1,2,4,16,32,128};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (savedInstanceState == null) Analytics.logScreenView(getContext(), getClass().getName());
        View view = inflater.inflate(R.layout.subscription_fragment, container, false);

        View groupChat = view.findViewById(R.id.group_chat);
        ((TextView)groupChat.findViewById(R.id.t1)).setText(DecimalFormat.getInstance().format(amounts[0]));
        ((TextView)groupChat.findViewById(R.id.t1)).setTextColor(ContextCompat.getColor(getContext(), R.color.AC01_D));
        ((TextView)groupChat.findViewById(R.id.t2)).setText(DecimalFormat.getInstance().format(amounts[1]));
        ((TextView)groupChat.findViewById(R.id.t3)).setText(DecimalFormat.getInstance().format(amounts[2]));
        ((TextView)groupChat.findViewById(R.id.t4)).setText(DecimalFormat.getInstance().format(amounts[3]));
        ((TextView)groupChat.findViewById(R.id.t5)).setText(DecimalFormat.getInstance().format(amounts[4]));

        // Both groups use the same t1 to t5 ids, so each lookup is scoped to its own group
        // container rather than the whole view.
        View groupSpeed = view.findViewById(R.id.group_speed);
        ((TextView)groupSpeed.findViewById(R.id.t1)).setText("X");
        ((TextView)groupSpeed.findViewById(R.id.t1)).setTextColor(ContextCompat.getColor(getContext(), R.color.AC01_D));
        ((TextView)groupSpeed.findViewById(R.id.t2)).setText(String.valueOf(speedMultipliers[1]) + "X");
        ((TextView)groupSpeed.findViewById(R.id.t3)).setText(String.valueOf(speedMultipliers[2]) + "X");
        ((TextView)groupSpeed.findViewById(R.id.t4)).setText(String.valueOf(speedMultipliers[3]) + "X");
        ((TextView)groupSpeed.findViewById(R.id.t5)).setText(String.valueOf(speedMultipliers[4]) + "X");


        Button subscribeButton = (Button)view.findViewById(android.R.id.button1);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Support-library AlertDialog whose neutral OK button only dismisses it.
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.subcription_thanks_title)
                        .setMessage(R.string.subcription_thanks_message)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        });
        // The number 30 is passed as-is into the subscribe_button format string.
        subscribeButton.setText(getString(R.string.subscribe_button,30));
        ((TextView)(view.findViewById(R.id.group_subscription_charges).findViewById(android.R.id.text2))).setText("N/A");
        ((TextView)(view.findViewById(R.id.group_subscription_discount).findViewById(android.R.id.text2))).setText("N/A");
        ((TextView)(view.findViewById(R.id.group_promotion_discount).findViewById(android.R.id.text2))).setText("N/A");
        ((TextView)(view.findViewById(R.id.group_total_amount).findViewById(android.R.id.text2))).setText("N/A");

        return view;
    }

    @Override
    public void onResume() {
        // The host activity must be an AppCompatActivity, otherwise this cast throws ClassCastException.
        AppCompatActivity myCompatActivity = (AppCompatActivity) getActivity();
        myCompatActivity.getSupportActionBar().setTitle(R.string.title_preference_magnet);
        super.onResume();
    }


}
