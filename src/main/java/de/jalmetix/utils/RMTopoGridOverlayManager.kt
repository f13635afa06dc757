/*
 * Draws and tracks a rectangular grid of cells on a Mapbox map, reached through the lazily created
 * singleton instance. Showing the grid computes cell corners on a background thread, either by
 * stepping fixed distances from origin or by walking map tiles at tilesGridZoomLevel. Each cell is
 * stored in latValuesToLonMap under its row latitude and left longitude. Then, on the map thread,
 * addGridItemsToMapView adds the polylines, colours blocked and bought cells and runs callbacks
 * queued until drawing finished. Blocked, partially blocked, bought and selected cells are kept in
 * lists with matching filled polygons, all removed when the grid is hidden, while drag selection
 * steps from the current cell to the neighbour across the edge the touch line crosses.
 */
package de.jalmetix.utils

import android.graphics.Color
import android.util.Log
import android.util.Pair
import com.mapbox.mapboxsdk.annotations.Polygon
import com.mapbox.mapboxsdk.annotations.PolygonOptions
import com.mapbox.mapboxsdk.annotations.Polyline
import com.mapbox.mapboxsdk.annotations.PolylineOptions
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import java.util.TreeMap

/**
 * Geometry, flags and the pending-callback queue live in the companion and are shared by every
 * instance, while the cell state lists and cached grid corners belong to the instance; callers
 * reach it through instance.
 */
class RMTopoGridOverlayManager {

    /**
     * Chooses how showGrid builds cell corners: from the bounds of tiles at tilesGridZoomLevel, or
     * from fixed distances stepped away from origin.
     */
    enum class TILES_GRID_TYPE {
        TILE_BASED_GRID,
        DISTANCE_BASED_GRID
    }

    /**
     * Read only when showGrid runs; because both builders skip building while latValuesToLonMap is
     * non-empty and it is never cleared here, changing this after the first showing does not
     * change the drawn cells.
     */
    var GRID_TYPE = TILES_GRID_TYPE.DISTANCE_BASED_GRID

    /**
     * Built once by createGridBoundingBox from the four corner cells and then kept;
     * hideGridOverlay does not reset it.
     */
    private var gridBoundingBox: LatLngBounds? = null
    /**
     * Polylines returned by addPolyline, one per cell, removed from the map by hideGridOverlay.
     * These are not the Polyline objects stored in latValuesToLonMap, which come from
     * PolylineOptions.polyline.
     */
    internal var addedCells = ArrayList<Polyline>()
    private var trackerPolyline: Polyline? = null

    /**
     * Corner points of the whole grid, cached by createGridBoundingBox and never reset here.
     */
    private var gridLeftTop: LatLng? = null
    private var gridLeftBottom: LatLng? = null
    private var gridRightTop: LatLng? = null
    private var gridRightBottom: LatLng? = null

    /**
     * Cell found by the latest performCellSelection lookup; getCaseAndIntersectionPointPair reads
     * its corner points as the cell the touch line is leaving, and performCellSelections clears it
     * when it finishes.
     */
    private var previouslySelectedCell: Pair<PolylineOptions, Polyline>? = null


    private var mDx: Float = 0.toFloat()
    private var mDy: Float = 0.toFloat()
    private var actionDownRan: Boolean = false
    private var touchPoint: LatLng? = null

    /**
     * Touch points consumed by performMove, which uses the first two and then removes the first,
     * so consecutive calls walk the list one segment at a time.
     */
    private val touchPointsList = ArrayList<LatLng>()

    /**
     * Selected cells that are not partially blocked, with their blue polygons keyed by cell so
     * deselection can remove the matching polygon.
     */
    private val gridSelectedCells = ArrayList<Pair<PolylineOptions, Polyline>>()
    private val gridSelectedCellPolygons = HashMap<Pair<PolylineOptions, Polyline>, Polygon>()
    /**
     * Bought, blocked and partially blocked cells and their polygons. Membership checks use
     * List.contains, a linear scan with Pair equality; the polygon lists are only iterated for
     * removal in hideGridOverlay.
     */
    private val gridBoughtCells = ArrayList<Pair<PolylineOptions, Polyline>>()
    private val gridBoughtCellPolygons = ArrayList<Pair<PolygonOptions, Polygon>>()
    private val gridBlockedCells = ArrayList<Pair<PolylineOptions, Polyline>>()
    private val gridBlockedCellPolygons = ArrayList<Pair<PolygonOptions, Polygon>>()
    private val gridPartiallyBlockedCells = ArrayList<Pair<PolylineOptions, Polyline>>()
    private val gridPartiallyBlockedCellPolygons = ArrayList<Pair<PolygonOptions, Polygon>>()
    /**
     * Selected cells that are also partially blocked, kept apart so their magenta polygons can be
     * found again on deselection.
     */
    private val gridSelectedPartiallyBlockedCells = ArrayList<Pair<PolylineOptions, Polyline>>()
    private val gridSelectedPartiallyBlockedCellPolygons = HashMap<Pair<PolylineOptions, Polyline>, Polygon>()

