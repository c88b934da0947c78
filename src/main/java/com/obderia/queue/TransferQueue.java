/*
 * Keeps the app's single pair of transfer queues, with downloads in priorityQueue and uploads in
 * queue; the head of each queue is the transfer that gets started. enqueue adds a transfer and
 * starts it only if its queue was empty. cancelTransfer and restorePending remove matching
 * transfers and start the new head when the old head has left. Transfers are matched by the
 * message's uuid and stanza id, ignoring case.
 */
package com.obderia.queue;

import android.content.Context;
import android.database.Cursor;

import com.welvelix.client.chat.ChatMessage;
import com.welvelix.client.chat2.AccountSessionBase;
import com.welvelix.client.log.Logger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Vector;

public class TransferQueue {
    private Context context = null;
    private Vector<ImageTransfer> queue = null;
    private Vector<ImageTransfer> priorityQueue = null;
    /**
     * Created on the first getInstance call with that call's context, and kept for the life of the
     * process.
     */
    private static TransferQueue instance = null;

    /**
     * Only one instance for entire app session
     */
    public static TransferQueue getInstance(Context context) {
        if (instance == null) {
            instance = new TransferQueue(context);
        }
        return instance;
    }

    private TransferQueue(Context context) {
        this.context = context;
        queue = new Vector<ImageTransfer>();
        priorityQueue = new Vector<ImageTransfer>();
    }

    /**
     * app can enqueue an upload or download item
     * NOTE:
     * downloads go to the priority queue, uploads to the other one
     */
    public boolean enqueue(String remoteFolder, ChatMessage item, TransferCallback callback) {
        // Returns true when a matching transfer is already queued, in which case the new one is
        // not added.
        boolean duplicate = false;
        Vector<ImageTransfer> currentQueue = item.isDownload() ? priorityQueue : queue;
        // The transfer is built before the duplicate check, so its constructor's effects on the
        // message, such as setting the remote and local URLs and writing files for uploads, happen
        // even for a duplicate.
        ImageTransfer transfer = new ImageTransfer(context, remoteFolder, item, callback);
        /**
         * Check for the duplicate and ignore
         */
        if (!currentQueue.isEmpty()) {
            for (ImageTransfer transfer1 : currentQueue) {
                ChatMessage item1 = transfer1.getItem();
                if (item1.getStanzaId().equalsIgnoreCase(item.getStanzaId()) &&
                        item1.getUuid().equalsIgnoreCase(item.getUuid())) {
                    duplicate = true;
                    Logger.logError("Transfer Duplicate:: multiple request found ignoring this one");
                    break;
                }
            }
        } else {
            //Start the transfer
            transfer.start();
        }

        /**
         * put accepted transfer in a vector queue list (depending on download or upload)
         */
        if (!duplicate) {
            // The transfer is added whether or not it was started; only a previously empty queue
            // starts the new one at once.
            currentQueue.add(transfer);
        } else {
            transfer.cancel();
        }

        return duplicate;
    }

    /**
     * Cancel any in-progressing transfers
     */
    public boolean cancelTransfer(ChatMessage item, boolean remove) {
        // Returns true when a matching transfer was found; remove decides whether its remote
        // objects are deleted.
        boolean cancelled = false;
        if (item != null) {
            Vector<ImageTransfer> currentQueue = item.isDownload() ?
                    priorityQueue : queue;
            ImageTransfer transfer = null;
            boolean removedFirstItem = false;
            if (!currentQueue.isEmpty()) {
                for (int i = 0; i < currentQueue.size(); i++) {
                    transfer = currentQueue.elementAt(i);
                    ChatMessage readItem = transfer.getItem();
                    if (readItem.getUuid().equalsIgnoreCase(item.getUuid()) &&
                            readItem.getStanzaId().equalsIgnoreCase(item.getStanzaId())) {
                        // Only the first match is handled: it is cancelled, released and removed,
                        // and then the loop ends.
                        transfer.cancel();
                        transfer.release(remove);
                        currentQueue.remove(i);
                        removedFirstItem = (i == 0);
                        --i;
                        cancelled = true;
                        break;
                    }
                }
                // Removing a transfer other than the head leaves the running head alone.
                if (removedFirstItem && !currentQueue.isEmpty()) {
                    /**
                     * We have removed first element. Now good for us to fetch the 2nd element and start
                     */
                    transfer = currentQueue.elementAt(0);
                    transfer.start();
                }
            }
        }
        return cancelled;
    }

