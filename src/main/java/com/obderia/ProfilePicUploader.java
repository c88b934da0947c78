/*
 * Uploads a cached profile's image items to the S3 bucket, or downloads them into the user's local
 * directory, and reports through UploadCallback. start() makes two passes over the items: the
 * first reports items that need no transfer and counts the rest into pendingCount, and the second
 * launches one transfer per pending item through the shared TransferUtility and keeps its
 * observer. Each observer gets an UploadStateListener that updates the shared failure and success
 * counters and calls onUploadFinished once their sum reaches pendingCount. cancelAll stops every
 * observer kept so far.
 */
package com.obderia;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.log.Logger;
import com.welvelix.client.model.StorageUtils;
import com.welvelix.client.model.TransferItem;
import com.welvelix.client.service.UserPrefs;

import java.io.File;
import java.util.Vector;

/**
 * Helper class to upload or download Profile pictures through S3.
 */
public class ProfilePicUploader {
    /**
     * Observers of transfers started by start(); cancelAll cancels them by id and then empties the
     * list.
     */
    private Vector<TransferObserver> observers = new Vector<TransferObserver>();
    private CachedProfile profile = null;
    private UploadCallback callback = null;
    private Context context = null;
    private boolean image = false, thumb = false, firstThumbUploaded = false;
    private boolean transferEnabled = false;
    /**
     * Shared by start() and every listener: pendingCount is fixed by start's first pass, and the
     * other two grow as transfers end.
     */
    private int pendingCount = 0, failedCount = 0, successCount = 0;

    public ProfilePicUploader(Context context, boolean image, int flags, CachedProfile profile, UploadCallback callback) {
        this.context = context;
        this.profile = profile;
        this.callback = callback;
        this.image = image;
        // Read from the preference store, with true as the value when the preference is missing.
        this.transferEnabled = UserPrefs.getBooleanPreference(context,
                UserPrefs.USER_FRESH_LOGIN, true);
        // thumb is true when bit 0x20 of flags is clear, and firstThumbUploaded is true when bit
        // 0x100 is set; for example, flags 0x100 makes both true.
        this.thumb = (flags & 0x20) == 0;
        this.firstThumbUploaded = (flags & 0x100) != 0;
    }

    public void cancelAll() {
        for(TransferObserver observer : observers) {
            S3TransferManager.getTransferUtility(context).cancel(observer.getId());
        }
        observers.clear();
    }