    companion object {
        // Set only through setEnableGridOverlay; showGridOverlay draws nothing while it is false.
        var isGridOverlayEnabled: Boolean = false
            private set
        private val selectionEnabledInGrid: Boolean = false

        // Constant false; performCellSelections passes it as the selection mode of every
        // performCellSelection call, and it also gates the restart branch of case -1.
        private val selectionStartedInGrid = false


        private val TAG = javaClass.name
        // Handler name passed to CommonUtils.runOnBackgroundThread by both grid builders and by
        // performMove.
        internal var BackgroundHandlerName = "BackgroundOperationsTopoMapGridOverlayManager"

        val instance: RMTopoGridOverlayManager by lazy { RMTopoGridOverlayManager() }

        // True once addGridItemsToMapView has added the polylines, null again after
        // hideGridOverlay; any value other than true makes runAfterGridDrawnOnMapView queue its
        // runnable.
        var gridDrawnOnMapView: Boolean? = null

        var isGridShowing: Boolean = false
            private set

        // Columns and rows of the grid; with 35 by 17 the builders create 595 cells.
        var gridX: Int = 35
        var gridY: Int = 17

        // Cell width and height handed to RMTopoManager.getLatLngForDistance by the distance-based
        // builder.
        var distanceX: Double = 4000.0
            private set

        var distanceY: Double = 4000.0
            private set

        // Bottom-left corner of the first cell in the distance-based grid; the tile-based grid
        // starts at the bottom-left corner of the tile containing this point.
        var origin = LatLng(46.369333, 9.127637)

        internal val gridLineWidth = CommonUtils.convertDpToPixel(1f)

        // Zoom of the tiles that form cells in the tile-based grid, and the reference zoom that
        // updateGridCellsForATile compares tile zooms against.
        var tilesGridZoomLevel = 11
        var gridInitialZoomLevel = 6

        // Cells indexed by row bottom latitude, then by left-edge longitude within the row. Both
        // levels are sorted, so floorKey on latitude and then on longitude finds the candidate
        // cell for a point, and lowerKey or higherKey give the neighbouring row or column. Empty
        // means the geometry has not been built yet.
        internal var latValuesToLonMap: TreeMap<Double, TreeMap<Double, Pair<PolylineOptions, Polyline>>> = TreeMap()

        // Runnables waiting for the grid to be drawn; run on the map by addGridItemsToMapView.
        private val runAfterGridDrawn = ArrayList<Runnable>()

        // Runs the runnable at once if the grid is drawn, otherwise queues it; the check and the
        // add both happen inside runOnMapBoxMap, the same context in which addGridItemsToMapView
        // sets the flag and drains the queue.
        fun runAfterGridDrawnOnMapView(runnable: Runnable) = RMMapboxManager.Companion.runOnMapBoxMap {
            if (gridDrawnOnMapView == true) runnable.run() else runAfterGridDrawn.add(runnable)
        }

        // Takes the row whose bottom latitude is at or below the point and, in it, the cell whose
        // left edge is at or left of the point, then confirms with that cell's bounds, because a
        // point above the top row or right of the last cell still gets floor keys. Example: rows
        // keyed 46.0 and 46.036 and a point at latitude 46.02 select the 46.0 row. A point below
        // the first row or left of the first column has no floor key and gives false.
        private fun gridCellExistsAtPoint(touchPoint: LatLng): Boolean {

            var touchedLat: Double
            var touchedLon: Double

            touchedLat = touchPoint.latitude
            touchedLon = touchPoint.longitude

            var nearestBottomLatValue = latValuesToLonMap.floorKey(touchedLat)
            if (nearestBottomLatValue != null) {
                var nearestLeftLonValue = latValuesToLonMap.get(nearestBottomLatValue)?.floorKey(touchedLon)
                if (nearestLeftLonValue != null) {
                    var boundingBox = LatLngBounds.Builder().includes(latValuesToLonMap.get(nearestBottomLatValue)?.get(nearestLeftLonValue)?.first?.points).build()
                    var containedInBoundingBox = boundingBox.contains(touchPoint)
                    return containedInBoundingBox
                }

            }
            return false
        }

        // Same lookup as gridCellExistsAtPoint but returns the cell, or null when a floor key is
        // missing or the point lies outside the candidate cell's bounds.
        private fun getGridCellAtPoint(touchPoint: LatLng): Pair<PolylineOptions, Polyline>? {


            var touchedLat: Double
            var touchedLon: Double

            touchedLat = touchPoint.latitude
            touchedLon = touchPoint.longitude

            var nearestBottomLatValue = latValuesToLonMap.floorKey(touchedLat)
            if (nearestBottomLatValue != null) {
                var nearestLeftLonValue = latValuesToLonMap.get(nearestBottomLatValue)?.floorKey(touchedLon)
                if (nearestLeftLonValue != null) {
                    var cell = latValuesToLonMap.get(nearestBottomLatValue)?.get(nearestLeftLonValue)
                    var boundingBox = LatLngBounds.Builder().includes(cell?.first?.points).build()
                    var containedInBoundingBox = boundingBox.contains(touchPoint)
                    if (containedInBoundingBox) {
                        return cell
                    }

                }

            }
            return null
        }

        // Bounds of the cell's Polyline points, whereas the point lookups build bounds from the
        // PolylineOptions points.
        fun getCellBounds(cell: Pair<PolylineOptions, Polyline>): LatLngBounds {

            return LatLngBounds.Builder().includes(cell.second.points).build()
        }

        // Lists the cell edges the touch line can leave through, given its direction. Edge numbers
        // index the cell outline points (leftBottom, rightBottom, rightTop, leftTop, leftBottom),
        // so edge n runs from point n to n+1: 0 bottom, 1 right, 2 top, 3 left. Example: start
        // (46.0, 9.0) to end (46.1, 9.2) heads north-east and yields [1, 2]. A westward line of
        // equal latitude, identical points or a null point yields an empty list.
        private fun fillCasesList(startTouchLine: LatLng?, endTouchLine: LatLng?): ArrayList<Int> {

            var caseList = ArrayList<Int>()

            if (startTouchLine != null && endTouchLine != null) {

                if (startTouchLine.latitude == endTouchLine.latitude) {

                    if (startTouchLine.longitude < endTouchLine.longitude) {
                        caseList.add(1);
                    }

                } else if (startTouchLine.latitude < endTouchLine.latitude) {
                    /*touch line going in North direction */

                    if (startTouchLine.longitude == endTouchLine.longitude) {
                        caseList.add(2);

                    } else if (startTouchLine.longitude < endTouchLine.longitude) {
                        caseList.add(1);
                        caseList.add(2);

                    } else {
                        caseList.add(2);
                        caseList.add(3);
                    }

                } else {
                    /*touch line going in South direction */

                    if (startTouchLine.longitude == endTouchLine.longitude) {
                        caseList.add(0);

                    } else if (startTouchLine.longitude < endTouchLine.longitude) {
                        caseList.add(0);
                        caseList.add(1);

                    } else {
                        caseList.add(0);
                        caseList.add(3);
                    }
                }

            }
            return caseList
        }
    }

    /**
     * Only disabling acts at once, hiding a showing grid; enabling does not show it, so
     * showGridOverlay(true) must follow.
     */
    fun setEnableGridOverlay(enableGridOverlay_: Boolean) {

        isGridOverlayEnabled = enableGridOverlay_
        if (!isGridOverlayEnabled && isGridShowing) {
            showGridOverlay(false)
        }

    }

    /**
     * Fits the camera to the whole grid with 15 dp padding, once the grid is drawn, since the
     * bounding box is built from latValuesToLonMap.
     */
    fun setMapPositionToGrid() {
        runAfterGridDrawnOnMapView(Runnable {
            val mapviewMap = RMMapboxManager.Companion.mapviewMap

            // Built from the corner cells on first use and reused on every later call.
            if (gridBoundingBox == null) {
                createGridBoundingBox()
            }

            var bound = gridBoundingBox!!

            mapviewMap!!.moveCamera(CameraUpdateFactory.newLatLngBounds(bound, CommonUtils.convertDpToPixel(15f).toInt()))
        })
    }

