package de.jalmetix.utils;

import java.math.BigInteger;

import de.jalmetix.scarpedAPI.ShapeObject;

/*
 *  A row of a shape search: the shape's id, its displayed name, category and icon path, and its
 *  html info.
 */
public class SearchData extends RMBaseObject {

    private BigInteger mID;
    private String mName;
    private String mCategory;
    private String mIconPath;
    private String mHtmlInfo;

    public SearchData(BigInteger id, String name, String category, String iconPath, String htmlInfo) {
        // RMSearchDialog reads its rows as RMBaseObject (getHTMLInfo)
        super(name);
        super.mHTMLInfo = htmlInfo;
        mID = id;
        mName = name;
        mCategory = category;
        mIconPath = iconPath;
        mHtmlInfo = htmlInfo;
    }

    public BigInteger getID() {
        return mID;
    }

    public String getName() {
        return mName;
    }

    public String getCategory() {
        return mCategory;
    }

    public String getIconPath() {
        return mIconPath;
    }

    /**
     * The shape record, read from the shape database.
     */
    public ShapeObject getShapeObject() {
        return ScarpedApp.getInstance().getScarpedApp().getShapeDatabaseAPI().getShapeObject(mID);
    }
}
