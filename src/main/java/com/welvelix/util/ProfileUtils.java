/*
 * Static helpers for user profiles. They convert between user ids and chat addresses on a fixed
 * domain and encode gender and interest into bit flags that isInRangeWithFlag later tests. They
 * also handle URL encoding, age from a birth-date string, and report-reason codes.
 */
package com.welvelix.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ProfileUtils {

    public static String toJid(String userId) {
        return userId + "@my.domain.com/Smack";
    }

    public static String stripDomain(String toJid) {
        // Keeps the text before the first '@'; input without '@' makes indexOf return -1, and
        // substring then throws.
        return toJid.substring(0, toJid.indexOf("@"));
    }

    public static int genderFlags(String gender) {
        int mapping = 0;
        // A null gender throws here; values other than male or female, in any case, leave the low
        // bits at 0.
        if (gender.equalsIgnoreCase("male")) {
            mapping = 1;
        } else if (gender.equalsIgnoreCase("female")) {
            mapping = 2;
        }
        // Example: "Female" gives 2 | 0x30 = 0x32.
        mapping |= 0x10 | 0x20; // both interest bits
        return mapping;
    }

    public static String urlEncode(String s) {
        String encoded = s;
        if (encoded != null) {
            try {
                // On any exception the input is returned unchanged; null passes through without
                // encoding.
                encoded = URLEncoder.encode(encoded, "UTF-8");
            } catch (Exception ex) {
                // ignore
            }
        }

        return encoded;
    }

    public static String urlDecode(String encoded) {
        String s = encoded;
        if (encoded != null) {
            try {
                s = URLDecoder.decode(encoded, "UTF-8");
            } catch (Exception ex) {
                // ignore
            }
        }

        return s;
    }

    public static boolean isInRangeWithFlag(int age, int min, int max, int interestedIn, int toGender) {
        // Both bounds are inclusive. On the next line, >> binds tighter than &, so toGender is
        // shifted right 4 before the AND. Example: toGender 0x32 becomes 3, and interestedIn 2
        // gives 2 & 3 = 2, which is true.
        boolean b1 = age >= min && age <= max;
        // check prefs for target by source
        b1 = b1 && (interestedIn & toGender >> 4) != 0;
        return b1;
    }

    public static int ageFromBirthDate(String birthDate) {
        int age = 0;
        if (birthDate != null) {
            try {
                Calendar birthCal = Calendar.getInstance();
                // Expects month/day/year; null or unparsable input leaves the result 0.
                birthCal.setTime(new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()).parse(birthDate));
                Calendar nowCal = Calendar.getInstance();
                nowCal.setTimeInMillis(System.currentTimeMillis());

                int ageInt = nowCal.get(Calendar.YEAR) - birthCal.get(Calendar.YEAR);
                // Takes one year off when this year's birthday is still ahead, for example a later
                // birth month, or the same month with a later day.
                if (birthCal.get(Calendar.MONTH) > nowCal.get(Calendar.MONTH)
                        || birthCal.get(Calendar.MONTH) == nowCal.get(Calendar.MONTH) && birthCal.get(Calendar.DATE) > nowCal.get(Calendar.DATE)) {
                    ageInt--;
                }
                age = ageInt;
            } catch (ParseException ex) {
                // ignore
            }
        }
        return age;
    }

    public static String reportReason(int reason) {
        String reportReason;
        // Only the single-bit codes 1 to 64 are named; combined values such as 3 fall to
        // "UNDEFINED".
        switch (reason){
            case 1:
                reportReason = "FAKE_PROFILE";
                break;
            case 8:
                reportReason = "ABUSIVE";
                break;
            case 2:
                reportReason = "HATE_SPEECH";
                break;
            case 4:
                reportReason = "NUDE_PORN";
                break;
            case 64:
                reportReason = "SPAM_SCAM";
                break;
            case 32:
                reportReason = "WRONG_GENDER";
                break;
            case 16:
                reportReason = "ADVERTISER";
                break;
            default:
                reportReason = "UNDEFINED";
                break;
        }
        return reportReason;
    }
}