    /**
     * Records the requested state first, so isGridShowing is briefly true when the grid is
     * disabled; hideGrid then resets it to false.
     */
    fun showGridOverlay(show: Boolean) {
        isGridShowing = show

        if (isGridOverlayEnabled && isGridShowing) {
            showGrid()
        } else {
            hideGrid()

            if (!isGridOverlayEnabled && show) {
                Log.d(TAG, "showGridOverlay: setEnableGridOverlay should be set to true before showGridOverlay is called.")
            }
        }
    }

    /**
     * Builds the distance-based geometry off the map thread, only when latValuesToLonMap is empty,
     * and then always hands drawing to addGridItemsToMapView, so showing the grid again reuses the
     * stored cells.
     */
    private fun showDistanceGridOverlay() {

        CommonUtils.runOnBackgroundThread(BackgroundHandlerName, Runnable {

            var startPoint: LatLng
            var rowOrigin: LatLng
            var currentBottomLeft: LatLng
            var currentTopRight: LatLng
            var currentBottomRight: LatLng
            var currentTopLeft: LatLng
            var startRowPoint = LatLng(origin)


            if (latValuesToLonMap.isEmpty()) {

                latValuesToLonMap = TreeMap()
                for (i in 0 until gridY) {
                    startPoint = LatLng(startRowPoint)
                    // key of the current row in latValuesToLonMap
                    rowOrigin = LatLng(startRowPoint)

                    for (j in 0 until gridX) {

                        // A fresh copy is passed because createAndPutCellOptionsInMap aligns the
                        // corner points in place.
                        currentBottomLeft = LatLng(startPoint)
                        // The right corner lies distanceX from the cell start with angle 0.5π and
                        // the top corner distanceY away with angle 0; the top-right corner then
                        // combines the top latitude with the right longitude.
                        currentBottomRight = RMTopoManager.Companion.getLatLngForDistance(startPoint, distanceX, 0.5 * Math.PI * 1.0)
                        currentTopLeft = RMTopoManager.Companion.getLatLngForDistance(startPoint, distanceY, 0.0)
                        currentTopRight = LatLng(currentTopLeft.latitude, currentBottomRight.longitude)
                        createAndPutCellOptionsInMap(rowOrigin, currentBottomLeft, currentBottomRight, currentTopLeft, currentTopRight)
                        // Taken after createAndPutCellOptionsInMap has set rightBottom to the
                        // row's bottom latitude, so every cell in the row starts on the same
                        // latitude and lands under the same row key.
                        startPoint = LatLng(currentBottomRight)
                        // Only the first column's top-left corner starts the next row, and its
                        // longitude was set to the row start's, so every row begins at origin's
                        // longitude and rows stack northwards by distanceY.
                        if (j == 0) {
                            startRowPoint = LatLng(currentTopLeft)
                        }
                    }
                }
            }

            addGridItemsToMapView()

        })


    }

    /**
     * Builds the tile-based geometry: each cell follows one tile at tilesGridZoomLevel, moving
     * east by asking for the tile at the current tile's centre shifted by one longitude span, and
     * north the same way by one latitude span. Like the distance builder, it skips building when
     * cells already exist and always calls addGridItemsToMapView.
     */
    private fun showTilesGridOverlay() {

        CommonUtils.runOnBackgroundThread(BackgroundHandlerName, Runnable {

            var startRowPoint: LatLng
            var startPoint: LatLng
            var rowOrigin: LatLng

            var currentBottomLeft: LatLng

            var currentTopRight: LatLng
            var currentBottomRight: LatLng
            var currentTopLeft: LatLng

            var currentRowTileBound: LatLngBounds
            var currentTileBound: LatLngBounds

            currentTileBound = RMTopoTilesManager.getTileBoundsForLatLngZoom(origin, tilesGridZoomLevel)
            currentRowTileBound = currentTileBound


            // Left-bottom corner of the tile containing origin, where the first row starts.
            startRowPoint = RMTopoTilesManager.getBoundsCorner(currentRowTileBound, RMTopoTilesManager.BOUNDS_CORNER.LEFT_BOTTOM)

            if (latValuesToLonMap.isEmpty()) {
                latValuesToLonMap = TreeMap()

                for (i in 0 until gridY) {

                    currentBottomLeft = RMTopoTilesManager.getBoundsCorner(currentRowTileBound, RMTopoTilesManager.BOUNDS_CORNER.LEFT_BOTTOM)
                    currentBottomRight = RMTopoTilesManager.getBoundsCorner(currentRowTileBound, RMTopoTilesManager.BOUNDS_CORNER.RIGHT_BOTTOM)
                    currentTopRight = RMTopoTilesManager.getBoundsCorner(currentRowTileBound, RMTopoTilesManager.BOUNDS_CORNER.RIGHT_TOP)
                    currentTopLeft = RMTopoTilesManager.getBoundsCorner(currentRowTileBound, RMTopoTilesManager.BOUNDS_CORNER.LEFT_TOP)
                    // Rebuilds the row's first tile bounds from its four corners so the inner loop
                    // starts from this row's tile.
                    currentTileBound = LatLngBounds.Builder().include(currentBottomLeft).include(currentBottomRight).include(currentTopRight).include(currentTopLeft).build()

                    startPoint = LatLng(startRowPoint)
                    // key of the current row in latValuesToLonMap
                    rowOrigin = LatLng(startRowPoint)

                    for (j in 0 until gridX) {

                        // The left edge comes from the previous cell's right-bottom corner rather
                        // than from the tile, so neighbouring cells share an edge.
                        currentBottomLeft = LatLng(startPoint)
                        currentBottomRight = RMTopoTilesManager.getBoundsCorner(currentTileBound, RMTopoTilesManager.BOUNDS_CORNER.RIGHT_BOTTOM)
                        currentTopLeft = RMTopoTilesManager.getBoundsCorner(currentTileBound, RMTopoTilesManager.BOUNDS_CORNER.LEFT_TOP)
                        currentTopRight = RMTopoTilesManager.getBoundsCorner(currentTileBound, RMTopoTilesManager.BOUNDS_CORNER.RIGHT_TOP)

                        createAndPutCellOptionsInMap(rowOrigin, currentBottomLeft, currentBottomRight, currentTopLeft, currentTopRight)

                        startPoint = LatLng(currentBottomRight)
                        // Next tile east, found from a point one tile width right of the current
                        // tile's centre.
                        currentTileBound = RMTopoTilesManager.getTileBoundsForLatLngZoom(LatLng(currentTileBound.center.latitude, currentTileBound.center.longitude + currentTileBound.longitudeSpan), tilesGridZoomLevel)

                        // In the first column, the next row's start is taken from this cell's
                        // top-left corner and the next row's first tile from a point one tile
                        // height above this row's first tile centre.
                        if (j == 0) {
                            startRowPoint = LatLng(currentTopLeft)
                            currentRowTileBound = RMTopoTilesManager.getTileBoundsForLatLngZoom(LatLng(currentRowTileBound.center.latitude + currentRowTileBound.latitudeSpan, currentRowTileBound.center.longitude), tilesGridZoomLevel)
                        }

                    }
                }

            }


            addGridItemsToMapView()
        })


    }

