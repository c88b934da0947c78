package com.selralix.socialafire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void startsDeclaredAndShowsItsToolbarAsTheActionBar() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestActivity.class);
        // Declared in the manifest, so Android can start it.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));

        TestActivity activity = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.main_toolbar);
        assertNotNull(toolbar);
        assertTrue(toolbar.isShown());
        assertNotNull(activity.getSupportActionBar());
        activity.getSupportActionBar().setTitle("debug");
        assertEquals("debug", toolbar.getTitle());
        assertSame(toolbar, activity.getWindow().getDecorView().findViewById(R.id.main_toolbar));
    }
}
