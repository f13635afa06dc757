/*
 * Holds tile URL templates for the map. Each instance fills the "##STYLE##" placeholder of the
 * shared tileServerBaseString with Winter or Sommer, and an OpenStreetMap URL rotates its
 * subdomain.
 */
package de.jalmetix.utils

class RMWebSourceTileLayer(winter_: Boolean) {

    internal var winter = false

    // OSM
    internal var domainSwitch = arrayOf("a", "b", "c", "d")
    internal var osmUrl = "http://##DOMAINSWITCH##.tile.openstreetmap.de/tiles/osmde/{z}/{x}/{y}.png"

    init {

        this.winter = winter_
        // tileServerBaseString is shared by all instances; the unstyled template is kept so that
        // later instances can apply their own "##STYLE##" value.
        if (tileServerBaseString == styledTileServerBaseString) tileServerBaseString = tileServerBaseTemplate
        tileServerBaseTemplate = tileServerBaseString
        tileServerBaseString = tileServerBaseString.replace("##STYLE##", if (winter) "Winter" else "Sommer")
        styledTileServerBaseString = tileServerBaseString
    }

    private val oSMUrl: String
        get() {

            // The index is shared by all instances and advanced before use, so successive calls
            // give b, c, d, a.
            domainSwitchIndex++
            domainSwitchIndex %= 4

            return osmUrl.replace("##DOMAINSWITCH##", domainSwitch[domainSwitchIndex])
        }

    companion object {

        var tileServerBaseString = ""
        private var tileServerBaseTemplate = ""
        private var styledTileServerBaseString = ""
        private var domainSwitchIndex = 0

        fun setTileServerZoomLevels(tileServerZoomLevelMin: Int, tileServerZoomLevelMax: Int) {

        }

        fun setTileServerBoundaries(tileServerZoomTilesMinMax: Int,
                                    tileServerTilesMinX: Int,
                                    tileServerTilesMaxX: Int,
                                    tileServerTilesMinY: Int,
                                    tileServerTilesMaxY: Int) {

        }

    }
}
