/*
 * Shows a singleton overlay panel that takes a coordinate in one of five input formats, drops a
 * pin there and flies the map to it. `show` inflates the panel into a frame of the given activity.
 * It builds one tab per format and reopens the tab used last. Each tab swaps in its own fragment,
 * which is reached through `ICoordinatesInput` for reading input and `RMFragment.updateUI` for
 * refreshing. The current coordinate, the marker renderable id and the active tab are static, so
 * they outlive each panel. Closing removes the panel and calls the activity's
 * `onCoordinatesInputClose`, if the activity has one.
 */
package de.jalmetix.main;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mapbox.mapboxsdk.geometry.LatLng;

import de.jalmetix.fragments.CoordinatesInputFragmentG;
import de.jalmetix.fragments.CoordinatesInputFragmentGK;
import de.jalmetix.fragments.CoordinatesInputFragmentGM;
import de.jalmetix.fragments.CoordinatesInputFragmentGMS;
import de.jalmetix.fragments.CoordinatesInputFragmentUTM;
import de.jalmetix.interfaces.ICoordinatesInput;
import de.jalmetix.package_placeholder.R;
import de.jalmetix.scarpedAPI.GeodCoordDouble;
import de.jalmetix.scarpedAPI.GeodCoordFloat;
import de.jalmetix.scarpedAPI.Vector4f;
import de.jalmetix.utils.CommonUtils;
import de.jalmetix.utils.RMFragment;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;

public class CoordinatesInput implements View.OnClickListener
{
	private final static String TAG = CoordinatesInput.class.getName();

	private View buttonClose;
	private RMActivity mActivity;
	private RMLayoutInflater inflater;
	private ViewGroup frame;
	/**
	 * Created on the first `getsInstance` call and reused after that; the constructor is private.
	 */
	private static CoordinatesInput sInstance = null;
	private Button mBtnFlyToCoordinate, mBtnRemoveMarker;
	private ViewGroup mVgTabs;
	/**
	 * A zero id marks that no pin exists. The id is kept static, so the remove button still works
	 * on a pin placed from an earlier panel.
	 */
	private static final BigInteger InvalidRenderableID = new BigInteger("0");
	private static BigInteger sMarkerRenderableID = InvalidRenderableID;
	/**
	 * Holds the resource id of the last selected tab, or 0 before any selection.
	 */
	private static int mActiveMethod = 0;
	private ICoordinatesInput mCurrFrag;

	/**
	 * Null until the first `show`, then set on each `updateCoordinate` call.
	 */
	public static LatLng sCoordinate;


	public static CoordinatesInput getsInstance()
	{
		if (sInstance == null)
		{
			sInstance = new CoordinatesInput();
		}
		return sInstance;
	}

	private CoordinatesInput()
	{
	}

