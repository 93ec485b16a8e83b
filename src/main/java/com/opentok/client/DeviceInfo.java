/*
 * Static accessors over one shared application Context. setApplicationContext must run before any
 * method that reads that context, since they all dereference it. The device identifier is cached
 * in a static field after its first lookup. Network status and carrier fall back to "unknown" or
 * an empty string when the system service or the active network is absent.
 */
package com.opentok.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * What the client events report about the device and the application, read from the
 * application context and android.os.Build.
 */
public abstract class DeviceInfo {

    /**
     * Set by setApplicationContext and read by every method that queries preferences, packages or
     * system services.
     */
    private static Context applicationContext;
    private static String deviceId;

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    /** A random identifier kept in the application's preferences, the same across sessions. */
    public static synchronized String getOpenTokDeviceIdentifier() {
        if (null == deviceId) {
            SharedPreferences preferences = applicationContext.getSharedPreferences("opentok", Context.MODE_PRIVATE);
            deviceId = preferences.getString("deviceId", null);
            if (null == deviceId) {
                deviceId = UUID.randomUUID().toString();
                preferences.edit().putString("deviceId", deviceId).apply();
            }
        }
        return deviceId;
    }

    public static String getApplicationIdentifier() {
        return applicationContext.getPackageName();
    }

    public static String getApplicationVersion() {
        try {
            // The version name comes from the package manager for this application's own package,
            // or is "unknown" if that package is not found.
            return applicationContext.getPackageManager().getPackageInfo(getApplicationIdentifier(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemName() {
        return "Android";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getSdkVersion() {
        return SDKVersion.BUILD_REVISION;
    }

    public static String getNetworkStatus() {
        ConnectivityManager connectivity = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network the result is "unknown"; otherwise it
        // is the network's type name.
        NetworkInfo network = null == connectivity ? null : connectivity.getActiveNetworkInfo();
        return null == network ? "unknown" : network.getTypeName();
    }

    public static String getCarrierName() {
        TelephonyManager telephony = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        return null == telephony ? "" : telephony.getNetworkOperatorName();
    }
}
