/*
 * Collects a name, session and context, plus optional content given as text or as a throwable's
 * printed stack trace, and create builds an Event from them. Each create call makes a new Event,
 * so device details are sampled at that moment. Content is attached only when non-empty, and a
 * later setContent call replaces earlier content; both setters return the builder for chaining.
 */
package com.fenlania.internal.events;

import android.content.Context;
import android.support.annotation.NonNull;

import com.fenlania.internal.SessionManager;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The Class responsible for building events
 */

public class EventBuilder {
  private final String mEventName;
  private final SessionManager mSessionManager;
  private String mContent;
  private final Context mContext;

  public EventBuilder(String eventName, SessionManager sessionManager, @NonNull Context context) {
    mEventName = eventName;
    mSessionManager = sessionManager;
    mContext = context;
  }

  public EventBuilder setContent(String content){
    mContent = content;
    return this;
  }

  /**
   * Uses the exception's stack trace as the event content
   * @param ex
   * @return this builder
   */
  public EventBuilder setContent(Throwable ex){
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);

    ex.printStackTrace(pw);
    mContent = sw.toString();
    return this;
  }

  public Event create(){
    Event event = new Event(mEventName, mSessionManager, mContext);
    if (mContent != null && mContent.length() > 0){
      event.setContent(mContent);
    }
    return event;
  }
}
