/*
 * Shows a flight-area selection on the UI thread as a magenta polygon fill and a layer of marker
 * icons, each fed by its own GeoJSON source. On the first call each source is missing, so it is
 * created together with its layer. Later calls only hand the existing source the new feature
 * collection. Nothing happens while mapviewMap is null.
 */
package de.jalmetix.utils

import android.graphics.Color
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

internal class RMTopoManagerOnClickLocation(private val polygonFeatureCollection: FeatureCollection, private val pointsFeatureCollection: FeatureCollection) : () -> Unit {
    // runs on UI thread
    override operator fun invoke() {
        val mapviewMap = RMMapboxManager.mapviewMap

        if (mapviewMap != null) {
            val value = mapviewMap.getSource(RMTopoManager.SourceNameFlightAreaSelectionPolygon)
            // A source found under this id is cast to GeoJsonSource, so a source of another type
            // with that name throws ClassCastException.
            if (value == null) {
                mapviewMap.addSource(
                        GeoJsonSource(
                                RMTopoManager.SourceNameFlightAreaSelectionPolygon,
                                polygonFeatureCollection
                        )
                )

                mapviewMap.addLayer(
                        FillLayer(
                                RMTopoManager.LayerNameFlightAreaSelectionPolygon,
                                RMTopoManager.SourceNameFlightAreaSelectionPolygon
                        ).withProperties(
                                PropertyFactory.lineColor(Color.MAGENTA),
                                PropertyFactory.fillColor(Color.MAGENTA)
                        )
                )
            } else {
                (value as GeoJsonSource).setGeoJson(polygonFeatureCollection)
            }

            val value2 = mapviewMap.getSource(RMTopoManager.SourceNameFlightAreaSelectionPoints)
            if (value2 == null) {
                mapviewMap.addSource(
                        GeoJsonSource(
                                RMTopoManager.SourceNameFlightAreaSelectionPoints,
                                pointsFeatureCollection
                        )
                )

                // from file
                val iconBitmap = CommonUtils.getImageLoader().loadImageSync(
                        "file://" + CommonUtils.getImagesDir() + "icon_marker.png"
                )

                // loadImageSync decodes the file before returning. When it yields null, the points
                // source stays on the map without an icon image or a symbol layer.
                if (iconBitmap != null)
                {
                    mapviewMap.addImage(
                            RMTopoManager.ImageIDFlightAreaSelectionPoint,
                            iconBitmap
                    )

                    // iconSize scales the bitmap to convertDpToPixel(25f) pixels wide: if that
                    // call returns 75 and the bitmap is 150 px wide, the size is 0.5. A zero width
                    // divides by 1 instead. With overlap off, colliding markers are hidden.
                    mapviewMap.addLayer(
                            SymbolLayer(
                                    RMTopoManager.LayerNameFlightAreaSelectionPoints,
                                    RMTopoManager.SourceNameFlightAreaSelectionPoints
                            ).withProperties(
                                    PropertyFactory.iconImage(RMTopoManager.ImageIDFlightAreaSelectionPoint),
                                    PropertyFactory.iconAllowOverlap(false),
                                    PropertyFactory.iconSize(CommonUtils.convertDpToPixel(25f) / (if (iconBitmap.width != 0) iconBitmap.width else 1))
                            )
                    )
                }
            } else {
                (value2 as GeoJsonSource).setGeoJson(pointsFeatureCollection)
            }
        }
    }
}