    /**
     * Cancels the queued transfers listed by the cursor and deletes the remote files
     * of those that are not queued.
     */
    public void restorePending(String remoteFolder, String currentOwnerId, Cursor cursor, AccountSessionBase accountSession) {
        // Each cursor row names a message through M_ID, M_STATUS and M_BURL. A row matching a
        // queued transfer of currentOwnerId cancels that transfer, and other rows with a base URL
        // have their remote objects deleted directly.
        int totalPending = (cursor != null) ? cursor.getCount() : 0;
        boolean startUpload = false, startDownload = false;
        if (cursor != null) {
            Logger.logError("Total pending transfers = " + totalPending +
                    " UQ = " + queue.size() + " DQ = " + priorityQueue.size());
            boolean mdata;
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String mid = cursor.getString(cursor.getColumnIndex("M_ID"));
                int mStatus = cursor.getInt(cursor.getColumnIndex("M_STATUS"));
                // Bit 0 of M_STATUS clear means a download, so status 4 searches priorityQueue and
                // status 5 searches queue.
                mdata = ((mStatus & 1) == 0);
                /**
                 * we need to seek this transfer in either Upload or Download Queue
                 */
                Vector<ImageTransfer> currentQueue = mdata ?
                        priorityQueue : queue;
                String remoteBaseUrl = null;
                try {
                    remoteBaseUrl = cursor.getString(cursor.getColumnIndex("M_BURL"));
                    if (remoteBaseUrl != null) {
                        // The stored base URL is percent-decoded as UTF-8 before it becomes part
                        // of an object key.
                        remoteBaseUrl = URLDecoder.decode(remoteBaseUrl, "UTF-8");
                    } else {
                        Logger.logError("FIXME:: No base url found. check it");
                    }
                } catch (UnsupportedEncodingException ex) {
                    Logger.logException(ex);
                }
                ImageTransfer transfer = null;
                boolean found = false;
                for (int i = 0; i < currentQueue.size(); i++) {
                    transfer = currentQueue.elementAt(i);
                    ChatMessage readItem = transfer.getItem();
                    // Only transfers owned by currentOwnerId match, and release(true) deletes
                    // their remote thumbnail and image.
                    if (readItem.getUuid().equalsIgnoreCase(currentOwnerId) &&
                            readItem.getStanzaId().equalsIgnoreCase(mid)) {
                        transfer.cancel();
                        transfer.release(true);
                        currentQueue.remove(i);
                        // Removing a head only sets a flag, and the restart waits until every row
                        // is handled, so when several heads are removed in turn only the final
                        // head is started.
                        if (i == 0) {
                            if (mdata) {
                                startDownload = true;
                            } else {
                                startUpload = true;
                            }
                        }
                        --i;
                        found = true;
                        break;
                    }
                }
                if (!found && remoteBaseUrl != null) {
                    /**
                     * No queued transfer for this item,
                     * so delete the thumbnail and the image file from server.
                     */
                    String requestName = "image_uploads" + File.separator +
                            (mdata ?
                                    remoteFolder
                                    : currentOwnerId) + File.separator + remoteBaseUrl;
                    // The key matches ImageTransfer.release: remoteFolder for downloads or the
                    // owner id for uploads, then the base URL, with the "_thumb" object deleted
                    // first.
                    accountSession.deleteRemote(requestName + "_thumb");
                    accountSession.deleteRemote(requestName);
                }
            }
            // The cursor is closed here, so callers must not reuse it.
            cursor.close();
        }
        //Start Upload, if elements are left in queue
        //Start Download, if elements are left in priorityQueue
        if (startUpload && !queue.isEmpty()) {
            ImageTransfer transfer = queue.elementAt(0);
            transfer.start();
        }
        if (startDownload && !priorityQueue.isEmpty()) {
            ImageTransfer transfer = priorityQueue.elementAt(0);
            transfer.start();
        }
    }

}
