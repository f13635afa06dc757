/*
 * Shows the events of a calendar, one month at a time, as a list, with buttons to go to the
 * previous or next month. The shown month is a half-open slice of the sorted multiset
 * `mEvents.dates`, bounded by probe `EventDate` values built from the first instant of that month
 * and of the next. `initialize` sets the shown month to the current month, registers for server
 * callbacks, loads the events and selects today's first event. `onEventsUpdated` swaps in a fresh
 * `EventCalendar` and rebuilds the list. Tapping a row wraps the event's title and description in
 * an HTML page and opens it through `QuickLinkFactory`.
 */
package de.jalmetix.main;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.BoundType;
import com.google.common.collect.SortedMultiset;

import de.jalmetix.interfaces.IBerchtesgadenServerRequestsCallback;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.utils.BerchtesgadenUtils;
import de.jalmetix.utils.BerchtesgadenUtils.EventCalendar;
import de.jalmetix.utils.BerchtesgadenUtils.EventCalendar.EventDate;
import de.jalmetix.utils.QuickLinkFactory;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class BerchtesgadenEvents extends RMActivity implements IBerchtesgadenServerRequestsCallback
{
	private final static String TAG = BerchtesgadenEvents.class.getName();

	/**
	 * After `initialize` this holds midnight on day one of the shown month. The navigation methods
	 * only add or subtract whole months, so that day and time are kept.
	 */
	private Calendar mCurrentMonth      = GregorianCalendar.getInstance();
	private ImageButton mIBMonthPrev, mIBMonthNext;
	private TextView mTVDate;
	private ListView mListView;
	private ListAdapter mListAdapter;
	/**
	 * Replaced as a whole in `onEventsUpdated`. `dates` holds one entry per occurrence, and each
	 * entry points into `events` through `eventIndex`.
	 */
	private EventCalendar mEvents;
	private Handler mHandler;


	/**
	 * Wraps the multiset view of one month. A new adapter is built for every month change or data
	 * update instead of changing this one.
	 */
	protected class ListAdapter extends BaseAdapter
	{
		/**
		 * Made once per adapter so that rows reuse them rather than allocating formatters on every
		 * bind.
		 */
		final SimpleDateFormat DateFormatter = new SimpleDateFormat("dd.MM.", Locale.getDefault());
		final SimpleDateFormat TimeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());

		final SortedMultiset<EventDate> events;

		public ListAdapter(SortedMultiset<EventDate> events)
		{
			this.events = events;
		}

		@Override
		public int getCount()
		{
			return events.size();
		}

		@Override
		public Object getItem(int i)
		{
			// Walks the multiset from the start, so a lookup costs time linear in `i`. Duplicate
			// entries are visited one by one, which keeps positions in line with `getCount`, and a
			// position past the end gives null.
			int idx = 0;
			for (EventDate eventDate : events)
			{
				if (idx == i)
					return eventDate;
				idx ++;
			}
			return null;
		}

		@Override
		public long getItemId(int i)
		{
			// The position doubles as the id, since entries carry no key of their own.
			return i;
		}


		protected class ViewHolder
		{
			public final TextView tvDate;
			public final TextView tvStartTime;
			public final TextView tvStartTimeUnit;
			public final TextView tvTimeDivider;
			public final TextView tvEndTime;
			public final TextView tvEndTimeUnit;
			public final TextView tvTitle;
			public final TextView tvDescription;


			ViewHolder(View view)
			{
					tvDate              = (TextView) view.findViewById(R.id.tvDate);
					tvStartTime         = (TextView) view.findViewById(R.id.tvTimeStart);
					tvStartTimeUnit     = (TextView) view.findViewById(R.id.tvTimeStartUnit);
					tvTimeDivider       = (TextView) view.findViewById(R.id.tvTimeDivider);
					tvEndTime           = (TextView) view.findViewById(R.id.tvTimeEnd);
					tvEndTimeUnit       = (TextView) view.findViewById(R.id.tvTimeEndUnit);
					tvTitle          	= (TextView) view.findViewById(R.id.tvTitle);
					tvDescription       = (TextView) view.findViewById(R.id.tvDescription);

					// The padding spaces are added only here, and a holder is only made for a
					// freshly inflated row. If this ran on each bind, recycled rows would gather
					// extra spaces.
					tvStartTimeUnit.setText(tvStartTimeUnit.getText() + " ");
					tvEndTimeUnit.setText(" " + tvEndTimeUnit.getText());
			}

			public void setEvent(EventDate eventDate)
			{
					// Several dates can share one event, so the title and description come from
					// the shared event list and not from the date entry.
					EventCalendar.Event event = mEvents.events.get(eventDate.eventIndex);
					tvTitle.setText(event.title);
					tvDescription.setText(Html.fromHtml(event.description));
					tvDate.setText(DateFormatter.format(eventDate.startDateTimeLocal));
					tvStartTime.setText(TimeFormatter.format(eventDate.startDateTimeLocal));
					// An end time at epoch zero means the event has no end. Each branch sets all
					// four visibilities because a recycled row may still carry the state of the
					// other branch. `INVISIBLE` keeps the width of the divider and end time, while
					// the unit labels switch between `GONE` and `VISIBLE`.
					if (eventDate.endDateTimeLocal.getTime() != 0)
					{
						tvEndTime.setText(TimeFormatter.format(eventDate.endDateTimeLocal));
						tvTimeDivider.setVisibility(View.VISIBLE);
						tvEndTime.setVisibility(View.VISIBLE);
						tvEndTimeUnit.setVisibility(View.VISIBLE);
						tvStartTimeUnit.setVisibility(View.GONE);
					}
				else
					{
						tvTimeDivider.setVisibility(View.INVISIBLE);
						tvEndTime.setVisibility(View.INVISIBLE);
						tvEndTimeUnit.setVisibility(View.GONE);
						tvStartTimeUnit.setVisibility(View.VISIBLE);
					}
			}
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup)
		{
			final EventDate eventDate = (EventDate) getItem(i);

			final ViewHolder viewHolder;
			if (view == null)
			{
				view = RMLayoutInflater.from(BerchtesgadenEvents.this).inflate(R.layout.rm_berchtesgaden_event_row, null);
				viewHolder = new ViewHolder(view);
				view.setTag(viewHolder);
			}
			else
				viewHolder = (ViewHolder) view.getTag();

			viewHolder.setEvent(eventDate);

			return view;
		}
	}


	@Override
	public void initialize (Bundle savedState)
	{
		super.initialize (savedState);

		setContentView(R.layout.rm_berchtesgaden_events);

		mIBMonthPrev = (ImageButton) findViewById(R.id.ibMonthPrev);
		mIBMonthNext = (ImageButton) findViewById(R.id.ibMonthNext);
		mTVDate = (TextView) findViewById(R.id.tvDate);
		mListView = (ListView)findViewById(R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
			{
				// The title is HTML-escaped before it goes into both the title tag and the
				// heading. The description is inserted unchanged because it is HTML already, as
				// the `Html.fromHtml` call in the rows also assumes.
				EventDate eventDate = (EventDate) mListAdapter.getItem(i);
				Bundle args = new Bundle();
				EventCalendar.Event event = mEvents.events.get(eventDate.eventIndex);
				String title = event.title != null ? TextUtils.htmlEncode(event.title) : null;

				args.putString("CONTENT", "<html><head><style>a:link {color: #8bb919} body {background-color: #00ffffff; color: #ffffff}</style><title>" + title + "</title><meta name=viewport content=\"width=device-width,user-scalable=no, initial-scale=1, maximum-scale=1\"></head><body><div style=\"color: #ffffff; background-color: #76b838; width: 100%; margin: 0 auto; padding: 0;\" class=\"info-title\"><h3 id=\"name\" align=\"center\">" + title +"</h3></div>" + event.description + "</body></html>");
				args.putBoolean("LOAD_HTTP_INTERNALLY", false);
				QuickLinkFactory.startActivity(BerchtesgadenEvents.this, QuickLinkFactory.IntentActionHTMLView, subtitle, args);
			}
		});

		// Sets the month to day one at midnight: the fields are cleared first so that only year,
		// month and day stay set. For example, 17 March at 14:05 becomes 1 March at 00:00.
		mCurrentMonth.setTime(new Date());
		Calendar tmp = (Calendar)mCurrentMonth.clone();
		mCurrentMonth.clear();
		mCurrentMonth.set(tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH), tmp.getActualMinimum(Calendar.DAY_OF_MONTH));

		// Registers for `onEventsUpdated` callbacks when new event data arrives.
		ScarpedApp.getInstance().registerBerchtesgadenServerRequestsListener(this);

		onEventsUpdated();
		updateEventsList();
		scrollToCurrentDate();
	}

	/**
	 * Selects the first event that starts at or after midnight today. For example, with events on
	 * the 3rd, 10th and 20th and today being the 12th, index 2 is selected. If no event qualifies,
	 * `i` stays 0 and the first row is selected; only an empty list skips selection.
	 */
	private void scrollToCurrentDate()
	{
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTime(new Date());
		Calendar currentCal = GregorianCalendar.getInstance();
		currentCal.clear();
		currentCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
		int nItems = mListAdapter.getCount();
		int i = 0;
		for (int idx=0; idx<nItems; idx++)
			if (((EventDate)mListAdapter.getItem(idx)).startDateTimeLocal.compareTo(currentCal.getTime()) >= 0)
			{
				i = idx;
				break;
			}

		if (i<nItems)
			mListView.setSelection(i);
	}

	@Override
	public void onEventsUpdated()
	{
		mEvents = BerchtesgadenUtils.getEvents();

		updateEventsList();
	}

	@Override
	public void onPathConditionsUpdated()
	{

	}

	/**
	 * True when any date lies strictly before the probe for the start of the shown month.
	 */
	private boolean hasEarlierData()
	{
		return !mEvents.dates.headMultiset(new EventDate(mCurrentMonth.getTime(), new Date(0), 0), BoundType.OPEN).isEmpty();
	}

	private boolean hasLaterData()
	{
		Calendar nextMonth = (Calendar)mCurrentMonth.clone();
		nextMonth.add(Calendar.MONTH, 1);

		// `CLOSED` counts dates that start exactly at the first instant of next month as later
		// data.
		return !mEvents.dates.tailMultiset(new EventDate(nextMonth.getTime(), new Date(0), 0), BoundType.CLOSED).isEmpty();
	}

	public void actionPrevMonth(View button)
	{
		// Does nothing when no data lies before this month, matching the hidden button state set
		// in `updateEventsList`.
		if (hasEarlierData())
		{
			mCurrentMonth.add(Calendar.MONTH, -1);
			updateEventsList();
		}
	}

	public void actionNextMonth(View button)
	{
		if (hasLaterData())
		{
			mCurrentMonth.add(Calendar.MONTH, 1);
			updateEventsList();
		}
	}

	protected SortedMultiset<EventDate> getEventDatesForCurrentMonth()
	{
		Calendar nextMonth = (Calendar) mCurrentMonth.clone();
		nextMonth.add(Calendar.MONTH, 1);

		// Gives the half-open range from the month start (inclusive) to the next month start
		// (exclusive). For March, that is 1 March 00:00 up to but not including 1 April 00:00.
		return mEvents.dates.tailMultiset(new EventDate(mCurrentMonth.getTime(), new Date(0), 0), BoundType.CLOSED).headMultiset(new EventDate(nextMonth.getTime(), new Date(0), 0), BoundType.OPEN);
	}

	private void updateEventsList()
	{
		SimpleDateFormat sdf = new SimpleDateFormat ("MMMM", Locale.getDefault());
		// The localized month name is followed by the four-field year number.
		mTVDate.setText(sdf.format(mCurrentMonth.getTime()) + " " + Integer.toString(mCurrentMonth.get(Calendar.YEAR)));

		// The buttons turn invisible rather than disabled, which keeps the header layout stable
		// when the data ends.
		mIBMonthPrev.setVisibility(hasEarlierData() ? View.VISIBLE : View.INVISIBLE);
		mIBMonthNext.setVisibility(hasLaterData() ? View.VISIBLE : View.INVISIBLE);

		mListAdapter = new ListAdapter(getEventDatesForCurrentMonth());
		mListView.setAdapter(mListAdapter);
	}
}
