// Stand-in for the Baidu navigation SDK's statistics upload (not the real SDK): there is no
// Baidu statistics host, so each reported event is kept in memory, where a run can read it.
package com.baidu.navisdk.comapi.statistics;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class BNStatisticsManager {
	public static class Event {
		public final int id;
		public final List<NameValuePair> params;

		Event(int id, List<NameValuePair> params) {
			this.id = id;
			this.params = params;
		}
	}

	private static BNStatisticsManager instance;
	private final List<Event> events = new ArrayList<Event>();

	public static synchronized BNStatisticsManager getInstance() {
		if (instance == null) {
			instance = new BNStatisticsManager();
		}
		return instance;
	}

	public synchronized void onEventWithParam(int eventId, String label, List<NameValuePair> params) {
		// The label is not kept, only the event id and a copy of the params.
		events.add(new Event(eventId, new ArrayList<NameValuePair>(params)));
	}

	public synchronized List<Event> getEvents() {
		return new ArrayList<Event>(events);
	}
}