    public void start() {
        Vector<TransferItem> items = profile.getImItems();
        if (items != null && items.size() > 0) {
            if (image) {
                // In thumbnail mode with transfers enabled, only part of the list is sent: with 4
                // items, only index 0 when firstThumbUploaded is false, and indices 1 to 3 when it
                // is true; otherwise all 4 are sent.
                int startIndex = 0, endIndex = items.size();
                if(thumb && transferEnabled) {
                    if(firstThumbUploaded) {
                        ++startIndex;
                        endIndex = items.size();
                    } else {
                        endIndex = 1;
                    }
                }
                Logger.logError("ALEX:: startIndex = " + startIndex + " endIndex = " + endIndex + " thumb = " + thumb + " firstThumbUploaded = " + firstThumbUploaded);
                for (int i = startIndex; i < endIndex; i++) {
                    TransferItem item = items.get(i);
                    // Thumbnail mode sends the sibling file named by the local path plus "_thumb",
                    // while callbacks report the original path.
                    File file = new File(item.getLocalPath() + (thumb ? "_thumb" : ""));
                    File origFile = new File(item.getLocalPath());
                    // An item that has a remote URL is already stored and is reported as a success
                    // at once; an item without one is pending only if its local file exists.
                    if(item.getRemoteUrl() == null) {
                        if(file.exists()) {
                            ++pendingCount;
                        } else {
                            // Items whose file is gone are dropped from the profile's list;
                            // stepping i and endIndex back keeps the next item from being skipped.
                            items.remove(i);
                            --i;
                            --endIndex;
                        }
                    } else {
                        callback.onFileUploaded(profile, origFile, image, thumb, i, true);
                    }
                }
                if(pendingCount > 0) {
                    for (int i = startIndex; i < endIndex; i++) {
                        TransferItem item = items.get(i);
                        if(item.getRemoteUrl() == null) {
                            File file = new File(item.getLocalPath() + (thumb ? "_thumb" : ""));
                            File origFile = new File(item.getLocalPath());
                            TransferObserver observer = S3TransferManager.getTransferUtility(context).upload(
                                    "example-image-bucket",
                                    "profile_pics" + File.separator +
                                    profile.getUserId() + File.separator +
                                    file.getName(), file);
                            observer.setTransferListener(new UploadStateListener(i, origFile));
                            observers.add(observer);
                        }
                    }
                }
            } else {
                // Download mode fetches every item into the user's local directory and names each
                // file after its remote URL.
                File path = StorageUtils.getOrCreateDirectory(context, profile.getUserId(), true);
                for (int i = 0; i < items.size(); i++) {
                    TransferItem item = items.elementAt(i);
                    File file = new File(path.getAbsolutePath() + File.separator +
                            StorageUtils.getFileName(item.getRemoteUrl()));
                    // A file that is already present counts as done: its path is stored on the
                    // item and reported as a success without downloading.
                    if(!file.exists()) {
                        ++pendingCount;
                    } else {
                        item.setLocalPath(file.getAbsolutePath());
                        callback.onFileUploaded(profile, file, image, thumb, i, true);
                    }
                }
                if(pendingCount > 0) {
                    for (int i = 0; i < items.size(); i++) {
                        TransferItem item = items.elementAt(i);
                        File file = new File(path.getAbsolutePath() + File.separator +
                                StorageUtils.getFileName(item.getRemoteUrl()));
                        if(!file.exists()) {
                            TransferObserver observer = S3TransferManager.getTransferUtility(context).download(
                                    "example-image-bucket", item.getRemoteUrl(), file);
                            observer.setTransferListener(new UploadStateListener(i, file));
                            observers.add(observer);
                        }
                    }
                }
            }
        }
        // Covers the case where no transfer was started; when thumb is set and firstThumbUploaded
        // is not, onUploadFinished is held back here and in the listener.
        if(pendingCount == 0 && (!thumb || firstThumbUploaded)) {
            callback.onUploadFinished(profile, failedCount != 0, image, thumb);
        }
    }

    /**
     * Per-transfer listener that holds the item's index and the file to report, and shares the
     * outer counters and callback.
     */
    private class UploadStateListener implements TransferListener {
        private File file = null;
        private int index = -1;

        private UploadStateListener(int index, File file) {
            this.file = file;
            this.index = index;
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            // Example: with pendingCount 3, two COMPLETED states and one FAILED state bring the
            // sum to 3 on the third event, which finishes with failed true.
            switch (state) {
                case COMPLETED:
                    callback.onFileUploaded(profile, file, image, thumb, index, true);
                    ++successCount;
                    break;
                // Network waits and unknown states count as failures, and the transfer is
                // cancelled rather than left to resume.
                case FAILED:
                case WAITING_FOR_NETWORK:
                case PENDING_NETWORK_DISCONNECT:
                case UNKNOWN:
                    ++failedCount;
                    callback.onFileUploaded(profile, file, image, thumb, index, false);
                    S3TransferManager.getTransferUtility(context).cancel(id);
                    break;
                // Other states, such as IN_PROGRESS, return early, so they neither log nor run the
                // completion check.
                default:
                    return;
            }
            Logger.logInfo("totalCount = " + pendingCount +
                    " failedCount = " + failedCount +
                    " successCount = " + successCount + " thumb = " + thumb + " firstThumbUploaded = " + firstThumbUploaded);
            if(failedCount + successCount == pendingCount && (!thumb || firstThumbUploaded)) {
                callback.onUploadFinished(profile, failedCount != 0, image, thumb);
            }
        }

        @Override
        public void onProgressChanged(int id, long current, long total) {
        }

        @Override
        public void onError(int id, Exception ex) {
            Logger.logException(ex);
        }
    }

}
