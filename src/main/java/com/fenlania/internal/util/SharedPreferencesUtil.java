/*
 * Persists any Serializable object in the default shared preferences by Java-serializing it and
 * storing the bytes as Base64 text, and reads it back by reversing those steps and casting to a
 * requested class. Both methods look up the main application through SessionManager and do nothing
 * but log an error when it is absent. A failed read overwrites the stored value by calling the
 * store method with null.
 */
package com.fenlania.internal.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.fenlania.internal.SessionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Stores a serializable object in shared preferences.
 */

public final class SharedPreferencesUtil {
    private SharedPreferencesUtil(){
    }

    /**
     * @param key  the key to save/fetch to/from shared prefs
     * @param data the data to saved in shared prefs
     */
    public static void storeObject(@NonNull String key, Serializable data) {
        // Without the application there is no context for preferences, so nothing is stored.
        final Application application = SessionManager.getInstance().getMainApplication();

        if (application == null) {
            Logger.e("main application is missing");
            return;
        }

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();

        // serialize the object using ObjectOutputStream
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            ObjectOutputStream so = new ObjectOutputStream(bo);
            so.writeObject(data);
            byte[] responseAsBytes = bo.toByteArray();
            so.close();
            bo.close();

            // Shared preferences hold strings but not raw bytes, so the serialized form is kept as
            // Base64 text.
            String byteDataAsBase64Str = Base64.encodeToString(responseAsBytes, Base64.DEFAULT);
            editor.putString(key, byteDataAsBase64Str);
            // apply commits to memory at once and writes to disk in the background, so a read
            // right after sees the new value.
            editor.apply();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return returns an object fetched from shared prefs
     */
    public static <T> T retrieveObjectForKey(@NonNull String key, Class<T> clazz) {
        T object = null;

        final Application application = SessionManager.getInstance().getMainApplication();

        if (application == null) {
            Logger.e("main application is missing");
            return null;
        }

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
        // A missing key reads as an empty string, which skips decoding and returns null.
        String storedContent = sp.getString(key, "");

        if (!(storedContent.equals(""))) {
            // Any decode, deserialization or cast failure, including a stored object of another
            // class, lands in the catch; the key then holds a serialized null, so later reads
            // return null without error.
            try {
                byte[] data = Base64.decode(storedContent, Base64.DEFAULT);
                ByteArrayInputStream bi = new ByteArrayInputStream(data);
                ObjectInputStream so = new ObjectInputStream(bi);
                Object theObject = so.readObject();
                bi.close();
                so.close();
                object = clazz.cast(theObject);
            } catch (Exception e) {
                // delete data to avoid exceptions
                storeObject(key, null);
                e.printStackTrace();
            }
        }

        return object;
    }
}
