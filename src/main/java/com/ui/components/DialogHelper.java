/*
 * Shows a confirmation dialog with a "don't ask again" checkbox whose state is saved as a boolean
 * user preference under a key the caller chooses. Once that preference is true, later calls skip
 * the dialog entirely, call the positive callback with true and return null. Both buttons save the
 * checkbox state before calling their callback. A negative answer given with the box checked
 * therefore also suppresses future dialogs, and each later call then counts as a positive answer.
 */
package com.ui.components;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.selralix.socialafire.R;
import com.welvelix.client.service.UserPrefs;

public class DialogHelper {

    /**
     * Created on the first getInstance call and never replaced; it holds no other state.
     */
    private static DialogHelper instance;

    public interface ConfirmCallback {
        void onPositive(boolean checked);
        void onNegative(boolean checked);
    }

    private DialogHelper() {
    }

    public static DialogHelper getInstance() {
        if(instance == null) instance = new DialogHelper();
        return instance;
    }

    /**
     * Returns null when the dialog is skipped. With showDialog false the dialog is built but not
     * shown, and the caller must show it. The positive and negative callbacks may be the same
     * object, since only onPositive or onNegative is called on each.
     */
    public AlertDialog showDontAskAgainDialog(final Context context, final String preferenceName, final String title,
                                              final String message, final ConfirmCallback positive, final ConfirmCallback negative, boolean showDialog) {
        AlertDialog dialog = null;
        if (isDontAskAgainChecked(context, preferenceName)) {
            if (positive != null)
                positive.onPositive(true);
        } else {
            // The theme wrapper applies the popup style only to this dialog, not to the passed
            // context.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.PopupAlphaAppearStyle));
            LayoutInflater inflater = LayoutInflater.from(context);
            View dontAskAgainView = inflater.inflate(R.layout.do_not_ask_again, null);
            builder.setView(dontAskAgainView)
                    .setMessage(title)
                    .setTitle(message);
            // Final so both click listeners can capture it; the checkbox state is read only at the
            // moment a button is clicked.
            final CheckBox dontAskAgain = (CheckBox) dontAskAgainView.findViewById(R.id.skip);

            // The listener does nothing, so ticking the box has no effect until a button is
            // pressed; closing the dialog any other way saves nothing.
            dontAskAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                }
            });

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean isChecked = dontAskAgain.isChecked();
                    UserPrefs.setBooleanPreference(context, preferenceName, isChecked);
                    if (positive != null)
                        positive.onPositive(isChecked);
                }
            });
            // Without a negative callback the dialog has only the OK button, and the preference is
            // written only when OK is pressed.
            if (negative != null) {
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean isChecked = dontAskAgain.isChecked();
                        UserPrefs.setBooleanPreference(context, preferenceName, isChecked);
                        if (negative != null)
                            negative.onNegative(isChecked);
                    }
                });
            }
            dialog = builder.create();
            if (showDialog)
                dialog.show();
        }
        return dialog;
    }

    /**
     * Resolves the two string resource ids, then delegates to the String overload.
     */
    public AlertDialog showDontAskAgainDialog(Context context, String preferenceName, int title,
                                              int message, ConfirmCallback positive, ConfirmCallback negative, boolean showDialog) {
        return showDontAskAgainDialog(context, preferenceName, context.getString(title),
                context.getString(message), positive, negative, showDialog);
    }

    /**
     * Defaults to false, so a key that was never written makes the dialog appear.
     */
    private boolean isDontAskAgainChecked(Context context, String preferenceName) {
        return UserPrefs.getBooleanPreference(context, preferenceName, false);
    }
}
