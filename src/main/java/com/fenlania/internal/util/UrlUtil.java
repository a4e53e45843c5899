/*
 * Turns a URL's query string into a name-to-value map using Android's Uri parsing.
 */
package com.fenlania.internal.util;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import java.util.Map;
import java.util.Set;

/**
 * Utility function for processing url's.
 */
public final class UrlUtil {

    private UrlUtil() {
    }

    public static Map<String, String> getQueryParams(@NonNull String url) {
        Uri parsedUri = Uri.parse(url);
        Set<String> paramNamesSet = parsedUri.getQueryParameterNames();
        Map<String, String> map = new ArrayMap<>();
        for (String paramsName : paramNamesSet) {
            // getQueryParameter returns only the first value, so for "?a=1&a=2" the map holds a=1
            // and later repeats are dropped.
            map.put(paramsName, parsedUri.getQueryParameter(paramsName));
        }
        return map;
    }

    public static String getDebugUrl(String url) {
        return url;
    }
}