    /**
     * Runs on the map thread: adds one polyline per stored cell, applies tile states, marks the
     * grid drawn and runs the queued runnables. If mapviewMap is null, nothing is drawn,
     * gridDrawnOnMapView is left unchanged and the queue keeps its runnables.
     */
    private fun addGridItemsToMapView() {
        RMMapboxManager.Companion.runOnMapBoxMap {
            Log.d(TAG, "addGridItemsToMapView: started")
            val mapviewMap = RMMapboxManager.Companion.mapviewMap

            if (mapviewMap != null) {
                for (bottomToLookupPair in latValuesToLonMap) {
                    if (bottomToLookupPair.value != null) {
                        for (leftLookUpEntry in bottomToLookupPair.value) {
                            var currentOptions = leftLookUpEntry?.value?.first
                            if (currentOptions != null) {
                                var currentLine = mapviewMap.addPolyline(currentOptions)
                                var lineOptionsAndPointsPair = Pair(currentOptions, currentLine)

                                addedCells.add(currentLine)
                            }
                        }
                    }

                }
                // Applied before gridDrawnOnMapView is set, so queued runnables already see
                // blocked and bought cells.
                updateCellStates()
                Log.d(TAG, "addGridItemsToMapView: ended")

                gridDrawnOnMapView = true
                // Runs a copy of the queue and then clears it, so each queued runnable runs once
                // for this drawing.
                for (r in ArrayList(runAfterGridDrawn)) r.run()
                runAfterGridDrawn.clear()
            }


        }
    }

    /**
     * Re-applies tile states from RMTopoTilesManager to the freshly drawn grid: blocked tiles
     * first, then bought tiles, so a bought cell is taken out of the blocked and partially blocked
     * lists. Only list membership changes then; a grey or red polygon already drawn for the cell
     * stays on the map until hideGridOverlay.
     */
    private fun updateCellStates() {
        val gridTiles = RMTopoTilesManager.gridBlockedTiles

        // Each blocked tile's x, y and z are packed into a Triplet, the form
        // updateGridCellsForATile expects.
        for (i in 0 until gridTiles.size().toInt()) {
            var v = gridTiles.get(i)
            val t: CommonUtils.Triplet<Int, Int, Int> = CommonUtils.Triplet(v.x, v.y, v.z)
            updateGridCellsForATile(t, UPDATE_TYPE.BLOCK)
        }

        val gridBoughtTiles = RMTopoTilesManager.getGridBoughtTiles()

        for (i in 0 until gridBoughtTiles.size) {
            val t: CommonUtils.Triplet<Int, Int, Int> = gridBoughtTiles[i]
            updateGridCellsForATile(t, UPDATE_TYPE.BOUGHT)
        }
    }

    /**
     * BLOCK and BOUGHT are applied to grid cells by tile; PARTIALLY_BLOCK is produced by
     * updateGridCellsForATile for tiles deeper than the grid zoom.
     */
    enum class UPDATE_TYPE {
        BLOCK, PARTIALLY_BLOCK, BOUGHT
    }

    fun blockCellAtPoint(cellCenter: LatLng) {

        updateCellAtPoint(cellCenter, UPDATE_TYPE.BLOCK)
    }

    fun markCellBoughtAtPoint(cellCenter: LatLng) {

        updateCellAtPoint(cellCenter, UPDATE_TYPE.BOUGHT)

    }

    /**
     * Finds the cell containing the point and records the state, adding a polygon over the cell's
     * points: grey at 0.5 alpha for blocked, red at 0.25 for partially blocked, green at 0.25 for
     * bought. A cell already holding the state is skipped. Does nothing without a map view or when
     * the point lies in no cell.
     */
    fun updateCellAtPoint(cellCenter: LatLng, updateType: UPDATE_TYPE) {
        val mapviewMap = RMMapboxManager.Companion.mapviewMap

        if (mapviewMap == null)
            return

        if (updateType == UPDATE_TYPE.BLOCK) {
            var cellToBlock = getGridCellAtPoint(cellCenter)

            if (cellToBlock != null && !isBlocked(cellToBlock)) {
                gridBlockedCells.add(cellToBlock)
                var polygonOptions = PolygonOptions().fillColor(Color.GRAY).alpha(0.5f)
                polygonOptions = polygonOptions.addAll(cellToBlock.second.points)
                var polygon = mapviewMap.addPolygon(polygonOptions)
                gridBlockedCellPolygons.add(Pair(polygonOptions, polygon))
            }


        } else if (updateType == UPDATE_TYPE.PARTIALLY_BLOCK) {
            var partiallyBlockedCell = getGridCellAtPoint(cellCenter)

            if (partiallyBlockedCell != null && !isPartiallyBlocked(partiallyBlockedCell)) {
                gridPartiallyBlockedCells.add(partiallyBlockedCell)
                // The cell always joins the partially blocked list, but a red polygon is drawn
                // only when it is not blocked, so a blocked cell keeps its single grey overlay.
                if (!isBlocked(partiallyBlockedCell)) {
                    var polygonOptions = PolygonOptions().fillColor(Color.RED).alpha(0.25f)
                    polygonOptions = polygonOptions.addAll(partiallyBlockedCell.second.points)
                    var polygon = mapviewMap.addPolygon(polygonOptions)
                    gridPartiallyBlockedCellPolygons.add(Pair(polygonOptions, polygon))
                }
            }

        } else if (updateType == UPDATE_TYPE.BOUGHT) {
            var cellToMark = getGridCellAtPoint(cellCenter)
            if (cellToMark != null && !isBought(cellToMark)) {
                gridBoughtCells.add(cellToMark)
                var polygonOptions = PolygonOptions().fillColor(Color.GREEN).alpha(0.25f)
                polygonOptions = polygonOptions.addAll(cellToMark.second.points)
                var polygon = mapviewMap.addPolygon(polygonOptions)
                gridBoughtCellPolygons.add(Pair(polygonOptions, polygon))

                // Removing these entries makes isBlocked and isPartiallyBlocked report false
                // afterwards; the polygons drawn for those states stay in place.
                if (isBlocked(cellToMark)) {
                    gridBlockedCells.remove(cellToMark)
                }

                if (isPartiallyBlocked(cellToMark)) {
                    gridPartiallyBlockedCells.remove(cellToMark)
                }
            }
        }

    }


