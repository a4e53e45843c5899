/*
 * Reads host and protocol settings from a "development.conf" properties asset, using built-in
 * defaults when the asset or a key is missing. A single shared instance loads the file once, and
 * both getters read from that one loaded result.
 */
package com.fenlania.internal.util;

import android.text.TextUtils;

import com.fenlania.internal.SessionManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This util reads a development configuration from the assets,
 * falling back to default host and protocol values.
 */

public final class DevelopmentConfigUtil {
    /**
     * Created eagerly when the class is first initialized, so the main application must already be
     * set in SessionManager before any code touches this class.
     */
    private static final DevelopmentConfigUtil INSTANCE= new DevelopmentConfigUtil();
    private Properties mProperties;


    public static DevelopmentConfigUtil getInstance() {
        return INSTANCE;
    }

    private DevelopmentConfigUtil() {
        // If opening the asset fails, mProperties stays null; if loading fails part way, it may be
        // non-null but lack keys, so the getters check both cases.
        try (InputStream inputStream = SessionManager.getInstance().getMainApplication().getAssets().open("development.conf")) {
            mProperties = new Properties();
            mProperties.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public String getHost() {
        String host;
        if (mProperties != null) {
            host = mProperties.getProperty("host");

            // A key that is absent or present with an empty value both fall back to the default
            // host.
            if(TextUtils.isEmpty(host)){
                host =  "www.survey-service.example";
            }

        } else {
           host =   "www.survey-service.example";
        }

        return  host;
    }


    public String getProtocol() {
        String protocol;
        if (mProperties != null) {
            protocol = mProperties.getProperty("protocol");

            if(TextUtils.isEmpty(protocol)){
                protocol =   "https";
            }

        } else {
            protocol =  "https";
        }

        return 	protocol;
    }


}
