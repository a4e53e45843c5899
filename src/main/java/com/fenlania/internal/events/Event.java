/*
 * Captures one internal event with a snapshot of device and session data taken at construction: OS
 * level, orientation, density, connection type, device name, carrier and the session's API token.
 * The constructor is package-private, so instances come from EventBuilder, which may also attach
 * content. The type is derived from the name, and getPayload turns the fields into a string-keyed
 * map for sending. equals and hashCode compare every field, and Serializable lets events be stored
 * and read back.
 */
package com.fenlania.internal.events;

import android.content.Context;
import android.os.Build;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.StringDef;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.util.DeviceUtil;
import com.fenlania.internal.util.NetworkUtil;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

/**
 * A domain class responsible for holding information about an event.
 * Events are only used internally.
 * The Class will implement {@link java.io.Serializable}.
 */

public class Event implements Serializable {
  /**
   * Fixed so stored events still deserialize after compatible changes to the class; changing it
   * makes previously serialized events unreadable.
   */
  private static final long serialVersionUID = -8001318264389947645L;
  /**
   * Numeric values sent under event_type; initEventType gives 0 only to the crash name.
   */
  public static final int EVENT_TYPE_CRASH = 0;
  public static final int EVENT_TYPE_USER = 1;
  /**
   * Only crash gets the crash type; fail_send_event and clean_cache are typed as ordinary user
   * events.
   */
  public static final String CRASH_EVENT = "crash";
  public static final String SEND_FAIL_EVENT = "fail_send_event";
  public static final String CLEAN_CACHE_EVENT = "clean_cache";

  /**
   * Not final because it is assigned in initEventType rather than directly in the constructor.
   */
  private int mEventType;
  private final String mEventName;
  private final String mPlatform;
  private final String mSdkVersion;
  private final int mOsVersion;
  private final String mOrientation;
  private final String mDensity;
  private final String mConnectionType;
  private final String mDeviceName;
  private final String mCarrier;
  private final String mAppId;
  /**
   * Optional; the builder sets it after construction, and the payload leaves it out when it is
   * null or empty.
   */
  private String mContent;

  private static final String KEY_EVENT_TYPE = "event_type";
  private static final String KEY_EVENT_NAME = "event_name";
  private static final String KEY_PLATFORM = "platform";
  private static final String KEY_SDK_VERSION = "sdk_version";
  private static final String KEY_CONTENT = "content";
  private static final String KEY_OS_VERSION = "os_version";
  private static final String KEY_ORIENTATION = "orientation";
  private static final String KEY_DENSITY = "density";
  private static final String KEY_CONNECTION_TYPE = "connection_type";
  private static final String KEY_DEVICE_NAME = "device_name";
  private static final String KEY_CARRIER = "carrier";
  private static final String KEY_APP_ID = "app_id";

  private static final String PLATFORM = "android";

  /**
   * Source-retention annotations that let lint restrict int and String parameters to the listed
   * constants; they are dropped at compile time.
   */
  @Retention(RetentionPolicy.SOURCE)
  @IntDef({EVENT_TYPE_CRASH, EVENT_TYPE_USER})
  public @interface EventType {}

  @Retention(RetentionPolicy.SOURCE)
  @StringDef({ CRASH_EVENT, SEND_FAIL_EVENT, CLEAN_CACHE_EVENT })
  public @interface TapEvents {}

  /**
   * Everything is read from the context and session now, so the event describes the device state
   * when it was built, not when it is sent.
   */
  Event(String eventName, SessionManager sessionManager, @NonNull Context context) {
    mEventName = eventName;
    mPlatform = PLATFORM;
    mSdkVersion = "1.3.2";
    mOsVersion = Build.VERSION.SDK_INT;
    mOrientation = DeviceUtil.getScreenOrientation(context);
    mDensity = DeviceUtil.getDisplayDensity(context);
    mConnectionType = NetworkUtil.getConnectionType(context);
    mDeviceName = DeviceUtil.getDeviceName();
    mCarrier = NetworkUtil.getCarrier(context);
    mAppId = sessionManager.getApiToken();

    initEventType();
  }