    /**
     * Maps a tile of any zoom onto grid cells through tile centres at tilesGridZoomLevel, each
     * checked with isInGrid first. Same zoom: one cell. Shallower zoom: the tile splits into 2^d
     * by 2^d grid-zoom tiles, d being the zoom difference, and each one inside the grid gets the
     * update. Deeper zoom: the covering grid-zoom tile is found by integer division and its cell
     * becomes partially blocked, whatever updateType is.
     */
    fun updateGridCellsForATile(tileTriplet: CommonUtils.Triplet<Int, Int, Int>, updateType: UPDATE_TYPE) {
        if (tileTriplet.third == tilesGridZoomLevel) {
            val tileMapCenter = RMTopoTilesManager.tileNumberZoomToLatLngBounds(tileTriplet.first, tileTriplet.second, tilesGridZoomLevel).center
            if (isInGrid(tileMapCenter)) {
                if (updateType == UPDATE_TYPE.BLOCK) {
                    blockCellAtPoint(tileMapCenter)
                } else if (updateType == UPDATE_TYPE.BOUGHT) {
                    markCellBoughtAtPoint(tileMapCenter)
                }
            }
        } else if (tileTriplet.third < tilesGridZoomLevel) {
            // tile covers several grid cells: update each of them
            var deltaZoom: Double = (tilesGridZoomLevel - tileTriplet.third).toDouble()


            var divFactor: Double = Math.pow(2.0, deltaZoom)

            // Example: grid zoom 11 and tile (5, 3) at zoom 9 give d = 2 and factor 4, so x runs
            // 20..23 and y 12..15, 16 child tiles in all.
            var startXTile: Int = tileTriplet.first * divFactor.toInt()
            var startYTile: Int = tileTriplet.second * divFactor.toInt()

            for (i in startXTile until startXTile + divFactor.toInt()) {
                for (j in startYTile until startYTile + divFactor.toInt()) {
                    val tileMapCenter = RMTopoTilesManager.tileNumberZoomToLatLngBounds(i, j, tilesGridZoomLevel).center

                    if (isInGrid(tileMapCenter)) {
                        if (updateType == UPDATE_TYPE.BLOCK) {
                            blockCellAtPoint(tileMapCenter)
                        } else if (updateType == UPDATE_TYPE.BOUGHT) {
                            markCellBoughtAtPoint(tileMapCenter)
                        }
                    }
                }
            }
        } else {
            // tile lies inside a single grid cell: mark that cell partially blocked
            var deltaZoom: Double = (tileTriplet.third - tilesGridZoomLevel).toDouble()
            var divFactor: Double = Math.pow(2.0, deltaZoom)
            // Example: tile (1000, 700) at zoom 13 with grid zoom 11 has factor 4 and parent (250,
            // 175).
            var startXTile: Int = tileTriplet.first / divFactor.toInt()
            var startYTile: Int = tileTriplet.second / divFactor.toInt()

            val tileMapCenter = RMTopoTilesManager.tileNumberZoomToLatLngBounds(startXTile, startYTile, tilesGridZoomLevel).center
            if (isInGrid(tileMapCenter)) {
                updateCellAtPoint(tileMapCenter, UPDATE_TYPE.PARTIALLY_BLOCK)
            }
        }
    }


    /**
     * Removes everything drawn for the grid on the map thread and empties every state list, but
     * keeps latValuesToLonMap, the corner caches and gridBoundingBox, so the next show redraws the
     * same cells without rebuilding them. Blocked and bought cells come back only through
     * updateCellStates on the next draw.
     */
    private fun hideGridOverlay() {

        RMMapboxManager.Companion.runOnMapBoxMap {
            // Cleared first so runnables posted while the grid is hidden wait for the next
            // addGridItemsToMapView.
            gridDrawnOnMapView = null
            val mapviewMap = RMMapboxManager.Companion.mapviewMap

            gridSelectedCells.clear()
            for (a in gridSelectedCellPolygons.values) {
                // mapviewMap is dereferenced only inside the loops, so a null map is touched only
                // when something was drawn.
                mapviewMap!!.removePolygon(a)
            }
            gridSelectedCellPolygons.clear()
            for (c in addedCells) {
                c.color = Color.BLACK
                mapviewMap!!.removePolyline(c)
            }
            addedCells.clear()
            gridBoughtCells.clear()
            for (a in gridBoughtCellPolygons) {
                mapviewMap!!.removePolygon(a.second)
            }
            gridBoughtCellPolygons.clear()

            gridBlockedCells.clear()
            for (a in gridBlockedCellPolygons) {
                mapviewMap!!.removePolygon(a.second)
            }
            gridBlockedCellPolygons.clear()

            gridPartiallyBlockedCells.clear()
            for (a in gridPartiallyBlockedCellPolygons) {
                mapviewMap!!.removePolygon(a.second)
            }
            gridPartiallyBlockedCellPolygons.clear()

            gridSelectedPartiallyBlockedCells.clear()
            for (a in gridSelectedPartiallyBlockedCellPolygons.values) {
                mapviewMap!!.removePolygon(a)
            }
            gridSelectedPartiallyBlockedCellPolygons.clear()

        }
    }

    /**
     * Forces the four corners into an axis-aligned rectangle by changing the caller's points: the
     * right corners take the left side's bottom and top latitudes, and top-left takes
     * bottom-left's longitude. The closed five-point outline is stored under row key
     * currentOrigin.latitude and column key leftBottom.longitude; a second cell with the same keys
     * replaces the first.
     */
    private fun createAndPutCellOptionsInMap(currentOrigin: LatLng, leftBottom: LatLng, rightBottom: LatLng, leftTop: LatLng, rightTop: LatLng) {

        rightBottom.latitude = leftBottom.latitude
        rightTop.latitude = leftTop.latitude
        leftTop.longitude = leftBottom.longitude

        // The row map is fetched or created and then put back, so the first cell of a row creates
        // the row entry.
        var lonToCellMap: TreeMap<Double, Pair<PolylineOptions, Polyline>>? = Companion.latValuesToLonMap!!.get(currentOrigin.latitude)

        if (lonToCellMap == null) {
            lonToCellMap = TreeMap()
        }

        var lineOptions = PolylineOptions().add(leftBottom).add(rightBottom).add(rightTop).add(leftTop).add(leftBottom).color(Color.BLACK).width(gridLineWidth)

        // The Polyline paired with the options is the one PolylineOptions holds, not a map object;
        // its points are what getCellBounds and the polygon overlays use.
        var polyline = lineOptions.polyline

        lonToCellMap!!.put(leftBottom.longitude, Pair(lineOptions, polyline))

        Companion.latValuesToLonMap!!.put(currentOrigin.latitude, lonToCellMap)
    }

