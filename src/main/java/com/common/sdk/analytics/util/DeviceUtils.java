/*
 * Reads the running app's own package data through PackageManager, turning each failed lookup into
 * a fixed fallback instead of an exception.
 */
package com.common.sdk.analytics.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

public class DeviceUtils {
    // The app's versionCode, or 0 when the package can't be read
    public static int pkgVersion (Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    // The channel that the app declares in its manifest's "channel" meta-data, or "empty" without one
    public static String getChannel (Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // metaData is null when the manifest declares no meta-data at all, and getString gives
            // null for a missing key; TextUtils.isEmpty sends both, and an empty string, to the
            // fallback.
            String channel = metaData == null ? null : metaData.getString("channel");
            return TextUtils.isEmpty(channel) ? "empty" : channel;
        } catch (PackageManager.NameNotFoundException e) {
            return "empty";
        }
    }
}
