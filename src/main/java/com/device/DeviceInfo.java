package com.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Describes the device for the "device info" reply (ChatEngine): SDK level, app version, locale,
 * time zone and device id, one per line.
 */
public class DeviceInfo {

    public static String getDescription(Context context) {
        StringBuilder text = new StringBuilder();
        text.append("SDK Level: ").append(Build.VERSION.SDK_INT).append("\r\n");
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            text.append("App Version: ").append(info.versionName).append(" (").append(info.versionCode).append(")\r\n");
        } catch (PackageManager.NameNotFoundException e) {
            text.append("App Version: unknown\r\n");
        }
        text.append("Locale: ").append(Locale.getDefault().toString()).append("\r\n");
        text.append("Time Zone: ").append(TimeZone.getDefault().getID()).append("\r\n");
        text.append("Device ID: ").append(DeviceIdProvider.getDeviceId(context));
        return text.toString();
    }
}
