package com.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.selralix.socialafire.R;
import com.util.CityListLoader;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.util.FirebaseConfigHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Early-bird cities, licences page and share link against the HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FileServerScreensTest {

    @Test
    public void earlyBirdListsTheCitiesOfTheRemoteConfigFile() throws Exception {
        final EarlyBirdActivity activity = Robolectric.buildActivity(EarlyBirdActivity.class).setup().get();
        final FirebaseConfigHelper state = activity.getState();
        // the remote-config key names the file under /files/early_bird/
        assertEquals("earlybird.xml", state.getEarlyBirdXmlName());
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return activity.adapter.getItemCount() > 0; }
        });
        List<String> names = new ArrayList<>();
        for (CityListLoader.City city : state.getRemoteItems()) {
            names.add(city.getName());
        }
        assertTrue(names.toString(), names.contains("Paris") && names.contains("S\u00e3o Paulo"));
        assertEquals(8, activity.adapter.getItemCount());
        CityListLoader.City paris = state.getRemoteItems().get(0);
        assertEquals(48.8566, paris.getLatitude(), 1e-6);
        assertEquals("http://127.0.0.1:8099/files/early_bird/paris.png", paris.getUrl());
    }

    /** A city the file gives no picture has no picture URL (was ".../early_bird/null"). */
    @Test
    public void cityWithoutPictureHasNoPictureUrl() throws Exception {
        CityListLoader.City city = firstCityOfFile("{\"node\":[{\"city\":\"Nowhere\",\"lat\":1.5,\"lng\":2.5}]}");
        assertEquals("Nowhere", city.getName());
        assertNull(city.getUrl());
    }

    /** A city entry with a key the app does not know is still listed. */
    @Test
    public void cityWithAnExtraKeyIsStillListed() throws Exception {
        CityListLoader.City city = firstCityOfFile("{\"node\":[{\"city\":\"Lyon\",\"country\":\"FR\",\"lat\":45.76,\"lng\":4.83,\"url\":\"lyon.png\"}]}");
        assertEquals("Lyon", city.getName());
        assertEquals(45.76, city.getLatitude(), 1e-6);
        assertEquals("http://127.0.0.1:8099/files/early_bird/lyon.png", city.getUrl());
    }

    /** Puts a city file with this JSON on the file host, names it in the remote config, and returns the first city the early-bird screen lists. */
    private static CityListLoader.City firstCityOfFile(String json) throws Exception {
        String name = "eb" + System.nanoTime() + ".xml";
        HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:8099/example-image-bucket/early_bird/" + name).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(json.getBytes("UTF-8"));
        assertEquals(200, put.getResponseCode());
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        config.setRemoteValues(Collections.singletonMap("sa_EarlyBirdXMLName", name));
        config.fetch(0);
        config.activateFetched();
        try {
            final EarlyBirdActivity activity = Robolectric.buildActivity(EarlyBirdActivity.class).setup().get();
            waitFor(new Callable<Boolean>() {
                public Boolean call() { return activity.adapter.getItemCount() > 0; }
            });
            return activity.getState().getRemoteItems().get(0);
        } finally {
            config.setRemoteValues(null);
            config.fetch(0);
            config.activateFetched();
        }
    }

    @Test
    public void licencesPageLoadsLicensesTxtFromTheImageServer() throws Exception {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        activity.findViewById(R.id.show_licenses).performClick();
        WebView web = (WebView) activity.findViewById(android.R.id.text1);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:8099/files/licenses.txt", url);
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, con.getResponseCode());
        String text = read(con.getInputStream());
        assertTrue(text, text.length() > 100 && text.toLowerCase().contains("license"));
    }

    @Test
    public void shareLinkIsShortenedToALinkThatLeadsBack() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra("USER_ID", "u" + System.nanoTime()).putExtra("USER_NAME", "Ann")
                .putExtra("intent_data_user_gender", 2);
        final ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, start).setup().get();
        activity.findViewById(android.R.id.button2).performClick();
        final Intent[] chooser = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null; }
        });
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        String[] lines = send.getStringExtra(Intent.EXTRA_TEXT).split("\n");
        String shortLink = lines[2];
        assertTrue(shortLink, shortLink.startsWith("https://127.0.0.1:8443/s/"));
        assertTrue(activity.isFinishing());

        HttpURLConnection con = (HttpURLConnection) new URL(shortLink).openConnection();
        con.setInstanceFollowRedirects(false);
        assertEquals(302, con.getResponseCode());
        String longLink = con.getHeaderField("Location");
        assertNotNull(longLink);
        assertTrue(longLink, longLink.startsWith("https://deeplinks.example")
                && longLink.contains("apn=com.selralix.socialafire") && longLink.contains("dlshare.html")
                && longLink.contains("utm_source=JoinMe_Other"));
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
