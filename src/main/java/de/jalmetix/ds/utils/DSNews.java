/*
 * Builds a news carousel: a ViewPager with a circle page indicator, whose inner adapter reads
 * items by index from DSUtils.getNews and DSUtils.getNewsCount. Each page selection schedules a
 * timer task that, after 10 seconds, posts to the handler to move to the next page, wrapping to
 * the first. On an ordinary host, tapping a page opens the news details at the current index. When
 * the host is DSNewsDetails itself, pages show the full HTML detail text instead. Calling clear
 * stops the timer, and after that no further advances are scheduled.
 */
package de.jalmetix.ds.utils;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import de.jalmetix.ds.main.DSNewsDetails;
import de.jalmetix.dssbase.R;
import de.jalmetix.external.QuickLinkFactory;
import de.jalmetix.scarpedAPI.DSNewsItem;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;

import java.util.Timer;
import java.util.TimerTask;

public class DSNews
{
	private View view;
	private ViewPager pager;
	private CirclePageIndicator mIndicator;
	private HintsAdapter adapter;

	public DSNews(Activity activity)
	{
		RMLayoutInflater inflater = RMLayoutInflater.from(activity);
		
		view = inflater.inflate(R.layout.ds_news, null);

		pager = (ViewPager) view.findViewById(R.id.newsPager);
		mIndicator = (CirclePageIndicator) view.findViewById(R.id.pageIndicator);
		// The indicator is hidden only when ScarpedApp reports exactly one "tips" page; any other
		// count keeps it visible.
		mIndicator.setVisibility(ScarpedApp.getNumberOfPages("tips") == 1 ? View.GONE : View.VISIBLE);
		// The adapter constructor attaches itself to the pager. CirclePageIndicator.setViewPager
		// requires the pager to already have an adapter.
		adapter = new HintsAdapter(activity, pager);
		mIndicator.setViewPager(pager);

		// The pager does not report its first page as a selection, so the auto-advance timer is
		// started here by hand.
		if (adapter.getCount()>0)
            adapter.onPageSelected(0);
	}

	public View getView()
	{
		return view;
	}
	
	public int getCurrentNewsPosition()
	{
		return pager.getCurrentItem();
	}
	
	public void setCurrentNewsPosition(int position)
	{
		// Out-of-range positions are ignored; for example, with 3 items, position 3 does nothing.
		// Negative values are not checked.
		if (adapter.getCount()>position)
			pager.setCurrentItem(position);
	}
	
	public void update()
	{
		adapter.notifyDataSetChanged();
	}
	
	public void clear()
	{
		if (adapter != null)
			adapter.clear();
	}

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

	protected class HintsAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, View.OnClickListener
	{
		private Activity mContext;
		private Handler mHandler;
		private ViewPager mViewPager;
		/**
		 * News count seen at the last notifyDataSetChanged, used to detect when the number of
		 * items changes.
		 */
		private int mLastCount;
		private Timer mTimer;
		private TimerTask mTimerTask;
		private boolean mShowDetails;
		
		public HintsAdapter(Activity context, ViewPager viewPager)
		{
			mTimer = new Timer();
			mTimerTask = null;
			mContext = context;
			mHandler = new Handler();
			mViewPager = viewPager;
			mViewPager.setAdapter(this);
			mLastCount = getCount();
			// The listener goes on the indicator rather than the pager, because the indicator
			// takes the pager's page listener and forwards events to this one.
			mIndicator.setOnPageChangeListener(this);
			mShowDetails = mContext instanceof DSNewsDetails;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);			
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) 
		{
			return view == ((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			int layout = R.layout.ds_menu_entry_news_item;

			if (mShowDetails)
				layout = R.layout.ds_news_details;
			
			View view = RMLayoutInflater.from(container.getContext()).inflate(layout, container, false);
			
			DSNewsItem item = DSUtils.getNews(position);
			
			// The view is added to the container only when an item exists at that position.
			if (item != null)
			{
				ImageView imageView = (ImageView)view.findViewById(R.id.ImageNews);
				TextView textViewTitle = (TextView)view.findViewById(R.id.TextNewsTitle);
				TextView textViewDetail = (TextView)view.findViewById(R.id.TextNewsDetail);
				
				textViewTitle.setText(item.getTitle());

				if (mShowDetails)
					textViewDetail.setText(Html.fromHtml(item.getDetail_text()));

				DSUtils.setNewsImage(item, imageView);

				container.addView(view);
			}
			
			if (!mShowDetails)
				view.setOnClickListener(this);

			return view;
		}

		@Override
		public int getCount()
		{
			return (int)DSUtils.getNewsCount();
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageSelected(final int position)
		{
			// Cancelling the earlier task keeps at most one pending advance, so each swipe
			// restarts the 10-second countdown.
			if (mTimerTask != null)
			{
				mTimerTask.cancel();
				mTimerTask = null;
			}

			// Advance to the next news page after 10 seconds
			mTimerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					if (HintsAdapter.this.getCount() > 0)
					{
						// The TimerTask runs on the Timer's background thread. The page change is
						// posted to the handler, which is created on the thread that built the
						// adapter.
						mHandler.post(new Runnable()
						{
							public void run()
							{
								int count = getCount();

								if (count <= 0)
									return;

								// The count is read again because news may have changed during the
								// delay. For example, position 2 with 3 items gives (2+1)%3 = 0,
								// wrapping to the first page.
								int nextPosition = (position + 1) % count;
								
								if (nextPosition < getCount())
									mViewPager.setCurrentItem(nextPosition, true);
								else if (getCount() > 0)
									mViewPager.setCurrentItem(0);
							}
						});
					}
				}
			};
			
			// After clear, mTimer is null, so selections no longer schedule advances.
			if (mTimer != null)
				mTimer.schedule(mTimerTask, 10000);
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}
		
		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();
			
			// Only a change in item count restarts the carousel at page 0; refreshes with the same
			// count leave the running timer alone.
			if (mLastCount != getCount())
			{
				mLastCount = getCount();
				
				if (mLastCount > 0)
					onPageSelected(0);
			}
		}
		
		@Override
		public void onClick(View view)
		{
			// Opens the pager's current index rather than looking up the tapped view.
			QuickLinkFactory.startNewsDetails(mContext, mViewPager.getCurrentItem());
		}
		
		public void clear()
		{
			// A cancelled Timer drops its scheduled tasks and cannot be reused, so it is set to
			// null.
			mTimer.cancel();
			mTimerTask = null;
			mTimer = null;
		}
	};
}