    /**
     * Drawing is asynchronous: the builders post to a background thread, so on return the grid is
     * not yet on the map, and follow-up work belongs in runAfterGridDrawnOnMapView.
     */
    private fun showGrid() {
        isGridShowing = true

        if (GRID_TYPE == TILES_GRID_TYPE.DISTANCE_BASED_GRID) {
            showDistanceGridOverlay()
        } else if (GRID_TYPE == TILES_GRID_TYPE.TILE_BASED_GRID) {
            showTilesGridOverlay()
        }

        setListenersOnGrid()
    }


    /**
     * Queued until the grid is drawn, then run on the map thread. Finds the cell by floor keys
     * alone, without the bounds check of getGridCellAtPoint, so a point above the top row or right
     * of the last column resolves to the nearest cell below or left. With selectionMode true it
     * selects the cell unless it is blocked, bought or already selected; with false it deselects a
     * selected cell.
     */
    private fun performCellSelection(selectionPoint: LatLng, selectionMode: Boolean) {
        runAfterGridDrawnOnMapView(object : Runnable {
            override fun run() {

                val mapviewMap = RMMapboxManager.Companion.mapviewMap
                if (mapviewMap == null)
                    return

                var touchedLat: Double
                var touchedLon: Double

                touchedLat = selectionPoint.latitude
                touchedLon = selectionPoint.longitude

                var nearestBottomLatValue = latValuesToLonMap.floorKey(touchedLat)
                if (nearestBottomLatValue != null) {
                    var cellToSelect: Pair<PolylineOptions, Polyline>? = null
                    var nearestLeftLonValue = latValuesToLonMap.get(nearestBottomLatValue)?.floorKey(touchedLon)
                    if (nearestLeftLonValue != null) {
                        cellToSelect = latValuesToLonMap.get(nearestBottomLatValue)?.get(nearestLeftLonValue)
                        if (cellToSelect != null) {


                            if (selectionMode && !isCellSelected(cellToSelect)) {
                                // if grid cell is not blocked or already selected, this will select it,

                                if (!isBlocked(cellToSelect) && !isBought(cellToSelect)) {
                                    // The polygon colour depends on isPartiallyBlocked, which also
                                    // picks the list and map the cell goes into.
                                    val selectedCellPolygon = createSelectionPolygon(cellToSelect)
                                    if (isPartiallyBlocked(cellToSelect)) {
                                        gridSelectedPartiallyBlockedCells.add(cellToSelect)
                                        gridSelectedPartiallyBlockedCellPolygons.put(cellToSelect, selectedCellPolygon)

                                    } else {
                                        gridSelectedCells.add(cellToSelect)
                                        gridSelectedCellPolygons.put(cellToSelect, selectedCellPolygon)
                                    }

                                }

                            } else if (!selectionMode && isCellSelected(cellToSelect)) {
                                // unselect the cell if the selection mode is off and the cell is selected
                                if (isPartiallyBlocked(cellToSelect)) {

                                    val polygonToBeRemoved = gridSelectedPartiallyBlockedCellPolygons.get(cellToSelect)
                                    if (polygonToBeRemoved != null) {
                                        mapviewMap.removePolygon(polygonToBeRemoved)
                                        gridSelectedPartiallyBlockedCellPolygons.remove(cellToSelect)
                                    }
                                    gridSelectedPartiallyBlockedCells.remove(cellToSelect)
                                } else {
                                    val polygonToBeRemoved = gridSelectedCellPolygons.get(cellToSelect)
                                    if (polygonToBeRemoved != null) {
                                        mapviewMap.removePolygon(polygonToBeRemoved)
                                        gridSelectedCellPolygons.remove(cellToSelect)
                                    }
                                    gridSelectedCells.remove(cellToSelect)
                                }
                            }
                        }

                        // Set whenever a row and column were found, even when no state changed,
                        // since performCellSelections treats it as the current cell of the touch
                        // trace.
                        previouslySelectedCell = cellToSelect
                    }

                }



            }

            // Adds a 0.25 alpha polygon over the cell: magenta for partially blocked cells, blue
            // otherwise.
            private fun createSelectionPolygon(cellPair: Pair<PolylineOptions, Polyline>): Polygon {
                val mapviewMap = RMMapboxManager.Companion.mapviewMap

                var polygonOptions = PolygonOptions().alpha(0.25f)
                polygonOptions = polygonOptions.addAll(cellPair.second.points)
                if (isPartiallyBlocked(cellPair)) {
                    polygonOptions.fillColor(Color.MAGENTA)
                } else {
                    polygonOptions.fillColor(Color.BLUE)
                }
                var polygon = mapviewMap!!.addPolygon(polygonOptions)

                return polygon
            }
        })

    }


    /**
     * Linear List.contains; cells compare by Pair equality of their options and polyline.
     */
    fun isBought(cellPair: Pair<PolylineOptions, Polyline>): Boolean {
        if (gridBoughtCells.isEmpty())
            return false

        return gridBoughtCells.contains(cellPair)
    }

    fun isBlocked(cellPair: Pair<PolylineOptions, Polyline>): Boolean {
        if (gridBlockedCells.isEmpty())
            return false

        return gridBlockedCells.contains(cellPair)
    }

    fun isPartiallyBlocked(cellPair: Pair<PolylineOptions, Polyline>): Boolean {
        if (gridPartiallyBlockedCells.isEmpty())
            return false

        return gridPartiallyBlockedCells.contains(cellPair)
    }

    /**
     * A cell counts as selected if it is in either selection list.
     */
    fun isCellSelected(cellPair: Pair<PolylineOptions, Polyline>): Boolean {

        return gridSelectedCells.contains(cellPair) || gridSelectedPartiallyBlockedCells.contains(cellPair)
    }

