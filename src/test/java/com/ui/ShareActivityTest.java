package com.ui;

import android.content.Intent;
import android.net.Uri;

import com.util.AesCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "join me" share. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS (Conscrypt's EC parameters break its set-up: 'unhandled field class ECFieldF2m')
public class ShareActivityTest {

    /** The link carries the AES-encrypted duration and user id and goes out through the chooser; an unreachable shortener leaves the long link. */
    @Test
    public void joinMeLinkIsSharedThroughTheChooser() {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("USER_ID", "1234567")
                .putExtra("USER_NAME", "Ann").putExtra("intent_data_user_gender", 2)).setup().get();
        String shortener = System.getProperty("shortlinks.url");
        System.setProperty("shortlinks.url", "https://127.0.0.1:1/shortLinks?key=");
        try {
            activity.findViewById(android.R.id.button2).performClick();
            ServiceEngine.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        } finally {
            if (shortener == null) {
                System.clearProperty("shortlinks.url");
            } else {
                System.setProperty("shortlinks.url", shortener);
            }
        }
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String[] lines = send.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        assertEquals("#JoinMeInShareHub", lines[3]);
        Uri link = Uri.parse(lines[2]);
        assertEquals("deeplinks.example", link.getHost());
        Uri target = Uri.parse(link.getQueryParameter("link"));
        assertEquals("joinME", target.getQueryParameter("type"));
        assertEquals("1234567", AesCrypto.decrypt(target.getQueryParameter("from")));
        assertTrue(Long.parseLong(AesCrypto.decrypt(target.getQueryParameter("till"))) > 0);
        assertTrue(activity.isFinishing());
    }
}
