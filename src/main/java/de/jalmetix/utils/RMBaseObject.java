/*
 * Holds the display data of one map object, copied either from a ShapeObject's name, ID and named
 * attributes or from a title alone. Image and icon filenames become file URIs under the
 * persistents path unless they already carry a scheme. Description and address are read in the
 * device language, falling back to English and then to the unprefixed attribute. Objects built
 * from a title have no ShapeObject, so getShapeObject looks one up by ID and getAudioUri returns
 * an empty Uri.
 */
package de.jalmetix.utils;

import android.net.Uri;

import de.jalmetix.scarpedAPI.ShapeDatabaseAPI;
import de.jalmetix.scarpedAPI.ShapeObject;

import java.math.BigInteger;
import java.util.Locale;

public class RMBaseObject
{

	/**
	 * Keys for the ShapeObject's attributes; desc and addr are also looked up with a language
	 * prefix, such as en_.
	 */
	public final static String AttributeNameHTMLInfo = "html_info";
	public final static String AttributeNameSource = "quelle";
	public final static String AttributeNameLink = "link";
	public final static String AttributeNameImage = "image";
	public final static String AttributeNameImageFile = "image_file";
	public final static String AttributeNameImageBlendFile = "image_b";
	public final static String AttributeNameIconFile = "icon";
	public final static String AttributeNameDescription = "desc";
	public final static String AttributeNameAddress = "addr";
	public final static String AttributeNamePhone = "phone";
	public final static String AttributeNameWebsite = "web";
	public final static String AttributeNameAudio = "audio";
	public final static String AttributeNameRegion = "region";

	protected String category = "";
	protected ShapeObject mShapeObject;

	protected String mName = "";
	protected String mHTMLInfo = "";
	protected String mSource = "";
	protected BigInteger mID = new BigInteger("0");
	protected String mLink = "";
	protected String mImagePath;
	protected String mImageBlendPath;
	protected String mIconPath;
	protected String mDescription;
	protected String mAddress;
	protected String mPhone;
	protected String mWebsite;

	public RMBaseObject(ShapeObject shapeObject) {

		category = shapeObject.getCategory();
		mShapeObject = shapeObject;
		mName = shapeObject.getName();
		mHTMLInfo = shapeObject.getAttributeValue(AttributeNameHTMLInfo);
		mSource = shapeObject.getAttributeValue(AttributeNameSource);
		mID = shapeObject.getID();
		mLink = shapeObject.getAttributeValue(AttributeNameLink);

		// The image_file attribute wins; the image attribute is read only when image_file is
		// empty.
		String imageFile = shapeObject.getAttributeValue(AttributeNameImageFile);
		if (imageFile.isEmpty())
			imageFile = shapeObject.getAttributeValue(AttributeNameImage);
		mImagePath = generateImageUri(imageFile);
		mImageBlendPath = generateImageUri(shapeObject.getAttributeValue(AttributeNameImageBlendFile));
		mIconPath = generateImageUri(shapeObject.getAttributeValue(AttributeNameIconFile));
		// Must run after mShapeObject is assigned, because getTranslatableAttribute reads that
		// field and returns an empty string while it is null.
		mDescription = getTranslatableAttribute(AttributeNameDescription);
		mAddress = getTranslatableAttribute(AttributeNameAddress);
		mPhone = shapeObject.getAttributeValue(AttributeNamePhone);
		mWebsite = shapeObject.getAttributeValue(AttributeNameWebsite);
	}

	/**
	 * Only the name is set: the ID stays zero, and the image, icon, description, address, phone
	 * and website fields stay null.
	 */
	public RMBaseObject(String poiTitle) {
		mName = poiTitle;
	}

	public String getName() {
		return mName;
	}

	public String getHTMLInfo() {
		return mHTMLInfo;
	}

	public String getSource() {
		return mSource;
	}

	public BigInteger getID() {
		return mID;
	}

	public String getLinkInfo() {
		return mLink;
	}

	public String getImagePath() {
		return mImagePath;
	}

	public String getImageBlendPath() {
		return mImageBlendPath;
	}

	public String getIconPath() {
		return mIconPath;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getPhone() {
		return mPhone;
	}

	public String getWebsite() {
		return mWebsite;
	}

	public ShapeObject getShapeObject() {

		// The looked-up object is not kept, so each call queries the shape database again.
		if (mShapeObject == null) {
			ShapeDatabaseAPI shapeDatabaseAPI = ScarpedApplicationSingletonWrapper.shapeDatabaseAPI();
			return shapeDatabaseAPI.getShapeObject(mID);
		}

		return mShapeObject;
	}

	public Uri getAudioUri() {

		if (mShapeObject != null) {

			String fileName = mShapeObject.getAttributeValue(AttributeNameAudio);
			if (!fileName.isEmpty())
				return Uri.parse("file://" + ScarpedApplicationSingletonWrapper.scarpedApplication().getPersistentsPath() + "audio/" + fileName);
		}

		return Uri.EMPTY;
	}

	private String generateImageUri(String fileName) {

		if (fileName.isEmpty()) {
			return fileName;
		}

		Uri url = Uri.parse(fileName);

		if (url.getScheme() != null && !url.getScheme().isEmpty()) {
			return fileName;
		} else {
			return "file://" + ScarpedApplicationSingletonWrapper.scarpedApplication().getPersistentsPath() + "images/" + fileName;
		}
	}

	private String getTranslatableAttribute(String attributeName) {

		if (mShapeObject == null) {
			return "";
		}

		// With a German locale, the lookups are de_desc, then en_desc, then desc. The first
		// non-empty value wins, and an empty string is returned if none is set.
		String languageCode = Locale.getDefault().getLanguage();
		String value = mShapeObject.getAttributeValue(languageCode + "_" + attributeName);

		// Fall back to english
		if (value.isEmpty()) {
			value = mShapeObject.getAttributeValue("en_" + attributeName);
		}

		// Find a default value
		if (value.isEmpty()) {
			value = mShapeObject.getAttributeValue(attributeName);
		}

		return value;

	}

}
