/*
 * Receives each file's result and the end of a ProfilePicUploader run, along with the profile and
 * the image and thumbnail flags.
 */
package com.obderia;

import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;

import java.io.File;

/**
 * Callback interface for Transfers
 */
public interface UploadCallback {
    void onFileUploaded(CachedProfile profile, File output, boolean image, boolean thumb, int index, boolean success);
    void onUploadFinished(CachedProfile profile, boolean failed, boolean image, boolean thumb);
}
