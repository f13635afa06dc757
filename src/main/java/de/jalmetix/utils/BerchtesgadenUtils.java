/*
 * Turns the engine's Berchtesgaden request results into plain Java values. getEvents copies each
 * event into a list and every date of it into a sorted multiset that points back by list index.
 * lastUpdate and lastUpdateString report the path conditions update time, with the epoch meaning
 * none. Each call goes through requests(), which expects the engine application to be present
 * already.
 */
package de.jalmetix.utils;

import com.google.common.collect.SortedMultiset;
import com.google.common.collect.TreeMultiset;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.jalmetix.scarpedAPI.BSREventArray;
import de.jalmetix.scarpedAPI.BSREventDateArray;
import de.jalmetix.scarpedAPI.BerchtesgadenServerRequests;

/**
 * Berchtesgaden content from the engine's Berchtesgaden requests: the event calendar and the time
 * of the last path conditions update.
 */
public final class BerchtesgadenUtils {

	private BerchtesgadenUtils() {
	}

	/**
	 * The events and all their dates, the dates sorted by start (then end, then event).
	 */
	public static class EventCalendar {

		public static class Event {
			public final String title;
			public final String description;

			public Event(String title, String description) {
				this.title = title;
				this.description = description;
			}
		}

		public static class EventDate implements Comparable<EventDate> {
			public final Date startDateTimeLocal;
			public final Date endDateTimeLocal;
			/** Index of the event in EventCalendar.events. */
			public final int eventIndex;

			public EventDate(Date startDateTimeLocal, Date endDateTimeLocal, int eventIndex) {
				this.startDateTimeLocal = startDateTimeLocal;
				this.endDateTimeLocal = endDateTimeLocal;
				this.eventIndex = eventIndex;
			}

			@Override
			public int compareTo(EventDate other) {
				// Ties on start fall back to end, then to event index; e.g. two dates starting at
				// 10:00, one without an end (stored as the epoch), sort that one first.
				int result = startDateTimeLocal.compareTo(other.startDateTimeLocal);
				if (result == 0) {
					result = endDateTimeLocal.compareTo(other.endDateTimeLocal);
				}
				if (result == 0) {
					result = Integer.compare(eventIndex, other.eventIndex);
				}
				return result;
			}
		}

		public final List<Event> events = new ArrayList<Event>();
		/**
		 * A TreeMultiset orders by compareTo; dates equal on all three keys are kept as one
		 * element with a count, and iteration still yields each occurrence.
		 */
		public final SortedMultiset<EventDate> dates = TreeMultiset.create();
	}

	private static BerchtesgadenServerRequests requests() {
		return ScarpedApp.getInstance().getScarpedApp().getServerCommunicationAPI().getBerchtesgadenServerRequests();
	}

	public static EventCalendar getEvents() {
		EventCalendar calendar = new EventCalendar();
		BSREventArray events = requests().getEvents();
		// i is also the position in calendar.events, because events are appended in the same
		// order; EventDate.eventIndex relies on that.
		for (int i = 0; i < events.size(); i++) {
			BerchtesgadenServerRequests.Event event = events.get(i);
			calendar.events.add(new EventCalendar.Event(event.getTitle(), event.getDescription()));
			BSREventDateArray dates = event.getDates();
			// An event whose date array is null gets no dates but keeps its list slot.
			for (int j = 0; dates != null && j < dates.size(); j++) {
				BerchtesgadenServerRequests.Event.Date date = dates.get(j);
				Date end = date.getEndDateTimeLocal();
				// A missing end becomes the epoch so compareTo never meets null.
				calendar.dates.add(new EventCalendar.EventDate(date.getStartDateTimeLocal(), end != null ? end : new Date(0), i));
			}
		}
		return calendar;
	}

	/** When the path conditions were last updated; the epoch when never. */
	public static Date lastUpdate() {
		Date date = requests().getPathConditionsLastUpdate();
		return date != null ? date : new Date(0);
	}

	public static String lastUpdateString() {
		Date date = lastUpdate();
		// The epoch, meaning never updated, shows as "-"; otherwise medium date with short time in
		// the default locale.
		return date.getTime() == 0 ? "-" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
	}
}