	public void show(RMActivity sampleActivity)
	{
		// On first use, this seeds the coordinate with the user position, or with `DUMMY_POINT`
		// when that position is invalid.
		if (sCoordinate == null)
		{
			ScarpedApp scarpedApp = ScarpedApp.getInstance();
			GeodCoordDouble geodCoord = scarpedApp.getScarpedApp().getNavigationAPI().getUserPosition();
			if (geodCoord.isValid())
				updateCoordinate(new LatLng(geodCoord.getLat(), geodCoord.getLon()));
			else
				updateCoordinate(new LatLng(ScarpedApp.DUMMY_POINT[0], ScarpedApp.DUMMY_POINT[1]));
		}

		mActivity = sampleActivity;
		inflater = RMLayoutInflater.from(sampleActivity);

		// Prefers the dedicated group and falls back to the general overlay frame. If neither
		// exists, the panel is not shown at all.
		frame = (ViewGroup) sampleActivity.findViewById(R.id.grpCoordinatesInput);
		if (frame == null)
		{
			frame = (ViewGroup) sampleActivity.findViewById(R.id.overlay_frame);
		}
		if (frame == null)
		{
			return;
		}
		frame.setVisibility(View.VISIBLE);

		final View root = inflater.inflate(R.layout.rm_coordinates_input, frame, true);
		final View content = root.findViewById(R.id.root);
		content.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Swallow clicks so they don't reach the views underneath
			}
		});

		buttonClose = root.findViewById(R.id.ButtonClose);
		if (buttonClose != null)
		{
			buttonClose.setOnClickListener(this);
		}

		mVgTabs = (ViewGroup) content.findViewById(R.id.grpTabs);
		mBtnFlyToCoordinate = (Button) content.findViewById(R.id.btnFlyToCoordinate);
		mBtnRemoveMarker = (Button) content.findViewById(R.id.btnRemoveMarker);

		mBtnFlyToCoordinate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				actionFlyToCoordinate(view);
			}
		});
		mBtnRemoveMarker.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				actionRemoveMarker(view);
			}
		});

		String [] methodResources = {
				"UTM",
				"G",
				"GM",
				"GMS",
				"GK"
		};
		for (String methodResource : methodResources)
		{
			// Looks up each tab's id by its name, so the tag holds the same int as `R.id.UTM` and
			// the others. `onSelectMethod` compares against those ids.
			final int methodResID = ScarpedApp.getInstance().getResources().getIdentifier(ScarpedApp.getInstance().getPackageName() + ":id/" + methodResource, null, null);
			View tab = Utils.createClassTabView(mActivity, methodResource, methodResource, R.layout.tabwidget_tab_coordinates_input);
			tab.setTag(methodResID);
			tab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onSelectMethod((Integer)view.getTag());
				}
			});
			mVgTabs.addView(tab);
		}

		if (mActiveMethod != 0)
			onSelectMethod(mActiveMethod);
		else
			onSelectMethod(R.id.UTM);

		updateButtonRemoveMarker();
	}

	private void updateButtonRemoveMarker()
	{
		// Enabled exactly when a pin exists.
		mBtnRemoveMarker.setEnabled(!InvalidRenderableID.equals(sMarkerRenderableID));
	}

	private void actionRemoveMarker(View view)
	{
		// A null `view` marks an internal call from `updateCoordinate`, which only clears the pin.
		// A button press also closes the panel.
		ScarpedApp.getInstance().getScarpedApp().getScarpedRendererAPI().deleteShapeRenderable(sMarkerRenderableID);
		sMarkerRenderableID = InvalidRenderableID;
		updateButtonRemoveMarker();

		if (view != null)
			actionClose(null);
	}

	private void actionFlyToCoordinate(View view)
	{
		// A null coordinate from the fragment means the input did not parse, and leads to the
		// error message below.
		LatLng coordinate = mCurrFrag.getInputCoordinate();
		if (coordinate != null)
		{
			// Passing `true` deletes any earlier pin before a new one is created, so at most one
			// pin is tracked.
			updateCoordinate(coordinate, true);
			sMarkerRenderableID = ScarpedApp.getInstance().getScarpedApp().getScarpedRendererAPI().createShapeIcon(
					(float)coordinate.getLongitude(),
					(float)coordinate.getLatitude(),
					"icon_coordinates_input_pin.png",
					"",
					"",
					"",
					"",
					10000,
					20,
					0.0f,
					(float)800000,
					0,
					new Vector4f(),
					false,
					true);
			updateButtonRemoveMarker();
			
			ScarpedApp.flyToPosition(new GeodCoordFloat((float)coordinate.getLatitude(), (float)coordinate.getLongitude()), 500.0f);
			
			actionClose(null);
		}
		else
			CommonUtils.presentMessage(CommonUtils.translateString("InputCoordinateInvalid"), true);
	}

	public void updateCoordinate(LatLng coordinate)
	{
		updateCoordinate(coordinate, false);
	}

	protected void updateCoordinate(LatLng newCoordinate, boolean removeMarker)
	{
		// The pin is deleted before `sCoordinate` changes, so the stored id never points at a pin
		// for the new coordinate.
		if (removeMarker)
			actionRemoveMarker(null);

		sCoordinate = newCoordinate;

		if (mCurrFrag != null)
			((RMFragment)mCurrFrag).updateUI();
	}

	private void onSelectMethod(int resource_id)
	{
		FragmentManager fm = mActivity.getSupportFragmentManager();

		// Pops every back stack entry before the new fragment replaces the content.
		while (fm.popBackStackImmediate()) {}

		RMFragment frag = null;

		// `resource_id` must be one of the five tab ids resolved in `show`.
		if (resource_id == R.id.UTM)
			frag = new CoordinatesInputFragmentUTM();
		else if (resource_id == R.id.G)
			frag = new CoordinatesInputFragmentG();
		else if (resource_id == R.id.GM)
			frag = new CoordinatesInputFragmentGM();
		else if (resource_id == R.id.GMS)
			frag = new CoordinatesInputFragmentGMS();
		else if (resource_id == R.id.GK)
			frag = new CoordinatesInputFragmentGK();

		frag.updateUI();

		mCurrFrag = (ICoordinatesInput) frag;

		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragmentContent, frag);

		ft.commit();

		mActiveMethod = resource_id;

		// Marks as selected only the tab whose tag matches the chosen id.
		for (int i = 0; i < mVgTabs.getChildCount(); i++)
		{
			View child = mVgTabs.getChildAt(i);
			child.setSelected(resource_id == (Integer)child.getTag());
		}
	}

	public void actionClose(View view)
	{
		// Removes the frame's last child, the panel that `show` added, while the frame itself
		// stays visible.
		frame.removeViewAt(frame.getChildCount() - 1);
		try
		{
			// Finds only a public no-argument method. Activities without one fall into the empty
			// `NoSuchMethodException` handler.
			Method method = mActivity.getClass().getMethod("onCoordinatesInputClose", (Class<?>[])null);	// Just check if there's a method we can call
			method.invoke(mActivity, (Object[])null);
		}
		catch (NoSuchMethodException e)
		{
			;
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		catch (SecurityException ignored)
		{
		}
	}

	@Override
	public void onClick(View v)
	{
		// Only the close button is handled; other views have their own listeners set in `show`.
		if (v == buttonClose)
		{
			actionClose(v);
		}
	}


}
