/*
 * Turns the raw text attributes of a shape into display-ready tour fields. All of them are
 * computed once in the constructor and afterwards only read through the getters. Numbers are
 * parsed leniently: text that cannot be parsed falls back to the unknown-length marker, an empty
 * string or zero, so a parse error never aborts construction. Distance is the one numeric field;
 * the shape database computes it for the given position and north angle, keyed by the base
 * object's ID.
 */
package de.jalmetix.utils;

import android.annotation.SuppressLint;

import de.jalmetix.scarpedAPI.GeodCoordDouble;
import de.jalmetix.scarpedAPI.ShapeObject;

import java.text.DecimalFormat;

public class TourData extends RMBaseObject
{
	protected String mLength;
	protected String mDuration;
	protected String mDifficulty;
	protected double mDistance;
	protected String mHeightMeters;
	protected String mAscent;
	protected String mDescent;
	protected String mMaxElevation;
	protected String mMinElevation;
	protected String mImagePath;
	
	// Attribute Keys
	public static final String AttributeNameLength = "length";
	public static final String AttributeNameDuration = "duration";
	public static final String AttributeNameDifficulty = "difficulty";
	public static final String AttributeNameHeightMeters = "height_meters";
	public static final String AttributeNameAscent = "ascent";
	public static final String AttributeNameDescent = "descent";
	public static final String AttributeNameMaxElevation = "max_m";
	public static final String AttributeNameMinElevation = "min_m";

	// Length value used when no length is known
	public static final String AttributeValueUnknownDist = "unknown_dist";
	
	
	/**
	 * Suppresses the lint warning for String.format without an explicit Locale, so the hour and
	 * height texts use the default locale.
	 */
	@SuppressLint("DefaultLocale")
	public TourData(ShapeObject shape,GeodCoordDouble position,double northAngle)
    {
		super(shape);
		
		// Whole numbers with locale grouping separators; in an English locale 1234.4 becomes
		// "1,234".
		DecimalFormat df1 = new DecimalFormat("#,##0");
		
		
		// length
		String tempLength = shape.getAttributeValue(AttributeNameLength).trim();
		if (tempLength.equals("0") || tempLength.isEmpty())
			tempLength = AttributeValueUnknownDist;
		else
		{
			try
			{
				// Rounds to the nearest whole number before formatting, so "12.6" becomes "13 km".
				tempLength = df1.format(Math.round(Double.parseDouble(tempLength.trim()))) + " km";
			}
			catch (NumberFormatException e)
			{
				tempLength = AttributeValueUnknownDist;
			}
		}

        // duration
        String tempDuration = shape.getAttributeValue(AttributeNameDuration).trim();
		if (!tempDuration.isEmpty())
		{
			float durationFl = 0;

			try
			{
				durationFl = Float.valueOf(tempDuration);
			}
			catch (Exception e)
			{
			}

			// A duration that failed to parse stays 0 and is dropped like any non-positive one.
			// Hours are the integer part and minutes are the truncated fraction times 60, so "2.5"
			// gives "2:30" and "1.75" gives "1:45", followed by the translated hour unit.
			if (durationFl > 0)
				tempDuration = "" + (int) durationFl + ":"
						  + String.format("%02d",((int) ((durationFl - (int) durationFl) * 60))) + " "
						  + CommonUtils.translateString("unit_hour");
			else
				tempDuration = "";
		}
		else
			tempDuration = "";

		String tempHeight = "";
			
		// Ascent / Descent
		String tempAscent = "" + shape.getAttributeValue(AttributeNameAscent).trim();
		String tempDescent = "" + shape.getAttributeValue(AttributeNameDescent).trim();

		
		// Ascent and descent must both be present for the "up | down hm" form. A value that does
		// not parse shows as 0, so "350.7" and "x" give "350 | 0 hm".
		if (!tempAscent.isEmpty() && !tempDescent.isEmpty())
		{
			float ascentFl = 0;
			float descentFl = 0;
	
			try
			{
				ascentFl = Float.valueOf(tempAscent);
			}
			catch (Exception e)
			{
			}
	
			try
			{
				descentFl = Float.valueOf(tempDescent);
			}
			catch (Exception e)
			{
			}
	
			tempHeight = String.format("%d | %d hm", (int) ascentFl, (int) descentFl);
		}
		else
		{
			// fallback: AttributeNameHeightMeters
			String tempHeightMeters = shape.getAttributeValue(AttributeNameHeightMeters).trim();
			// Reached only when ascent or descent is missing. A zero or unparsable height leaves
			// the text empty, and "812.9" gives "812 m".
			if (!tempHeightMeters.isEmpty())
			{
				float dHeightMeter = 0;
				
				try {
					dHeightMeter = Float.valueOf(tempHeightMeters);
				} catch (Exception e)
				{ }

				if (dHeightMeter > 0)
				{
					tempHeight = String.format("%d m", (int) dHeightMeter, (int)dHeightMeter);
				}
			}
		}
		
		String tempMax = shape.getAttributeValue(AttributeNameMaxElevation).trim();
		// Elevations are not parsed; the raw text only gets a metre suffix, so "1450.5" becomes
		// "1450.5 m".
		if (!tempMax.isEmpty())
			tempMax = tempMax + " m";
		else
			tempMax = "";

		String tempMin = shape.getAttributeValue(AttributeNameMinElevation).trim();
		if (!tempMin.isEmpty())
			tempMin = tempMin + " m";
		else
			tempMin = "";

		// The suffix is appended only after the height summary has parsed the bare numbers;
		// appending it earlier would make those parses fail and show 0.
		if (!tempAscent.isEmpty())
			tempAscent = tempAscent + " m";

		if (!tempDescent.isEmpty())
			tempDescent = tempDescent + " m";

		mLength = tempLength;
        mDuration   = tempDuration.trim();
        mDifficulty = shape.getAttributeValue(AttributeNameDifficulty);
        
        // Distance from the given position, computed by the shape database for this object's ID
        // from the base class.
        mDistance	=  ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI().calcDistance(mID, position, northAngle);
        mHeightMeters = tempHeight;
        mAscent		= tempAscent;
        mDescent	= tempDescent;
        mMaxElevation = tempMax;
        mMinElevation = tempMin;

    }
	
	public String getLength()
	{
		return mLength;
	}
	
	public String getDuration()
	{
		return mDuration;
	}
	
	public String getDifficulty()
	{
		return mDifficulty;
	}
	
	public  double getDistance()
	{
		return mDistance;
	}
	
	public String getHeightMeters()
	{
		return mHeightMeters;
	}
	
	public String getAscent()
	{
		return mAscent;
	}

	public String getDescent()
	{
		return mDescent;
	}

	public String getMaxElevation()
	{
		return mMaxElevation;
	}

	public String getMinElevation()
	{
		return mMinElevation;
	}
	
};
