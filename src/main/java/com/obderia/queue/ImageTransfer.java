/*
 * Prepares and runs one chat image transfer to or from the S3 bucket, and turns SDK listener
 * events into TransferCallback calls. For uploads, the constructor writes a resized image and a
 * 100x100 thumbnail under SA/sent, and the first start() sends the thumbnail; for downloads, it
 * picks a target file under SA/recv. start() can be called again to restart, and it first cancels
 * any earlier transfer recorded on the message. onError marks client errors so that onStateChanged
 * pauses instead of retrying, and release deletes the remote objects through the callback and
 * recycles the message.
 */
package com.obderia.queue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.obderia.S3TransferManager;
import com.util.FacebookSyncHelper;
import com.welvelix.client.chat.ChatMessage;
import com.welvelix.client.log.Logger;

import java.io.File;
import java.util.Random;

/**
 * Supports both Uploads and Downloads to Amazon S3
 */
public class ImageTransfer implements TransferListener {
    /**
     * Shared generator for the random remote names given to new uploads.
     */
    public static final Random RANDOM = new Random();

    /**
     * All the private Properties
     */
    private TransferObserver observer = null;
    private TransferCallback callback = null;
    private Context context = null;
    private File file = null, thumbFile = null;
    private String remoteFolder = null;
    private ChatMessage item = null;
    private boolean useThumb = false;
    private double progress = 0;
    /**
     * Last state reported to the callback; progress events carry it until onStateChanged replaces
     * it.
     */
    private TransferState state = TransferState.IN_PROGRESS;
    private int retryCount = 0;
    /**
     * Cleared by onError on a 4xx service error, after which a FAILED state ends as PAUSED instead
     * of being retried.
     */
    private boolean recoverableError = true;

    /**
     * Transfer constructor
     */
    public ImageTransfer(
            Context context, String remoteFolder, ChatMessage item, TransferCallback callback) {
        Logger.assertTrue(item.isDownload() || item.getLocalUrl() != null, "FIXME:: Local transfer URL cannot be NULL");
        this.context = context;
        // Downloads get their file later in the constructor, so only uploads need a local URL at
        // this point.
        this.file = item.isDownload() ? null : new File(item.getLocalUrl());
        this.callback = callback;
        this.item = item;
        this.remoteFolder = remoteFolder;
        String remoteUrl = item.getRemoteUrl();
        if(!item.isDownload()) {
            /**
             * An upload without a remote url yet gets a random, non-negative one
             */
            if(remoteUrl == null) {
                long randomValue = RANDOM.nextLong();
                remoteUrl = String.valueOf(randomValue < 0L ? -randomValue : randomValue);
                item.setRemoteUrl(remoteUrl);
            }
            // A new upload starts with the thumbnail; resetAndStart later switches to the full
            // image.
            useThumb = true;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            Logger.assertTrue(bitmap != null, "FIXME:: Unable to load media file");
            // Example: 4000x3000 gives ratio 1.33 and becomes 1080x810, a 3000x4000 portrait
            // becomes 810x1080, and images already within 1080 keep their size.
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            //Scale down so that the longer side is at most 1080 pixels
            if(width >= height) {
                double ratio = width / (double) height;
                if(width > 1080) {
                    width = 1080;
                    height = (int)(1080 / ratio);
                }
            } else {
                double ratio = height / (double) width;
                if(height > 1080) {
                    height = 1080;
                    width = (int)(1080 / ratio);
                }
            }
            File out = new File(Environment.getExternalStorageDirectory() +
                    File.separator + "SA" +
                    File.separator + "sent");
            out.mkdirs();
            // The resized copy is stored under SA/sent and named after the remote URL; from here
            // on, the item's local URL points at this copy rather than at the picked file.
            this.file = new File(out, item.getRemoteUrl());
            Logger.logError("IMAGE_UPLOAD:: Final image resolution " + width + "x" + height);
            // The last argument evaluates to 80; the thumbnail below uses the same value at
            // 100x100.
            FacebookSyncHelper.saveThumbnail(bitmap, this.file, width, height, (int)(0.8 * 100));
            item.setLocalUrl(this.file.getAbsolutePath());
            this.thumbFile = new File(out, item.getRemoteUrl() + "_thumb");
            FacebookSyncHelper.saveThumbnail(bitmap, this.thumbFile,
                    100, 100, (int)(0.8 * 100));
        } else {
            /**
             * Download file configuration
             */
            File out = new File(Environment.getExternalStorageDirectory() +
                    File.separator + "SA" +
                    File.separator + "recv");
            out.mkdirs();
            // Downloads go to SA/recv under the last path segment of the remote URL, which start
            // also uses as the file name in the object key.
            this.file = new File(out, new File(item.getRemoteUrl()).getName());
            item.setLocalUrl(this.file.getAbsolutePath());
        }
        Logger.assertTrue(remoteUrl != null, "FIXME:: Remote URL cannot be NULL");
    }

    public ChatMessage getItem() {
        return item;
    }

