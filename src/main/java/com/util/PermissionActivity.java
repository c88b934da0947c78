/*
 * Runs Android runtime permission requests for callers and reports each outcome to a
 * caller-supplied Handler: message what 5 carries the permission in obj and the grant result in
 * arg1, and what 4 is sent for an empty result. Denied permissions get a PermissionState entry.
 * resolvePermissionError marks one of them as pendingPermission and shows a dialog or snackbar
 * that either asks again or opens the app's settings page. Returning from settings runs
 * onActivityResult, which re-checks the pending permission and either reports it or explains
 * again.
 */
package com.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.selralix.socialafire.R;
import com.welvelix.client.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

//handles permission stuffs
public class PermissionActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code used both for the normal permission request and for opening the settings
     * screen, so onRequestPermissionsResult and onActivityResult each key on it.
     */
    private static final int PERMISSION_RESOLUTION_REQUEST = 170;
    /**
     * Request code for a re-request started from the denied dialog; its result is handled first
     * and then continues into the normal reporting case.
     */
    private static final int PERMISSION_RESOLUTION_PROGRESS = 171;

    /**
     * Denial record for one permission. It is added when a request result is denied, and removed
     * when a re-request or later request finds the permission granted, or by clearPermissions.
     */
    private class PermissionState {
        int grantResult;
        boolean showRationale;
        /**
         * Set when resolvePermissionError was called with pending true; onActivityResult passes it
         * back in when the explanation is shown again.
         */
        boolean pendingResolve;
    }

    private Handler handler;
    /**
     * Permission whose explanation or settings round-trip is in progress. It is saved across
     * recreation and makes resolvePermissionError and requestPermissionsWithForce skip that
     * permission.
     */
    private String pendingPermission;
    Dialog dialog;
    /**
     * Once a snackbar was used for resolution this stays true, and onActivityResult then reports
     * the result even when it is still denied instead of explaining again.
     */
    boolean snackbarShown = false;
    private HashMap<String, PermissionState> permissionStates = new HashMap<>();

    //Permissions handled
    // 1. WRITE_EXTERNAL_STORAGE
    // 2. READ_EXTERNAL_STORAGE
    // 3. CAMERA
    // 4. FINE_LOCATION

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        if (isFinishing()) {
            //get out we are done with the activity
            return;
        }
        switch (requestCode) {
            case PERMISSION_RESOLUTION_PROGRESS:
                if (permissions.length == 0) {
                    return;
                }
                // Result of a re-request from the denied dialog: refresh the stored record from
                // the system, with showRationale taking shouldShowRequestPermissionRationale as
                // is. A second denial shows the explanation again, and a grant drops the record.
                PermissionState state = permissionStates.get(permissions[0]);
                state.showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                state.grantResult = grantResults[0];
                permissionStates.put(permissions[0], state);
                if (state.grantResult == -1) {
                    resolvePermissionError(permissions[0], state.pendingResolve, null);
                } else {
                    permissionStates.remove(permissions[0]);
                }
            // Reached both directly and by falling through from the case above, so a re-request
            // result is reported to the handler as well.
            case PERMISSION_RESOLUTION_REQUEST:
                if (handler != null) {
                    if (permissions.length == 0) {
                        handler.sendEmptyMessage(4);
                    } else {
                        Message message;
                        for (int i = 0; i < permissions.length; i++) {
                            message = handler.obtainMessage();
                            message.what = 5;
                            message.obj = permissions[i];
                            message.arg1 = grantResults[i];
                            // arg2 is 1 when shouldShowRequestPermissionRationale returns false
                            // and 0 when it returns true; the stored showRationale copies arg2 ==
                            // 1, and the denied dialog reads it to choose settings over asking
                            // again.
                            message.arg2 = (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) ? 0 : 1;
                            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                                state = new PermissionState();
                                state.grantResult = grantResults[i];
                                state.showRationale = (message.arg2 == 1);
                                permissionStates.put(permissions[i], state);
                            }
                            handler.sendMessage(message);
                        }
                    }
                }
        }
    }


    /**
     * Example with force false: for CAMERA already granted and READ_EXTERNAL_STORAGE denied
     * earlier, CAMERA is reported at once as granted, READ_EXTERNAL_STORAGE is skipped because it
     * has a stored record, nothing is requested and the handler field keeps its old value. With
     * force true a stored denial does not block the request.
     */
    public void requestPermissionsWithForce(ArrayList<String> permissions, Handler handler, boolean force) {
        //filter out already granted permissions and report them to the handler
        ArrayList<String> permissionsPending = new ArrayList<>(permissions.size());
        for (String s : permissions) {
            permissionsPending.add(s);
        }
        Collection<String> permissionFiltered = new ArrayList<>();
        Message msg;
        for (String s : permissionsPending) {
            //skip the permission currently being resolved
            if (pendingPermission != null && pendingPermission.equals(s)) {
                permissionFiltered.add(s);
                continue;
            }
            // Granted permissions are reported straight to the handler argument, not the stored
            // field, and never reach the system prompt.
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), s) == PackageManager.PERMISSION_GRANTED) {
                msg = handler.obtainMessage();
                msg.what = 5;
                msg.obj = s;
                msg.arg1 = PackageManager.PERMISSION_GRANTED;
                handler.sendMessage(msg);
                //already granted, so drop any stored denial state
                permissionFiltered.add(s);
                permissionStates.remove(s);
            }
        }
        permissionsPending.removeAll(permissionFiltered);
        if (!permissionsPending.isEmpty()) {
            permissionFiltered.clear();
            //if no force, then only requested pending permissions
            for (String s : permissionsPending) {
                if (permissionStates.containsKey(s) && !force) {
                    permissionFiltered.add(s);
                }
            }
            permissionsPending.removeAll(permissionFiltered);
            if (!permissionsPending.isEmpty()) {
                // The handler is stored only when a request goes out, so the later result callback
                // reports to the caller of the most recent request.
                this.handler = handler;
                //request permission to the user
                ActivityCompat.requestPermissions(this, permissionsPending.toArray(new String[permissionsPending.size()]), PERMISSION_RESOLUTION_REQUEST);
            }
        }

    }

    //requests the permissions, skipping ones that were already denied
    public void requestPermissions(ArrayList<String> permissions, Handler handler) {
        requestPermissionsWithForce(permissions, handler, false);
    }

    /**
     * A non-null view selects the snackbar for location, and pending true marks the record so that
     * later re-shown explanations keep that flag. A second call for the permission already pending
     * returns without showing anything.
     */
    public void resolvePermissionError(String permission, boolean pending, View view) {
        if (view != null) {
            //we have snackbarshown
            snackbarShown = true;
        }
        //this permission is already being resolved
        if (pendingPermission != null && pendingPermission.equals(permission)) {
            return;
        }
        PermissionState state = permissionStates.get(permission);
        // Resolution expects an earlier request to have recorded a denial for this permission.
        Logger.assertTrue((state != null), " Asked to resolve an permission error which has not been requested yet, and been denied");
        //we are resolving, hence mark it right
        this.pendingPermission = permission;
        if (pending) {
            if (state != null) {
                state.pendingResolve = true;
            }
            permissionStates.put(permission, state);
        }
        showRationaleFor(permission, view);
    }

    private void showSnackbar(int id, View view) {
        // Indefinite, so it stays up until its Allow action opens settings.
        final Snackbar snackbar = Snackbar.make(view, id, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.allow, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //move to settings
                openAppSettings();
                snackbar.dismiss();
            }
        });
        snackbar.show();
        // On the first draw the listener removes itself and clears the CoordinatorLayout behavior,
        // which takes away swipe-to-dismiss; the cast expects the snackbar to sit in a
        // CoordinatorLayout.
        snackbar.getView().getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                snackbar.getView().getViewTreeObserver().removeOnPreDrawListener(this);
                ((CoordinatorLayout.LayoutParams) snackbar.getView().getLayoutParams()).setBehavior(null);
                return true;
            }
        });
    }

    private void showRationaleFor(String permission, View view) {
        // A permission outside these cases shows nothing, and pendingPermission stays set, so
        // later resolve calls for it return early.
        switch (permission) {
            //storage
            case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
                showStorageDialog();
                break;
            //location
            case android.Manifest.permission.ACCESS_FINE_LOCATION:
                if (view != null) {
                    showSnackbar(R.string.location_enable_message, view);
                } else {
                    showLocationDialog();
                }
                break;
            //gallery and camera
            case android.Manifest.permission.READ_EXTERNAL_STORAGE:
            case android.Manifest.permission.CAMERA:
                // Camera and gallery share one dialog; only the message differs.
                int resId = (permission.equals(android.Manifest.permission.CAMERA)) ? R.string.dialog_error_gallery_camera_permission : R.string.dialog_error_gallery_permission;
                showPermissionDeniedDialog(resId, permission);
        }
    }


    private void showLocationDialog() {
        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);
        dialog_builder.setCancelable(false);
        dialog_builder.setMessage(R.string.location_enable_message);
        dialog_builder.setTitle(R.string.location_access_dialog_title);
        dialog_builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancel ends the whole process with exit code 1.
                System.exit(1);
            }
        });
        dialog_builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PermissionActivity.this.dialog = null;
                openAppSettings();
            }
        });
        dialog = dialog_builder.create();
        dialog.show();
    }

    private void showStorageDialog() {
        // Skips creation while a dialog from this activity is still showing, so repeated calls do
        // not stack dialogs.
        if (dialog == null || !dialog.isShowing()) {
            AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);
            dialog_builder.setCancelable(false);
            dialog_builder.setMessage(R.string.storage_rationale);
            dialog_builder.setTitle(R.string.storage_access_dialog_title);
            dialog_builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    System.exit(1);
                }
            });
            dialog_builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    openAppSettings();
                }
            });
            dialog = dialog_builder.create();
            dialog.show();
        }
    }

    private void showPermissionDeniedDialog(int messageResId, final String permission) {
        if (dialog == null || !dialog.isShowing()) {
            AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);
            dialog_builder.setCancelable(false);
            dialog_builder.setTitle(R.string.permission_denied_title);
            dialog_builder.setMessage(messageResId);
            // When showRationale is true, Allow opens settings. Otherwise it clears
            // pendingPermission first and asks the system again under the progress code; without
            // clearing it, a second denial would reach resolvePermissionError and return early.
            dialog_builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //open settings if flagged, else ask again
                    if (permissionStates.get(permission).showRationale) {
                        openAppSettings();
                    } else {
                        PermissionActivity.this.pendingPermission = null;
                        ActivityCompat.requestPermissions(PermissionActivity.this, new String[]{permission}, PERMISSION_RESOLUTION_PROGRESS);
                    }
                }
            });
            dialog_builder.setNeutralButton(R.string.asklater, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Ask later only clears the pending mark. The handler gets no message and the
                    // denial record stays, so a request without force skips this permission.
                    PermissionActivity.this.pendingPermission = null;
                }
            });
            dialog = dialog_builder.create();
            dialog.show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!isFinishing()) {
            //we have just gone into settings and came back now
            if (requestCode != PERMISSION_RESOLUTION_REQUEST || pendingPermission == null) {
                return;
            }
            // Only the settings round-trip started by openAppSettings gets past the check above;
            // the pending permission's grant state is read fresh here.
            Message msg = Message.obtain();
            msg.what = 5;
            msg.obj = pendingPermission;
            if (ActivityCompat.checkSelfPermission(this, pendingPermission) == PackageManager.PERMISSION_DENIED) {
                msg.arg1 = PackageManager.PERMISSION_DENIED;
            } else {
                msg.arg1 = PackageManager.PERMISSION_GRANTED;
            }
            //if we are showing a dialog, dismiss it,
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
            // pendingPermission is cleared before a possible resolvePermissionError call, which
            // would otherwise return early for the same permission.
            PermissionState state = permissionStates.get(pendingPermission);
            pendingPermission = null;
            if (state != null) {
                // If the permission is granted, or was resolved through the snackbar, the result
                // goes to the stored handler. If it is still denied after the dialog path, the
                // explanation is shown again with the stored pendingResolve flag.
                if (snackbarShown || msg.arg1 != PackageManager.PERMISSION_DENIED) {
                    handler.sendMessage(msg);
                } else {
                    resolvePermissionError((String) msg.obj, state.pendingResolve, null);
                }
            }
        }
    }


    private void openAppSettings() {
        Intent i = new Intent();
        i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + getPackageName()));
        // Started for a result with the request code so that coming back from the settings page
        // runs onActivityResult.
        startActivityForResult(i, PERMISSION_RESOLUTION_REQUEST);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            // Only pendingPermission survives recreation. permissionStates starts empty, so
            // onActivityResult finds no record for a restored permission and sends nothing for it.
            pendingPermission = bundle.getString("CURRENT_RESOLUTION_REQUEST");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("CURRENT_RESOLUTION_REQUEST", pendingPermission);
    }

    public boolean clearPending(String permission) {
        // Clears only when the permission is the pending one and still has a denial record;
        // returns whether it cleared.
        if (pendingPermission != null && pendingPermission.equals(permission) && permissionStates.get(permission) != null) {
            this.pendingPermission = null;
            return true;
        }
        return false;
    }

    public void clearPermissions(ArrayList<String> permissions) {
        for (String permission : permissions) {
            clearPending(permission);
            // Also drops the denial record, so the next request without force asks the system
            // again.
            permissionStates.remove(permission);
        }
    }

    public Context asContext() {
        return this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing at destruction would leak its window, so it is dismissed here.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
