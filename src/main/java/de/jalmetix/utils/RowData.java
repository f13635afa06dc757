package de.jalmetix.utils;

import java.math.BigInteger;

/*
 *  A row of RMResultAdapter: a shape with its name, category and icon path.
 */
public class RowData {

    private BigInteger mID;
    private String mName;
    private String mCategory;
    private String mIcon;

    public RowData(BigInteger id, String name, String category, String icon) {
        mID = id;
        mName = name;
        mCategory = category;
        mIcon = icon;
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

    public String getIcon() {
        return mIcon;
    }
}
