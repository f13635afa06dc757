/*
 * Redraws annotation labels as icons. The old layer and source under the given ids are dropped,
 * the new source is added, and each text feature's prerendered bitmap is registered as a map
 * image. A symbol layer then draws those images.
 */
package de.jalmetix.utils

import android.graphics.Bitmap

import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

import java.util.ArrayList
import java.util.HashMap

@Suppress("EXPERIMENTAL_OVERRIDE")
internal class RMTopoManagerDrawOverlayAnnotationsText(private val layerID: String, private val sourceID: String,
        private val geoJsonSource: GeoJsonSource, private val textFeatures: ArrayList<Feature>,
        private val textImages: HashMap<String, Bitmap>) : () -> Unit
{
    override operator fun invoke()
    {
        val mapboxMap = RMMapboxManager.mapviewMap!!
        // delete layer if it exists already
        if (mapboxMap.getLayer(layerID) != null)
        {
            mapboxMap.removeLayer(layerID)
        }
        // delete source if it exists already to redraw everything
        if (mapboxMap.getSource(sourceID) != null)
        {
            mapboxMap.removeSourceNoThrow(sourceID)
        }
        mapboxMap.addSource(geoJsonSource)
        for (feature in textFeatures)
        {
            // A feature with no bitmap in the map is skipped and gets no image.
            val bitmap = textImages[feature.id()]
            if (bitmap != null)
            {
                // The image name is "REGION_TEXT_" plus the feature id, so id 12 gives
                // REGION_TEXT_12. A feature's icon property must hold that name for its label to
                // show.
                mapboxMap.addImage("REGION_TEXT_" + feature.id(), bitmap)// register text image for the feature
            }
        }

        val newRegionLayer = SymbolLayer(layerID, sourceID)
                .withProperties(PropertyFactory.iconAllowOverlap(false),
                        PropertyFactory.iconImage(Expression.toString(Expression.get(RMTopoManager.PropertyIconImage))))
        mapboxMap.addLayer(newRegionLayer)
    }
}
