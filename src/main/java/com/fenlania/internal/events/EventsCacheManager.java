package com.fenlania.internal.events;

import com.fenlania.internal.SessionManager;
import com.fenlania.internal.util.Logger;
import com.fenlania.internal.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A class responsible for maintaining, caching and logging events
 */

public class EventsCacheManager {
  /**
   * Flush at 5 in-memory events. A stored cache of more than 20 is discarded. The third
   * consecutive failure stops retrying.
   */
  private static final int EVENT_FLUSH_COUNT = 5;
  private static final int MAX_CACHE_SIZE = 20;
  private static final int RETRY_COUNT = 3;
  /**
   * Callback interface to be notified when flush is needed
   */
  public interface OnRequireFlush {
    void onFlushEvents(List<Event> events);
  }

  private final ArrayList<Event> mEvents = new ArrayList<>();
  private OnRequireFlush mOnRequireFlush;
  private int mRetryCount = 0;

  public void setOnRequireFlush(OnRequireFlush onRequireFlush) {
    this.mOnRequireFlush = onRequireFlush;
  }

  public void sendEventsSuccess() {
    mEvents.clear();
    SharedPreferencesUtil.storeObject("events_cache_key", null);
    mRetryCount = 0;
  }

  /**
   * Each failure moves in-memory events into the stored cache. The first two failures retry at
   * once. After that, every further failure appends a fail_send_event instead, until a success
   * resets the count.
   */
  public void sendEventsFail() {
    cacheEvents();

    mRetryCount++;

    if (mRetryCount < RETRY_COUNT) {
      if (mOnRequireFlush != null) {
        mOnRequireFlush.onFlushEvents(getEvents());
      } else {
        Logger.e("No flush callback was attached to the event manager");
      }
    } else {
      Event failedToSendEvent = new EventBuilder(Event.SEND_FAIL_EVENT, SessionManager.getInstance(),
              SessionManager.getInstance().getMainApplication()).create();
      mEvents.add(failedToSendEvent);
      cacheEvents();
    }
  }

  public void addEvent(Event event) {
    mEvents.add(event);

    if (mEvents.size() >= EVENT_FLUSH_COUNT) {
      if (mOnRequireFlush != null) {
        mOnRequireFlush.onFlushEvents(getEvents());
      } else {
        Logger.e("No flush callback was attached to the event manager");
      }
    }
  }

  public void cacheEvents() {
    // get past events from cache
    List<Event> events = SharedPreferencesUtil.retrieveObjectForKey("events_cache_key", mEvents.getClass());
    // if exists and not crossed MAX_CACHE_SIZE then add to current events
    // else clear the cache and record a clean cache event
    if (events != null) {
      // An oversized stored list is thrown away and replaced by a clean_cache event plus the
      // current events.
      if (events.size() > MAX_CACHE_SIZE) {
        SharedPreferencesUtil.storeObject("events_cache_key", null);
        Event cleanCacheEvent = new EventBuilder(Event.CLEAN_CACHE_EVENT, SessionManager.getInstance(),
                SessionManager.getInstance().getMainApplication()).create();
        mEvents.add(cleanCacheEvent);
      } else {
        mEvents.addAll(events);
      }
    }

    // Memory is emptied after storing, so getEvents does not return the same event twice.
    if (mEvents.size() > 0) {
      SharedPreferencesUtil.storeObject("events_cache_key", mEvents);
      mEvents.clear();
    }
  }

  public List<Event> getEvents() {
    // Clears nothing; both lists are cleared only by sendEventsSuccess.
    List<Event> events = new ArrayList<>(mEvents);
    List<Event> objectsForKey = SharedPreferencesUtil.retrieveObjectForKey("events_cache_key", mEvents.getClass());

    if (objectsForKey != null) {
      events.addAll(objectsForKey);
    }

    return events;
  }

  /**
   * Caches the Crash Event in order to send it to backend next time the app start
   *
   * @param event Crash event to be cached
   */
  public void cacheCrashEvent(Event event) {
    // Null is accepted and overwrites the stored crash event.
    if (event == null || event.getEventType() == Event.EVENT_TYPE_CRASH) {
      SharedPreferencesUtil.storeObject(Event.CRASH_EVENT, event);
    } else {
      Logger.e("Trying to cache a non crash event");
    }
  }

  /**
   * Returns the cached crash event
   *
   * @return Cached crash event
   */
  public Event getCrashEventCache() {
    return SharedPreferencesUtil.retrieveObjectForKey(Event.CRASH_EVENT, Event.class);
  }
}
