/*
 * Shows a checkbox list of block reasons, asks for confirmation in a dialog, and sends a block
 * request for the user named in the arguments through XmppServiceHandler. The checked reasons
 * travel as a bit mask: it is rebuilt from the checkboxes on submit and on save, and re-applied to
 * freshly built rows after recreation. If GooglePlayServiceIntegration is not initialized, the
 * fragment registers with the host, asks it to log in, and sends the block from onAction once the
 * service-running action arrives. A handler message 511 reports success, which notifies the host
 * and finishes it with RESULT_OK. The host must be a SettingsActivity, because several calls cast
 * to it without checking.
 */
package com.ui.components.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talmetec.Analytics;
import com.ui.ChatContracts;
import com.ui.SettingsActivity;
import com.selralix.socialafire.R;
import com.welvelix.client.log.Logger;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.service.GooglePlayServiceIntegration;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service2.XmppServiceHandler;

import java.util.ArrayList;
import java.util.Collections;

/***
 *Block User Fragment
 */
public class BlockUserFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, ChatContracts.DialogListener{

    /**
     * Target user data is read from the fragment arguments in onCreate; targetProfile can be
     * replaced by the copy saved in onSaveInstanceState.
     */
    String targetUserId = null;
    String targetUserName = null;
    int targetGender = 0;
    CachedProfile targetProfile = null;
    /**
     * True from the login request until onAction sends the block; while set, the dialog's dismiss
     * listener keeps the reason mask so submitBlock still sends it.
     */
    boolean awaitingBlock = false;
    /**
     * One row per reason, in adapter order, so row index i matches REASON_FLAGS[i].
     */
    LinearLayoutCompat reasonList;
    ReasonAdapter reasonAdapter;

    /**
     * Bit mask of checked reasons. Submit, Cancel and every dialog dismissal (unless a block awaits the login) reset it to 0.
     */
    private int selectedReasons = 0;
    /**
     * The flag for row i is 1 << i, so checking rows 0 and 2 gives 1 | 4 = 5. Seven entries means
     * the reason string array may hold at most seven items.
     */
    private static final int[] REASON_FLAGS = new int[]{1,2,4,8,16,32,64};
    private Handler resultHandler;
    private Dialog dialog;


    /**
     * Dismisses any confirmation dialog still showing, so it does not outlive the fragment's
     * activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onCreate(final Bundle args) {
        super.onCreate(args);
        // The labels come from a string array resource; the adapter only builds the rows in
        // onCreateView and is never attached to a list view.
        String[] flags = getActivity().getResources().getStringArray(R.array.BLOCK_REASON_ENTRIES);

        ArrayList<String> reasonItems = new ArrayList<String>(flags.length);
        Collections.addAll(reasonItems, flags);
        reasonAdapter = new ReasonAdapter(getActivity(), R.layout.block_list_item_layout, reasonItems);
        // Receives the block result passed to sendSetBlockState. Message 511 counts as success;
        // the activity check matters because the reply can arrive after the fragment has detached.
        resultHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 511:
                        if (getActivity() != null) {
                            (((SettingsActivity)getActivity())).onUserBlocked();
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                        break;

                }
                return false;
            }
        });

        // The arguments must be present, since getString is called on them without a null check;
        // the two intent_data keys carry gender and the cached profile.
        Bundle details = getArguments();
        targetUserId = details.getString("USER_ID");
        targetUserName = details.getString("USER_NAME");
        targetGender = details.getInt("intent_data_user_gender");
        targetProfile = (CachedProfile)details.getParcelable("intent_data_user_profile_bundle");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.block_user_fragment, container, false);
        // A null state means first creation, which logs a screen view; otherwise the mask, profile
        // and free-text details saved in onSaveInstanceState are restored.
        if (savedInstanceState == null) {
            Analytics.logScreenView(getContext(), getClass().getName());
        } else {
            selectedReasons = savedInstanceState.getInt("BLOCK_REASONS");
            // if there was a rotation the content we saved lets use that
            targetProfile = savedInstanceState.getParcelable("BLOCK_PROILE");

            TextView detailView = (TextView) viewRoot.findViewById(android.R.id.summary);
            detailView.setText(savedInstanceState.getString("BLOCK_DETAILS", ""));
        }
        reasonList = (LinearLayoutCompat)viewRoot.findViewById(android.R.id.content);
        // Each row is inflated fresh (null convertView), and its first child is checked if its bit
        // is set; a restored mask of 5 checks rows 0 and 2.
        for (int counter = 0; counter < reasonAdapter.getCount(); ++counter) {

            View view = reasonAdapter.getView(counter, null, reasonList);
            if (selectedReasons != 0) {
                if ((selectedReasons & REASON_FLAGS[counter]) == REASON_FLAGS[counter]) {
                    LinearLayoutCompat listItem = (LinearLayoutCompat)view;
                    AppCompatCheckBox checkBox  = (AppCompatCheckBox)listItem.getChildAt(0);
                    checkBox.setChecked(true);
                }
            }
            reasonList.addView(view);
        }
        viewRoot.findViewById(R.id.submit_report).setOnClickListener(this);
        return viewRoot;
    }

    
    /**
     * Toggles the checkbox found by id inside the tapped row.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(R.id.checkbox);
        checkBox.setChecked(!checkBox.isChecked());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host must be an AppCompatActivity; the title is set only when it has a support
        // action bar.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.title_preference_blocknReport);
        }

    }

    @Override
    public void onClick(final View v) {
        // Recomputes the mask from the current checkboxes, then asks for confirmation naming the
        // target user.
        if (v.getId() == R.id.submit_report) {

            selectedReasons = 0;
            for (int counter = 0; counter < reasonList.getChildCount(); ++counter) {
                LinearLayoutCompat listItem = (LinearLayoutCompat)reasonList.getChildAt(counter);
                AppCompatCheckBox checkBox  = (AppCompatCheckBox)listItem.getChildAt(0);
                if (checkBox.isChecked()) {
                    selectedReasons |= REASON_FLAGS[counter];
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String fmtTitle = getString(R.string.block_person_message_title);
            String fmtMessage = getString(R.string.block_person_message_warning, targetUserName);
            builder.setTitle(fmtTitle)
                    .setMessage(fmtMessage)
                    .setCancelable(true)
                    .setPositiveButton(R.string.block_person_button_block, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends now if the service integration is ready; otherwise registers
                            // for onAction and asks the host to log in with request code 5.
                            if (GooglePlayServiceIntegration.isInitialized()) {
                                submitBlock();
                            } else {
                                ((SettingsActivity) getActivity()).addListener(BlockUserFragment.this);
                                // Set before the dismiss below runs, so onDismiss sees it and
                                // leaves the mask for the deferred submitBlock.
                                awaitingBlock = true;
                                ((SettingsActivity) getActivity()).requestLogin(5);
                            }
                            ((SettingsActivity) getActivity()).clearPendingBlock();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel drops the chosen reasons; they are read from the checkboxes
                            // again on the next submit.
                            selectedReasons  = 0;
                            dialog.dismiss();
                        }
                    });
            // Runs after either button and also after a back or outside-touch cancel, since the
            // dialog is cancelable.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!awaitingBlock) selectedReasons = 0;
                }
            });
            builder.setCancelable(true);
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Reads the free-text details from the activity's android.R.id.summary view and sends a block
     * (true) with the mask, profile and resultHandler, which receives message 511 on success. The
     * mask is cleared afterwards.
     */
    private void submitBlock() {
        TextView detailView = (TextView) getActivity().findViewById(android.R.id.summary);
        String details = detailView.getText().toString();

        Logger.logVerbose(" BlockUserFragment ::  user blocking requested with reason: " +selectedReasons + "Details : " +details );
        XmppServiceHandler.getInstance().sendSetBlockState(targetUserId,true,selectedReasons,targetProfile, details, resultHandler);
        selectedReasons = 0;
    }


