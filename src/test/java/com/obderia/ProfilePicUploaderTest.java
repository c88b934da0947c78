package com.obderia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.model.StorageUtils;
import com.welvelix.client.model.TransferItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Profile pictures go to the S3 stand-in and are served at the app's picture URL. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePicUploaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TransferServicePump android = new TransferServicePump();
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final UploadCallback callback = new UploadCallback() {
        public void onFileUploaded(CachedProfile p, File output, boolean image, boolean thumb, int index, boolean success) {
            events.add("file " + index + " " + output.getName() + " " + success);
        }
        public void onUploadFinished(CachedProfile p, boolean failed, boolean image, boolean thumb) {
            events.add("finished failed=" + failed);
        }
    };

    @After
    public void stop() {
        android.stop();
    }

    @Test
    public void uploadsEachPictureAndOnlyTheFirstThumbnailOnAFreshLogin() throws Exception {
        String uid = "pp" + System.nanoTime();
        byte[] one = picture(context, "one.jpg", 1), two = picture(context, "two.jpg", 2);
        picture(context, "one.jpg_thumb", 3);
        picture(context, "two.jpg_thumb", 4);
        CachedProfile profile = new CachedProfile().update(uid, false, 0, false, 0);
        profile.getImItems().add(new TransferItem(null, new File(context.getFilesDir(), "one.jpg").getPath(), null, 0));
        profile.getImItems().add(new TransferItem(null, new File(context.getFilesDir(), "two.jpg").getPath(), null, 1));

        // flag 0x20: full pictures, all of them
        new ProfilePicUploader(context, true, 0x20, profile, callback).start();
        android.await(() -> events.contains("finished failed=false"));
        assertEquals(3, events.size());
        assertArrayEquals(one, TransferServicePump.get(StorageUtils.getProfilePicPath(uid, "one.jpg")));
        assertArrayEquals(two, TransferServicePump.get(StorageUtils.getProfilePicPath(uid, "two.jpg")));

        // thumbnails on a fresh login: only the first goes up, and the batch waits for the rest
        events.clear();
        new ProfilePicUploader(context, true, 0, profile, callback).start();
        android.await(() -> events.contains("file 0 one.jpg true"));
        assertEquals(3, TransferServicePump.get(StorageUtils.getProfilePicPath(uid, "one.jpg_thumb"))[0]);
        assertEquals(404, TransferServicePump.code(StorageUtils.getProfilePicPath(uid, "two.jpg_thumb")));
        assertFalse(events.toString(), events.contains("finished failed=false"));
    }

    static byte[] picture(Context context, String name, int seed) throws Exception {
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (seed + i * 7);
        }
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            out.write(data);
        }
        return data;
    }
}