    /**
     * Tests the whole-grid bounding box first, then the per-cell lookup. The first call builds the
     * box, which needs latValuesToLonMap to be non-empty, because TreeMap.firstKey and lastKey
     * throw on an empty map.
     */
    fun isInGrid(touchPoint: LatLng): Boolean {

        if (gridBoundingBox == null) {
            createGridBoundingBox()
        }

        val containsTouchPoint = gridBoundingBox!!.contains(touchPoint)

        if (!containsTouchPoint)
            return false

        return gridCellExistsAtPoint(touchPoint)
    }

    /**
     * Takes the grid corners from the corner cells: the top row is the last latitude key and the
     * bottom row the first; the left column is the first longitude key and the right column the
     * last. Point indices follow the outline order, so 3 is top-left, 0 bottom-left, 2 top-right
     * and 1 bottom-right. Each corner and the box are filled only while null.
     */
    private fun createGridBoundingBox() {

        if (gridLeftTop == null) {
            val latLookupKey = Companion.latValuesToLonMap!!.lastKey()
            var lonToCellMap = Companion.latValuesToLonMap!!.get(latLookupKey)
            val lonLookupKey = lonToCellMap?.firstKey()
            val cell = if (lonToCellMap != null) lonToCellMap!!.get(lonLookupKey!!) else null
            gridLeftTop = cell?.first?.points?.get(3)
        }
        if (gridLeftBottom == null) {
            val latLookupKey = Companion.latValuesToLonMap!!.firstKey()
            var lonToCellMap = Companion.latValuesToLonMap!!.get(latLookupKey)
            val lonLookupKey = lonToCellMap?.firstKey()
            val cell = if (lonToCellMap != null) lonToCellMap!!.get(lonLookupKey!!) else null
            gridLeftBottom = cell?.first?.points?.get(0)
        }
        if (gridRightTop == null) {
            val latLookupKey = Companion.latValuesToLonMap!!.lastKey()
            var lonToCellMap = Companion.latValuesToLonMap!!.get(latLookupKey)
            val lonLookupKey = lonToCellMap?.lastKey()
            val cell = if (lonToCellMap != null) lonToCellMap!!.get(lonLookupKey!!) else null
            gridRightTop = cell?.first?.points?.get(2)
        }
        if (gridRightBottom == null) {
            val latLookupKey = Companion.latValuesToLonMap!!.firstKey()
            var lonToCellMap = Companion.latValuesToLonMap!!.get(latLookupKey)
            val lonLookupKey = lonToCellMap?.lastKey()
            val cell = if (lonToCellMap != null) lonToCellMap!!.get(lonLookupKey!!) else null
            gridRightBottom = cell?.first?.points?.get(1)
        }

        if (gridBoundingBox == null) {
            gridBoundingBox = LatLngBounds.Builder().include(gridLeftBottom!!).include(gridRightBottom!!).include(gridRightTop!!).include(gridLeftTop!!).include(gridLeftBottom!!).build()
        }
    }

    /**
     * Runs on the background thread and handles the first two touch points as one segment. When
     * either end lies in the grid and they differ, the trace starts from an end inside the grid.
     * The first point is removed in every branch, so the second becomes the start of the next
     * segment; with fewer than two points nothing happens.
     */
    private fun performMove() {
        CommonUtils.runOnBackgroundThread(BackgroundHandlerName, Runnable {
            if (touchPointsList.size >= 2) {
                val touchPoint: LatLng
                val newPoint: LatLng
                touchPoint = touchPointsList[0]
                newPoint = touchPointsList[1]

                if (isInGrid(touchPoint) || isInGrid(newPoint)) {
                    // Equal points give no direction, so the first is just dropped.
                    if (touchPoint != newPoint) {

                        // start the selection from the point that lies inside the grid
                        if (!isInGrid(touchPoint)) {

                            if (isInGrid(newPoint)) {
                                performCellSelections(newPoint, touchPoint)
                            } else {
                                performCellSelections(touchPoint, newPoint)
                            }
                        } else {
                            performCellSelections(touchPoint, newPoint)

                        }
                        touchPointsList.remove(touchPoint)
                    } else {
                        touchPointsList.remove(touchPoint)
                    }
                } else {
                    touchPointsList.remove(touchPoint)
                }
            }
        })
    }


