package com.obderia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.obderia.queue.TransferQueue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Test side: plays Android for the AWS SDK's TransferService (starts it for each startService of TransferUtility). */
public final class TransferServicePump {
    private ServiceController<TransferService> service;
    private int startId;

    /** Drops the singletons an earlier test's Application left behind. */
    public TransferServicePump() {
        for (String field : new String[]{"credentialsProvider", "s3Client", "transferUtility"}) {
            ReflectionHelpers.setStaticField(S3TransferManager.class, field, null);
        }
        ReflectionHelpers.setStaticField(TransferQueue.class, "instance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "com.amazonaws.mobileconnectors.s3.transferutility.TransferDBUtil"), "transferDBBase", null);
    }

    /** Delivers the intents sent to TransferService and runs the main looper (where the SDK reports). */
    public void pump() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() == null
                    || !TransferService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(TransferService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Pumps until done, at most 20 s. */
    public void await(Callable<Boolean> done) throws Exception {
        await(done, true);
    }

    /** Runs the main looper, and if asked delivers the service's intents, until done, at most 20 s. */
    public void await(Callable<Boolean> done, boolean deliver) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            if (deliver) {
                pump();
            } else {
                ShadowLooper.idleMainLooper();
            }
            Thread.sleep(20);
        }
    }

    public void stop() {
        if (service != null) {
            service.destroy();
        }
    }

    public static int code(String url) throws Exception {
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    public static byte[] get(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        if (con.getResponseCode() != 200) {
            throw new AssertionError(url + " answered " + con.getResponseCode());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = con.getInputStream()) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }
}