    @Override
    public void onAction(String action, boolean isSuccess, int resultCode, boolean isOrdered) {
        // Only the service-running action matters: it sends the pending block at most once and
        // unregisters, even when no block was waiting.
        if (action.equals(ServiceActions.ACTION_NOTIFY_SERVICE_RUNNING)) {
            if (awaitingBlock) {
                awaitingBlock = false;
                submitBlock();
            }
            ((SettingsActivity) getActivity()).removeListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle pack) {
        super.onSaveInstanceState(pack);
        // The mask is rebuilt from the checkboxes rather than read from the field, which Cancel or
        // dismissal may already have reset to 0.
        selectedReasons = 0;
        for (int counter = 0; counter < reasonList.getChildCount(); ++counter) {
            LinearLayoutCompat listItem = (LinearLayoutCompat)reasonList.getChildAt(counter);
            AppCompatCheckBox checkBox  = (AppCompatCheckBox)listItem.getChildAt(0);
            if (checkBox.isChecked()) {
                selectedReasons |= REASON_FLAGS[counter];
            }

        }
        pack.putInt("BLOCK_REASONS", selectedReasons);
        TextView detailView = (TextView) getActivity().findViewById(android.R.id.summary);
        String details = detailView.getText().toString();
        pack.putString("BLOCK_DETAILS", details);
        // The keys here must match those read in onCreateView, including BLOCK_PROILE as spelled.
        pack.putParcelable("BLOCK_PROILE", targetProfile);
    }

    /**
     * Builds the reason rows; each row's first child is the checkbox and is cached in a holder
     * stored as the view tag.
     */
    private class ReasonAdapter extends ArrayAdapter<String> {
        private ArrayList<String> reasons;

        ReasonAdapter(final Context context, int id, ArrayList<String> values) {
            super(context, id, values);
            reasons = values;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ReasonViewHolder viewHolder = null;
            // Without a row to reuse, one is inflated and its holder stored in the tag; a reused
            // row gets its holder back from the tag.
            if (convertView == null) {
                LayoutInflater inflater =
                        (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.block_list_item_layout, null);
                viewHolder = new ReasonViewHolder();
                LinearLayoutCompat listItem = (LinearLayoutCompat) convertView;
                viewHolder.checkBox  = (AppCompatCheckBox)listItem.getChildAt(0);
                convertView.setTag(viewHolder);
                viewHolder.checkBox.setClickable(true);
                viewHolder.checkBox.setSaveEnabled(true);
            } else {
                viewHolder = (ReasonViewHolder) convertView.getTag();
            }
            String item = reasons.get(position);
            viewHolder.checkBox.setText(item);
            // Uses the view's selected state, which is false on a newly inflated row, so new rows
            // start unchecked until onCreateView applies the saved mask.
            viewHolder.checkBox.setChecked(viewHolder.checkBox.isSelected());

            return convertView;
        }


        private class ReasonViewHolder {
            AppCompatCheckBox checkBox;
        }

    }
}
