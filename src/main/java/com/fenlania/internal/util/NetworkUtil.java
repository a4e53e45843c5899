package com.fenlania.internal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Basic network information utility
 */

public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * The active network's type, such as "wifi" or "mobile"; "none" when not connected and
     * "unknown" when the type has no name.
     */
    public static String getConnectionType(@NonNull Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        String type = info.getTypeName();
        return TextUtils.isEmpty(type) ? "unknown" : type.toLowerCase(Locale.US);
    }

    public static String getCarrier(@NonNull Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = manager == null ? null : manager.getNetworkOperatorName();
        return TextUtils.isEmpty(carrier) ? "unknown" : carrier;
    }
}