    /**
     * Called to free all resources
     * Also delete files from S3 bucket
     */
    public void release(boolean removeRemote) {
        // The key mirrors start: image_uploads/<remoteFolder for downloads or uuid for
        // uploads>/<remote url>, and both the "_thumb" object and the full object are deleted.
        if(removeRemote) {
            String requestName = "image_uploads" + File.separator +
                    (item.isDownload() ?
                            remoteFolder
                            : item.getUuid()) + File.separator + item.getRemoteUrl();
            Logger.logError("Transfer Delete: Remote resource from free() func");
            callback.deleteRemote(requestName + "_thumb");
            callback.deleteRemote(requestName);
        }
        // item is cleared here, so this must be the last call on the transfer; getItem returns
        // null afterwards.
        item.recycle();
        item = null;
    }

    public void cancel() {
        if(observer != null) {
            // Detaching the listener first means this object stops receiving events from the
            // cancelled transfer.
            observer.cleanTransferListener();
            S3TransferManager.getTransferUtility(context).cancel(observer.getId());
            //Cancel the transfer and also delete its record
            S3TransferManager.getTransferUtility(context).deleteTransferRecord(observer.getId());
        }
    }

    /**
     * Tells whether the thumbnail is the file being uploaded.
     * @return true when the thumbnail is used
     */
    public boolean isThumbUsed() {
        return useThumb;
    }

    /**
     * Sends the full resized image instead of the thumbnail, restarting with progress at zero.
     */
    public void resetAndStart() {
        useThumb = false;
        start();
    }

    public void start() {
        int transferId = item.getTransferId();
        // A transfer id other than -1 belongs to an earlier run for this message; that run is
        // cancelled and its record deleted, so only one transfer per message stays live.
        if(transferId != -1) {
            S3TransferManager.getTransferUtility(context).cancel(transferId);
            S3TransferManager.getTransferUtility(context).deleteTransferRecord(transferId);
        }
        // The previous observer's listener is removed so its late events no longer reach this
        // object.
        if(observer != null) {
            observer.cleanTransferListener();
            observer = null;
        }
        if(!item.isDownload()) {
            /**
             * Use thumbnail to upload image
             * folder name is image_uploads/uuid
             * file name is item remote url appended with thumb extension
             */
            if(useThumb) {
                observer = S3TransferManager.getTransferUtility(context).upload(
                        "example-image-bucket",
                        "image_uploads" + File.separator +
                                item.getUuid() + File.separator +
                                thumbFile.getName(),
                        thumbFile);
            } else {
                observer = S3TransferManager.getTransferUtility(context).upload(
                        "example-image-bucket",
                        "image_uploads" + File.separator +
                                item.getUuid() + File.separator +
                                file.getName(),
                        file);
            }
        } else {
            /**
             * Download from S3 into the local file
             */
            observer = S3TransferManager.getTransferUtility(context).download(
                    "example-image-bucket",
                    "image_uploads" + File.separator +
                            remoteFolder + File.separator +
                            file.getName(),
                    file);
        }
        // Progress and state are reset before the new id is stored, so events from this run start
        // from zero.
        progress = 0;
        state = TransferState.IN_PROGRESS;
        item.setTransferId(observer.getId());
        observer.setTransferListener(this);
        item.setTransferState(TransferState.IN_PROGRESS);
        item.logState("Transfer Started::");
    }


    @Override
    public void onStateChanged(int id, TransferState state) {
        switch (state) {
            case PENDING_NETWORK_DISCONNECT:
            case IN_PROGRESS:
                break;
            case COMPLETED:
            case CANCELED:
            case PAUSED:
            case FAILED:
                Logger.logError("Current transfer state = " + state +
                " retryCount = " + retryCount + " recoverableError = " + recoverableError);
                // Reassigning the parameter turns a non-recoverable failure into PAUSED, which
                // skips the retry test below and is reported as paused.
                if (state == TransferState.FAILED && !recoverableError) {
                    state = TransferState.PAUSED;
                }
                // retryCount is checked before it increments, so failures 1 to 5 call onRetry and
                // leave the stored state untouched, while the sixth failure is reported as FAILED.
                if(state == TransferState.FAILED && retryCount++ < 5) {
                    /**
                     * Fail but retry
                     * Notify for retry.
                     * keep state as is
                     */
                    callback.onRetry(this);
                } else {
                    /**
                     * completed, cancel, pause or failed without retry
                     */
                    this.state = state;
                    // COMPLETED always reports progress 1, whatever the last progress event said;
                    // the other end states report the last known fraction.
                    callback.onProgress(this, this.state,
                            (this.state == TransferState.COMPLETED) ? 1 : progress);
                }
                break;
            case UNKNOWN:
                Logger.assertTrue(false, "FIXME:: Unknown transfer state");
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(int id, long current, long total) {
        // Fraction of bytes transferred; for example, 512 of 2048 gives 0.25, which is reported
        // with the currently stored state.
        progress = (current > 0) ? (current / (double)total) : 0;
        callback.onProgress(this, state, progress);
    }

    @Override
    public void onError(int id, Exception ex) {
        Logger.logException(ex);
        // Only S3 service errors are inspected; any other exception leaves the error recoverable.
        if(ex instanceof AmazonS3Exception) {
            AmazonS3Exception serviceException = (AmazonS3Exception)ex;
            int errorCode = serviceException.getStatusCode();
            if(errorCode >= 400 && errorCode < 500) {
                //Client errors are not recoverable
                recoverableError = false;
            } else {
                //Other errors are retried; each failure counts in onStateChanged
            }
        }
    }
}
