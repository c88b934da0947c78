package com.device;

import android.content.Context;
import android.provider.Settings;

/**
 * Identifies this device: the platform's Android id for the app's user.
 */
public class DeviceIdProvider {

    /**
     * Returns the Settings.Secure ANDROID_ID, or "unknown" when the platform has none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "unknown";
    }
}
