/*
 * Wraps a batch of events for the events endpoint. It stores each event's payload map at
 * construction and adds the list as the events value when realtime parameters are added.
 */
package com.fenlania.internal.network.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fenlania.internal.events.Event;
import com.fenlania.internal.network.Callback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventsRequest extends Request {

	private static final long serialVersionUID = -6455860993361150575L;

	private final List<Map<String, Object>>	mEvents;

	public EventsRequest(@NonNull String requestName, List<Event> events, @Nullable Callback callback) {
		super(requestName, "events", callback);

		mEvents = new ArrayList<Map<String, Object>>();

		for (Event event : events) {
			mEvents.add(event.getPayload());
		}

		// Every events request has queueing disabled and post-response turned off.
		disableQueue();
		setPostResponse(false);
	}

	@Override
	public void addRealtimeParameters() {
		addPayloadValue("events", mEvents);
	}

}
