package com.welvelix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProfileUtilsTest {

    @Test
    public void nearbyFilterMatchesAgeRangeAndInterest() {
        int woman = ProfileUtils.genderFlags("female");
        assertEquals(2 | 0x30, woman);
        // a man interested in women (interest bit 2) sees a 25-year-old woman in range 18..30
        assertTrue(ProfileUtils.isInRangeWithFlag(25, 18, 30, 2, 0x20));
        assertFalse(ProfileUtils.isInRangeWithFlag(31, 18, 30, 2, 0x20));
        assertFalse(ProfileUtils.isInRangeWithFlag(25, 18, 30, 1, 0x20));
    }

    @Test
    public void ageCountsOnlyBirthdaysAlreadyPassed() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, -20);
        cal.add(Calendar.DATE, 1);
        String tomorrowTwentyYearsAgo = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).format(cal.getTime());
        assertEquals(19, ProfileUtils.ageFromBirthDate(tomorrowTwentyYearsAgo));
        assertEquals(0, ProfileUtils.ageFromBirthDate("not a date"));
        assertEquals("a1@my.domain.com/Smack", ProfileUtils.toJid("a1"));
        assertEquals("a1", ProfileUtils.stripDomain(ProfileUtils.toJid("a1")));
    }
}
