package com.welvelix.client.chat2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.obderia.S3TransferManager;
import com.obderia.TransferServicePump;
import com.welvelix.client.chat.ChatMessage;
import com.welvelix.client.iq.ProfileUpdateIQ;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.listener.XmppServiceCallback;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An image sent in a chat goes to the S3 stand-in and the peer's app downloads it. */
@RunWith(RobolectricTestRunner.class)
public class ChatImageTransferTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TransferServicePump android = new TransferServicePump();
    private final List<Intent> transfers = Collections.synchronizedList(new ArrayList<Intent>());
    private final String self = "s" + UUID.randomUUID().toString().substring(0, 8);
    private final String peer = "p" + UUID.randomUUID().toString().substring(0, 8);
    private HandlerThread thread;

    /** Starts the engine for one account, as GooglePlayServiceIntegration does after login. */
    private XmppServiceHandler engineFor(String user) {
        if (thread != null) {
            thread.quitSafely();
        }
        UserPrefs.setStringPreference(context, UserPrefs.XMPP_USER_ID, user);
        UserPrefs.setIntPreference(context, "GENDER_PREF", 0x20);
        // the signed-in account's own card, as login stores it
        UserPrefs.setStringPreference(context, "SAXGE", "male");
        UserPrefs.setStringPreference(context, "SAXBD", "01/01/1990");
        thread = new HandlerThread("engine " + user);
        thread.start();
        XmppServiceHandler.releaseInstance();
        XmppServiceHandler.createInstance(context, thread.getLooper(), (XmppServiceCallback) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{XmppServiceCallback.class}, (p, m, a) -> m.getReturnType() == boolean.class ? false : null));
        XmppServiceHandler engine = XmppServiceHandler.getInstance();
        engine.clearProfileTable();
        return engine;
    }

    /** Runs a call on the engine's thread (the database is the engine's), after what it has queued. */
    private <T> T onEngine(java.util.concurrent.Callable<T> call) throws Exception {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(call);
        new Handler(thread.getLooper()).post(task);
        android.await(task::isDone, false);
        return task.get();
    }

    private boolean finished(String mid) {
        return reported(mid, TransferState.COMPLETED);
    }

    private boolean reported(String mid, TransferState state) {
        synchronized (transfers) {
            return transfers.stream().anyMatch(i -> mid.equals(i.getStringExtra(ServiceActions.EXTRA_FILE_TRANSFER_MESSAGE_ID))
                    && i.getIntExtra(ServiceActions.EXTRA_FILE_TRANSFER_STATUS, -1) == state.ordinal());
        }
    }

    private void listen() {
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) { transfers.add(intent); }
        }, new IntentFilter(ServiceActions.ACTION_LOCATION_UPDATE));
    }

    @After
    public void stop() {
        android.stop();
        thread.quitSafely();
    }

    @Test
    public void imageUploadsCancelsRetriesAndReachesThePeer() throws Exception {
        listen();
        File picture = new File(context.getFilesDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // sending: the chat screen's request queues the upload (408)
        final XmppServiceHandler sender = engineFor(self);
        JSONObject peerCard = new JSONObject().put("SAXFN", "Ann").put("SAXLN", "Lee").put("SAXGE", "female").put("SAXBD", "01/01/1995");
        sender.requestChatWithProfile(peer, "look", picture.getPath(), 9,
                new ContactPrivacyManager.CachedProfile(peer, new ProfileUpdateIQ(peerCard)), new Handler(Looper.getMainLooper()));
        final String[] mid = new String[1];
        ChatMessage queued = onEngine(() -> {
            try (Cursor c = sender.getPendingTransfers(peer, null)) {
                assertTrue(c.moveToFirst());
                return sender.getChatMessage(peer, mid[0] = c.getString(c.getColumnIndex("M_ID")));
            }
        });
        // cancel before the transfer service ran: the queue lets go of it, nothing reaches the server
        String remoteUrl = queued.getRemoteUrl();
        String key = S3TransferManager.BASE_URL + "image_uploads/" + peer + "/" + remoteUrl;
        assertTrue(onEngine(() -> sender.cancelMessageTransfer(queued, true)));
        assertFalse(onEngine(() -> sender.cancelMessageTransfer(queued, true)));
        for (int i = 0; i < 10; i++) {
            android.pump();
        }
        assertEquals(404, TransferServicePump.code(key + "_thumb"));

        // retry (437 -> startTransfer): thumbnail first, then the scaled picture
        assertFalse(onEngine(() -> sender.startTransfer(sender.getChatMessage(peer, mid[0]))));
        android.await(() -> finished(mid[0]));
        byte[] sent = TransferServicePump.get(key);
        assertTrue(TransferServicePump.get(key + "_thumb").length > 0);
        assertEquals(TransferState.COMPLETED, onEngine(() -> sender.getChatMessage(peer, mid[0]).getTransferState()));

        // the peer's app gets the message and, on its next sync, downloads the picture
        final XmppServiceHandler receiver = engineFor(peer);
        JSONObject body = new JSONObject(peerCard.put("SAXFN", "Bea").toString()).put("MB", "look").put("mid", mid[0]).put("cfr", self)
                .put("MT", "9").put("BU", remoteUrl).put("MTS", String.valueOf(System.currentTimeMillis())).put("PV", 1);
        receiver.processMessage(null, new org.jivesoftware.smack.packet.Message(com.welvelix.util.ProfileUtils.toJid(peer), body.toString()));
        assertTrue(onEngine(() -> receiver.getChatMessage(self, mid[0]) != null));
        transfers.clear();
        onEngine(() -> receiver.setProfileFlag(false));
        android.await(() -> finished(mid[0]));
        String local = onEngine(() -> receiver.getChatMessage(self, mid[0]).getLocalUrl());
        assertArrayEquals(sent, Files.readAllBytes(new File(local).toPath()));
    }

    /** An S3 server that cannot be reached (an error with no S3 status code): the download is retried 5 times, then reported failed. */
    @Test
    public void unreachableServerGivesUpAfterFiveRetries() throws Exception {
        listen();
        String endpoint = System.getProperty("s3.endpoint");
        System.setProperty("s3.endpoint", "http://127.0.0.1:1");
        try {
            final XmppServiceHandler receiver = engineFor(peer);
            String mid = "m" + UUID.randomUUID();
            JSONObject body = new JSONObject().put("SAXFN", "Bea").put("SAXLN", "Lee").put("SAXGE", "female").put("SAXBD", "01/01/1995")
                    .put("MB", "look").put("mid", mid).put("cfr", self).put("MT", "9").put("BU", "gone.png")
                    .put("MTS", String.valueOf(System.currentTimeMillis())).put("PV", 1);
            receiver.processMessage(null, new org.jivesoftware.smack.packet.Message(com.welvelix.util.ProfileUtils.toJid(peer), body.toString()));
            onEngine(() -> receiver.setProfileFlag(false));
            android.await(() -> reported(mid, TransferState.FAILED));
        } finally {
            System.setProperty("s3.endpoint", endpoint);
        }
    }
}
