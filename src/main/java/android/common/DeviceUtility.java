/*
 * Reads device facts from the platform: the Android id, maker and model, OS release, the app's
 * version name, a channel id stored in a raw resource, and whether the active network is
 * connected.
 */
package android.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** What the app tells the server about the device, and whether a network is up. */
public class DeviceUtility {
    public static String getDeviceId(Context c) {
        return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceOsInfo() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getVersionName(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty version rather than an exception.
            return "";
        }
    }

    /** The id on the first line of a raw resource; Guid.empty when that line is blank. */
    public static Guid loadChannelId(Context c, int rawResId) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(c.getResources().openRawResource(rawResId), "UTF-8"))) {
            String line = reader.readLine();
            // An empty resource (readLine gives null) or a blank first line gives Guid.empty;
            // other text goes through Guid.parse, which throws ApplicationException if it is not a
            // valid id.
            return line == null || line.trim().isEmpty() ? Guid.empty : Guid.parse(line);
        }
    }

    public static boolean isNetWorkAvailable(Context c) {
        ConnectivityManager manager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
