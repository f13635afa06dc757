/*
 * Holds one accommodation's identifier, name, contact details and image file name; values are
 * fixed in the constructor and only read back through the getters.
 */
package de.jalmetix.utils;

import java.math.BigInteger;

/*
 *  A row of RMAccommodationAdapter.
 */
public class AccommodationData {

    /**
     * A BigInteger, so the identifier is not limited to the long range.
     */
    private BigInteger mID;
    private String mName;
    private String mAddress;
    private String mPhone;
    private String mURL;
    private String mImageFilename;

    /**
     * Arguments are stored as given, with no null checks or copying.
     */
    public AccommodationData(BigInteger id, String name, String address, String phone, String url, String imageFilename) {
        mID = id;
        mName = name;
        mAddress = address;
        mPhone = phone;
        mURL = url;
        mImageFilename = imageFilename;
    }

    public BigInteger getID() {
        return mID;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getURL() {
        return mURL;
    }

    public String getImageFilename() {
        return mImageFilename;
    }
}