    /**
     * Advances the selection trace by at most one neighbouring cell per call. When no trace is
     * active and the start lies in the grid, the start cell is processed first. Each pass lists
     * candidate edges for the line direction, asks getCaseAndIntersectionPointPair which edge of
     * previouslySelectedCell the line crosses, processes the neighbour across it and leaves the
     * loop; case -1 also ends it unless the restart applies.
     */
    private fun performCellSelections(initialPoint: LatLng, targetPoint: LatLng) {

        var exitCase = false
        var casesList: ArrayList<Int>
        var startPointAdjusted = false

        var caseAndIntersectionPointPair: Pair<Int, LatLng?>

        var initialSelectionPoint = initialPoint

        if (previouslySelectedCell == null && isInGrid(initialSelectionPoint)) {
            // touch line starts inside the grid
            performCellSelection(initialSelectionPoint, selectionStartedInGrid)
        }


        loop@ do {
            casesList = fillCasesList(initialSelectionPoint, targetPoint)

            caseAndIntersectionPointPair = getCaseAndIntersectionPointPair(casesList, initialSelectionPoint, targetPoint)

            when (caseAndIntersectionPointPair.first) {
                -1 -> {
                    // if selection started in grid and the touch line ends outside the last selected cell, restart the trace once from just inside its top right corner
                    if (selectionStartedInGrid && !gridSelectedCells.isEmpty()) {
                        val lastSelectedCell = gridSelectedCells[gridSelectedCells.size - 1]
                        val lastSelectedCellBounds = getCellBounds(lastSelectedCell)
                        val touchLineEndedInNewCell = lastSelectedCellBounds.contains(targetPoint)
                        if (!touchLineEndedInNewCell && !startPointAdjusted) {
                            val caseTopRightPoint = lastSelectedCell.first.points[2]
                            startPointAdjusted = true

                            // One step toward smaller values in both latitude and longitude puts
                            // the new start just inside the last selected cell's top-right corner,
                            // and the next pass traces from there.
                            initialSelectionPoint = LatLng(Math.nextAfter(caseTopRightPoint.latitude, caseTopRightPoint.latitude - 1), Math.nextAfter(caseTopRightPoint.longitude, caseTopRightPoint.longitude - 1))
                            // -2 keeps the loop running with the new start point
                            caseAndIntersectionPointPair = Pair(-2, null)
                            continue@loop
                        }
                    }
                }
                0 -> {
                    // Bottom neighbour: lowerKey gives the row below the current cell's bottom
                    // latitude, and floorKey of the current cell's centre longitude picks the cell
                    // under its middle, since rows need not share left-edge longitudes.
                    val targetBottomCellLatLngKey = latValuesToLonMap.lowerKey(previouslySelectedCell?.first?.points?.get(0)?.latitude!!)
                    if (targetBottomCellLatLngKey != null) {
                        val targetCellLongitude = targetBottomCellLatLngKey?.let { latValuesToLonMap.get(it)?.floorKey(previouslySelectedCell?.let { getCellBounds(it).center.longitude } ?: 0.0) }
                        if (targetCellLongitude != null) {
                            val bottomCell = LatLng(targetBottomCellLatLngKey, targetCellLongitude)

                            performCellSelection(bottomCell, selectionStartedInGrid)
                            break@loop
                        } else
                            Log.d(TAG, "performCellSelections: BottomCase: bottom cell not found")
                    } else
                        Log.d(TAG, "performCellSelections: BottomCase: bottom cell not found")
                    exitCase = true
                }
                1 -> {
                    // Right neighbour: row and column keys come from the current cell's
                    // bottom-left point, and higherKey gives the next column in the same row.
                    val currentLatKey = latValuesToLonMap.floorKey(previouslySelectedCell!!.first.points[0].latitude)
                    val currentLonKey = latValuesToLonMap.get(currentLatKey!!)?.floorKey(previouslySelectedCell!!.first.points[0].longitude)
                    val targetRightCellLatLngKey = latValuesToLonMap.get(currentLatKey)?.higherKey(currentLonKey!!)

                    if (targetRightCellLatLngKey != null) {
                        val rightCell = LatLng(currentLatKey, targetRightCellLatLngKey)
                        performCellSelection(rightCell, selectionStartedInGrid)
                        break@loop
                    } else
                        Log.d(TAG, "performCellSelections: RightCase: right cell not found")
                    exitCase = true
                }
                2 -> {
                    var targetLatKey: Double? = null
                    var longitude: Double? = null

                    if (previouslySelectedCell != null) {
                        // Top neighbour: higherKey gives the row above, and the current cell's
                        // centre longitude picks the column as in the bottom case.
                        targetLatKey = latValuesToLonMap.higherKey(previouslySelectedCell!!.first.points[0].latitude)
                        longitude = getCellBounds(previouslySelectedCell!!).center.longitude
                    }

                    if (targetLatKey != null) {
                        val targetLonKey = latValuesToLonMap.get(targetLatKey)?.floorKey(longitude!!)

                        if (targetLonKey != null) {
                            val cellPoint = LatLng(targetLatKey, targetLonKey)
                            performCellSelection(cellPoint, selectionStartedInGrid)
                            break@loop
                        } else
                            Log.d(TAG, "performCellSelections: TopCase: top cell not found")
                    } else
                        Log.d(TAG, "performCellSelections: TopCase: top cell not found")
                    exitCase = true
                }
                3 -> {
                    // Left neighbour: lowerKey on the column key gives the previous cell in the
                    // same row; none exists in the first column.
                    val currentLatKey = latValuesToLonMap.floorKey(previouslySelectedCell!!.first.points[0].latitude)
                    val currentLonKey = latValuesToLonMap.get(currentLatKey!!)?.floorKey(previouslySelectedCell!!.first.points[0].longitude)
                    val targetLeftCellLatLngKey = latValuesToLonMap.get(currentLatKey)?.lowerKey(currentLonKey!!)
                    if (targetLeftCellLatLngKey != null) {
                        val leftCell = LatLng(currentLatKey, targetLeftCellLatLngKey)
                        performCellSelection(leftCell, selectionStartedInGrid)
                        break@loop
                    } else {
                        Log.d(TAG, "performCellSelections: LeftCase: left cell not found")
                        exitCase = true
                    }
                }

            }

            if (caseAndIntersectionPointPair.first != -1)
                Log.d(TAG, "Looping")
            else
                Log.d(TAG, touchPointsList.size.toString() + " points left ... Exiting")

            // A missing neighbour ends the trace at the grid edge instead of retrying the same
            // case.
            if (exitCase) {
                Log.d(TAG, "Exiting")
                break@loop
            }

        } while (caseAndIntersectionPointPair.first != -1)

        // Cleared so the next call starts a fresh trace from its own initial point.
        previouslySelectedCell = null

    }

    /**
     * Tests the candidate edges of previouslySelectedCell in list order and returns the first one
     * the touch line crosses, with a copy of the crossing point; a nonzero result of
     * segment_segment_intersection counts as a crossing. Returns -1 with a null point when no edge
     * is crossed, as when the line ends inside the cell or the list is empty. Requires
     * previouslySelectedCell to be set. Example: cell 46.0 to 46.036 by 9.0 to 9.05, line (46.01,
     * 9.02) to (46.05, 9.10), list [1, 2]: at longitude 9.05 the line is at latitude 46.025,
     * inside the right edge, so case 1.
     */
    private fun getCaseAndIntersectionPointPair(caseList: ArrayList<Int>, startTouchLine: LatLng, endTouchLine: LatLng): Pair<Int, LatLng?> {


        val endPoints = previouslySelectedCell!!.first.points
        var nearestIntersectionPoint: LatLng? = null

        var edgeStart: LatLng
        var edgeEnd: LatLng
        var intersection :LatLng
        var overlapEnd:LatLng

        for (currentCase in caseList) {

            // Edge n runs from point n to n+1 of the closed outline, so case 3 uses the final
            // point, which repeats the first.
            edgeStart = endPoints[currentCase]
            edgeEnd = endPoints[currentCase+1]
            intersection= LatLng()
            overlapEnd= LatLng()

            // the first side of the cell crossed by the touch line decides the case
            if (MapViewUtils.segment_segment_intersection(startTouchLine, endTouchLine, edgeStart, edgeEnd, intersection, overlapEnd) != 0
                && (nearestIntersectionPoint==null || startTouchLine.distanceTo(intersection)<startTouchLine.distanceTo(nearestIntersectionPoint))) {
                return Pair(currentCase, LatLng(intersection))
            }
        }
        return Pair(-1, nearestIntersectionPoint)

    }

    /**
     * Clears the flag before the removal that hideGridOverlay posts to the map thread runs.
     */
    private fun hideGrid() {
        isGridShowing = false

        hideGridOverlay()
    }

    private fun setListenersOnGrid() {
    }
}
