/*
 * Builds marker view options that point at an image file in the app's persistent images folder,
 * and turns them into RMImageMarkerView markers. The options can be parceled. writeToParcel writes
 * the base marker fields, then an icon flag with the icon's id and bitmap, then the URI. The
 * parcel constructor reads them back in that same order.
 */
package de.jalmetix.utils

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions
import com.mapbox.mapboxsdk.annotations.Icon
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.geometry.LatLng

class RMImageMarkerViewOptions : BaseMarkerViewOptions<RMImageMarkerView, RMImageMarkerViewOptions> {

    val imageUri: String

    constructor(imageFileName: String) {
        // Generate imageUri
        this.imageUri = "file://${RMTopoManager.persistentsPath}/images/$imageFileName"
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them, so a change to one needs
     * the same change to the other.
     */
    protected constructor(`in`: Parcel) {
        position(`in`.readParcelable<Parcelable>(LatLng::class.java!!.getClassLoader()) as LatLng)
        snippet(`in`.readString())
        title(`in`.readString())
        flat(`in`.readByte().toInt() != 0)
        anchor(`in`.readFloat(), `in`.readFloat())
        infoWindowAnchor(`in`.readFloat(), `in`.readFloat())
        rotation(`in`.readFloat())
        visible(`in`.readByte().toInt() != 0)
        alpha(`in`.readFloat())

        // A nonzero flag byte means an icon id and bitmap follow.
        if (`in`.readByte().toInt() != 0) {
            icon(IconFactory.recreate(`in`.readString() as String, `in`.readParcelable(Bitmap::class.java.getClassLoader()) as Bitmap))
        }
        imageUri = `in`.readString()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(this.position, flags)
        out.writeString(snippet)
        out.writeString(title)
        out.writeByte((if (isFlat) 1 else 0).toByte())
        out.writeFloat(anchorU)
        out.writeFloat(anchorV)
        out.writeFloat(infoWindowAnchorU)
        out.writeFloat(infoWindowAnchorV)
        out.writeFloat(rotation)
        out.writeByte((if (isVisible) 1 else 0).toByte())
        out.writeFloat(alpha)
        out.writeByte((if (icon != null) 1 else 0).toByte())
        if (icon != null) {
            out.writeString(icon.id)
            out.writeParcelable(icon.bitmap, flags)
        }
        out.writeString(imageUri)
    }

    /**
     * The marker gets the same imageUri as these options.
     */
    override fun getMarker(): RMImageMarkerView {
        return RMImageMarkerView(this, imageUri)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Returns this typed as the subclass so chained builder calls keep their type.
     */
    override fun getThis(): RMImageMarkerViewOptions {
        return this
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<RMImageMarkerViewOptions> = object : Parcelable.Creator<RMImageMarkerViewOptions> {
            override fun createFromParcel(`in`: Parcel): RMImageMarkerViewOptions {
                return RMImageMarkerViewOptions(`in`)
            }

            override fun newArray(size: Int): Array<RMImageMarkerViewOptions> {
                // Each slot gets options whose image file name is its index, e.g. "0", "1".
                return Array(size) { RMImageMarkerViewOptions(it.toString()) }
            }
        }
    }
}