  private void initEventType(){
    // mEventName must be non-null, because a switch on a null String throws NullPointerException;
    // every other name becomes a user event.
    switch (mEventName){
      case Event.CRASH_EVENT:
        mEventType = EVENT_TYPE_CRASH;
        break;
      default:
        mEventType = EVENT_TYPE_USER;
        break;
    }
  }

  void setContent(String content) {
    mContent = content;
  }

  public String getEventName() {
    return mEventName;
  }

  /**
   * Builds a new map on each call; the eleven fixed keys are always present, even when their
   * values are null.
   */
  public Map<String, Object> getPayload(){
    Map<String, Object> params = new HashMap<>();

    params.put(KEY_EVENT_TYPE, mEventType);
    params.put(KEY_EVENT_NAME, mEventName);
    params.put(KEY_PLATFORM, mPlatform);
    params.put(KEY_SDK_VERSION, mSdkVersion);
    params.put(KEY_OS_VERSION, mOsVersion);
    params.put(KEY_ORIENTATION, mOrientation);
    params.put(KEY_DENSITY, mDensity);
    params.put(KEY_CONNECTION_TYPE, mConnectionType);
    params.put(KEY_DEVICE_NAME, mDeviceName);
    params.put(KEY_CARRIER, mCarrier);
    params.put(KEY_APP_ID, mAppId);

    if (mContent != null && mContent.length() > 0){
      params.put(KEY_CONTENT, mContent);
    }

    return params;
  }

  public int getEventType() {
    return mEventType;
  }

  /**
   * Requires exactly the same class, then compares fields pairwise with null equal to null, so two
   * events with the same name and content built on the same device state are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Event event = (Event) o;

    if (mEventType != event.mEventType) return false;
    if (mOsVersion != event.mOsVersion) return false;
    if (mEventName != null ? !mEventName.equals(event.mEventName) : event.mEventName != null)
      return false;
    if (mPlatform != null ? !mPlatform.equals(event.mPlatform) : event.mPlatform != null)
      return false;
    if (mSdkVersion != null ? !mSdkVersion.equals(event.mSdkVersion) : event.mSdkVersion != null)
      return false;
    if (mOrientation != null ? !mOrientation.equals(event.mOrientation) : event.mOrientation != null)
      return false;
    if (mDensity != null ? !mDensity.equals(event.mDensity) : event.mDensity != null) return false;
    if (mConnectionType != null ? !mConnectionType.equals(event.mConnectionType) : event.mConnectionType != null)
      return false;
    if (mDeviceName != null ? !mDeviceName.equals(event.mDeviceName) : event.mDeviceName != null)
      return false;
    if (mCarrier != null ? !mCarrier.equals(event.mCarrier) : event.mCarrier != null) return false;
    if (mAppId != null ? !mAppId.equals(event.mAppId) : event.mAppId != null) return false;
    return mContent != null ? mContent.equals(event.mContent) : event.mContent == null;

  }

  @Override
  public int hashCode() {
    // Combines the same fields equals uses with the usual multiplier of 31 and 0 for null, which
    // keeps it consistent with equals; int overflow simply wraps.
    int result = mEventType;
    result = 31 * result + (mEventName != null ? mEventName.hashCode() : 0);
    result = 31 * result + (mPlatform != null ? mPlatform.hashCode() : 0);
    result = 31 * result + (mSdkVersion != null ? mSdkVersion.hashCode() : 0);
    result = 31 * result + mOsVersion;
    result = 31 * result + (mOrientation != null ? mOrientation.hashCode() : 0);
    result = 31 * result + (mDensity != null ? mDensity.hashCode() : 0);
    result = 31 * result + (mConnectionType != null ? mConnectionType.hashCode() : 0);
    result = 31 * result + (mDeviceName != null ? mDeviceName.hashCode() : 0);
    result = 31 * result + (mCarrier != null ? mCarrier.hashCode() : 0);
    result = 31 * result + (mAppId != null ? mAppId.hashCode() : 0);
    result = 31 * result + (mContent != null ? mContent.hashCode() : 0);
    return result;
  }

}
