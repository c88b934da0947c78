/*
 * Receives progress and end states, retry requests and remote deletions from ImageTransfer.
 */
package com.obderia.queue;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

public interface TransferCallback {
    void onProgress(ImageTransfer transfer, TransferState state, double progress);
    void onRetry(ImageTransfer transfer);
    void deleteRemote(String remove);
}
