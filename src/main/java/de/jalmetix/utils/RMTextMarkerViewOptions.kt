/*
 * Builds options for text markers that add text, color, size and a Long metadata value to the base
 * marker view options, and turns them into an RMTextMarkerView. The setters return the same
 * instance, so calls can be chained. The options pass through a Parcel: writeToParcel writes the
 * fields in a fixed order, and the Parcel constructor reads them back in that same order, so the
 * two must change together. getPoint gives the position, which lets the options be stored as a
 * point quadtree item.
 */
package de.jalmetix.utils

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.geometry.LatLng

import de.jalmetix.maputils.quadtree.PointQuadTree
import de.jalmetix.scarpedAPI.DynamicRegionsAPI

@Suppress("unused")
class RMTextMarkerViewOptions : BaseMarkerViewOptions<RMTextMarkerView, RMTextMarkerViewOptions>, PointQuadTree.Item {
    private var text: String? = null
    private var color: Int = 0
    /**
     * Stays at -1 until textSize is called or the value is read from a Parcel.
     */
    var textSize: Float = -1f
    /**
     * Holds the invalid region index from DynamicRegionsAPI until metaData is called.
     */
    private var metaData: Long = DynamicRegionsAPI.getInvalidRegionIndex()

    constructor()

    /**
     * Reads the fields in exactly the order writeToParcel writes them. If the position is missing,
     * a TypeCastException is thrown.
     */
    protected constructor(`in`: Parcel) {
        position(`in`.readParcelable(LatLng::class.java.classLoader)
                ?: throw TypeCastException("null cannot be cast to non-null type com.mapbox.mapboxsdk.geometry.LatLng"))
        snippet(`in`.readString())
        title(`in`.readString())
        flat(`in`.readByte().toInt() != 0)
        anchor(`in`.readFloat(), `in`.readFloat())
        infoWindowAnchor(`in`.readFloat(), `in`.readFloat())
        selected = `in`.readByte().toInt() != 0
        rotation(`in`.readFloat())
        // A flag byte tells whether an icon id and its bitmap follow, matching the icon branch in
        // writeToParcel.
        if (`in`.readByte().toInt() != 0) {
            icon(IconFactory.recreate(`in`.readString(), `in`.readParcelable(Bitmap::class.java.classLoader)))
        }
        text(`in`.readString())
        color(`in`.readInt())
        textSize = `in`.readFloat()
        metaData(`in`.readLong())
    }

    /**
     * Set the text which is displayed on the created marker.
     *
     * @param text the text
     * @return this
     */
    fun text(text: String): RMTextMarkerViewOptions {
        this.text = text
        return this
    }

    /**
     * Set the text color which is used to display the text.
     *
     * @param color the color
     * @return this
     */
    fun color(color: Int): RMTextMarkerViewOptions {
        this.color = color
        return this
    }

    /**
     * Set the text size which is used to display the text.
     *
     * @param textSize the text size
     * @return this
     */
    fun textSize(textSize: Int): RMTextMarkerViewOptions {
        // The Int setter widens the size to Float, so 12 is stored as 12.0f.
        this.textSize = textSize.toFloat()
        return this
    }

    /**
     * Set the meta data passed to the created marker.
     *
     * @param metaData the custom region meta data
     * @return this
     */
    fun metaData(metaData: Long): RMTextMarkerViewOptions {
        this.metaData = metaData
        return this
    }

    override fun getMarker(): RMTextMarkerView {
        // If no text was ever set, it becomes an empty string, so the marker always gets non-null
        // text.
        val text = if (text != null) this.text!! else ""
        return RMTextMarkerView(this, text, color, textSize, metaData)
    }

    override fun getThis(): RMTextMarkerViewOptions {
        return this
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(position, flags)
        out.writeString(snippet)
        out.writeString(title)
        out.writeByte((if (isFlat) 1 else 0).toByte())
        out.writeFloat(anchorU)
        out.writeFloat(anchorV)
        out.writeFloat(infoWindowAnchorU)
        out.writeFloat(infoWindowAnchorV)
        out.writeByte((if (selected) 1 else 0).toByte())
        out.writeFloat(rotation)
        out.writeByte((if (icon != null) 1 else 0).toByte())
        if (icon != null) {
            out.writeString(icon!!.id)
            out.writeParcelable(icon!!.bitmap, flags)
        }
        // The custom fields follow all the base fields, so the constructor reads them last.
        out.writeString(text)
        out.writeInt(color)
        out.writeFloat(textSize)
        out.writeLong(metaData)
    }

    /**
     * Lets the point quadtree place these options by their position.
     */
    override fun getPoint(): LatLng {
        return position
    }

    /**
     * Named CREATOR so that Android's Parcelable mechanism can find it. newArray returns an array
     * of nulls for the caller to fill.
     */
    companion object CREATOR : Parcelable.Creator<RMTextMarkerViewOptions> {
        override fun createFromParcel(parcel: Parcel): RMTextMarkerViewOptions {
            return RMTextMarkerViewOptions(parcel)
        }

        override fun newArray(size: Int): Array<RMTextMarkerViewOptions?> {
            return arrayOfNulls(size)
        }
    }
}
