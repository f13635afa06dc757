package de.jalmetix.utils

import android.graphics.RectF
import android.os.Handler
import android.os.HandlerThread

import com.mapbox.mapboxsdk.geometry.LatLng

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min

object MapViewUtils {
    private val handlerThread = HandlerThread("MapviewUtilsBackgroundOperations")
    private var backgroundHandler: Handler
    /**
     * This one mutable tolerance, in degrees, is used for point equality, for collinearity and for
     * vertical-segment tests. 0.00001 degrees of latitude is about 1.1 m at 111 km per degree.
     */
    var EPS=0.00001

    init {
        // The thread must be started before the Handler is built, because its looper is only
        // available once the thread runs.
        handlerThread.start()
        backgroundHandler = Handler(handlerThread.looper)
    }

    /**
     * Latitude sits in top and bottom, longitude in left and right. The rect is changed in place
     * and the same object is returned. Each side moves outward by expansionMeters converted to
     * degrees.
     */
    fun expandLatLonRect(rect: RectF, expansionMeters:Float):RectF{
        val topLeft=LatLng(rect.top.toDouble(),rect.left.toDouble())
        val bottomRight= LatLng(rect.bottom.toDouble(), rect.right.toDouble())

        // meters per degree of longitude, averaged over the top and bottom edges
        var width=topLeft.distanceTo(LatLng(topLeft.latitude,topLeft.longitude-1))
        // The top edge measures one degree to the west and the bottom edge one degree to the east.
        // Both give meters per degree of longitude at that edge's latitude.
        width=(width+bottomRight.distanceTo(LatLng(bottomRight.latitude,bottomRight.longitude+1)))/2

        // Meters divided by meters per degree gives degrees. At about 111000 m per degree, an
        // expansion of 1110 m moves each side by 0.01 degrees.
        rect.left=rect.left-(expansionMeters/width).toFloat()
        rect.right+=(expansionMeters/width).toFloat()

        // roughly 111 km per degree of latitude
        rect.top=rect.top-(expansionMeters/ 111000)
        rect.bottom+=(expansionMeters/ 111000)
        return rect
    }

    /**
     * Both points must be non-null, or the !! throws. Each axis is compared separately within EPS.
     */
    fun ptsAreEqual(pt1:LatLng?, pt2:LatLng?):Boolean{
        return ((abs(pt1!!.longitude -pt2!!.longitude)<EPS) && (abs(pt1.latitude -pt2.latitude)<EPS))
    }


    // To find orientation of ordered triplet (a, b, c).
    // The function returns following values
    // 0 --> a, b and c are colinear
    // 1 --> Clockwise
    // 2 --> Counterclockwise
     fun orientation(a: LatLng, b: LatLng, c: LatLng):Int{
        // This is the cross product of ab and bc. It is in squared degrees, so it is divided by
        // the length of ab to compare the distance of c from the line against EPS.
        val value=(b.latitude -a.latitude)*(c.longitude -b.longitude)-(b.longitude -a.longitude)*(c.latitude -b.latitude)
        if(abs(value)<=EPS*hypot(b.latitude -a.latitude, b.longitude -a.longitude)){
            return  0
        }
        return if(value>0) 1 else 2 // clock or counterclock wise
    }

    // Checks if point c is colinear with a and b and lies on
    // line segment 'ab'
     fun pointOnLine(a: LatLng,b:LatLng,c:LatLng):Boolean{
        if(orientation(a,b,c)==0){
            // The bounds are inclusive, so an endpoint counts as lying on the segment.
            if( min(a.longitude, b.longitude) <= c.longitude && c.longitude <= Math.max(a.longitude, b.longitude) &&
                    min(a.latitude, b.latitude) <= c.latitude && c.latitude <= Math.max(a.latitude, b.latitude)){
                return true
            }
        }
        return false
    }

    // The function that returns true if the line segment 'p1p2'
    // and 'p3p4' intersect.
    fun doIntersect(p1:LatLng,p2:LatLng,p3:LatLng,p4:LatLng):Boolean{
        // Find the four orientations needed for general and
        // special cases
        val o1 = orientation(p1, p2, p3)
        val o2 = orientation(p1, p2, p4)
        val o3 = orientation(p3, p4, p1)
        val o4 = orientation(p3, p4, p2)
        // General case
        if (o1 != o2 && o3 != o4)
            // Each segment's endpoints fall on opposite sides of the other segment's line.
            return true
        // Special Cases
        // p1, p2 and p3 are colinear and p3 lies on segment p1p2
        if (o1 == 0 && pointOnLine(p1, p2, p3)) return true
        // p1, p2 and p4 are colinear and p4 lies on segment p1p2
        if (o2 == 0 && pointOnLine(p1, p2, p4)) return true
        // p3, p4 and p1 are colinear and p1 lies on segment p3p4
        if (o3 == 0 && pointOnLine(p3, p4, p1)) return true
        // p3, p4 and p2 are colinear and p2 lies on segment p3p4
        return o4 == 0 && pointOnLine(p3, p4, p2)
    }

    /*
   * returns 3-->all four points equal, 2-->both endpoints shared (overlap), 1-->one shared endpoint (touch), 0-->no shared endpoint
   * */
    fun segmentCommonEndpoints(p1:LatLng,p2:LatLng,p3:LatLng,p4:LatLng,pt1:LatLng?,pt2:LatLng?):Int {
        // Result 3 means both segments collapse to the same single point.
        if (ptsAreEqual(p1, p2) && ptsAreEqual(p2, p3) && ptsAreEqual(p3, p4)) {
            return 3
        } else if (ptsAreEqual(p1, p3)) {
            if (ptsAreEqual(p2, p4)) {
                return 2
            } else {
                return 1
            }
        } else if (ptsAreEqual(p1, p4)) {
            if (ptsAreEqual(p2, p3)) {
                return 2
            } else {
                return 1
            }
        } else if (ptsAreEqual(p2, p3)) {
            if (ptsAreEqual(p1, p4)) {
                return 2
            } else {
                return 1
            }
        } else if (ptsAreEqual(p2, p4)) {
            if (ptsAreEqual(p1, p3)) {
                return 2
            } else {
                return 1
            }
        } else return 0
    }

    /*
        returns 0->no common point, 1->single common point (for crossing segments it is written to pt1), 2-->overlap
    * */
    fun segment_segment_intersection(p1:LatLng,p2:LatLng,p3:LatLng,p4:LatLng,pt1:LatLng?,pt2:LatLng?):Int{
        var pt11=LatLng()
        var pt22=LatLng()
        /******** if line segments intersect *********/
        if(doIntersect(p1, p2, p3, p4))
        {
            /************** get common end points ************************/
            val common_end_pts_type = segmentCommonEndpoints(p1, p2, p3, p4,
                pt11, pt22)

            // Flag is set when either segment is a single point. A shared endpoint is then the
            // only common point.
            val end_pt_flag = if ( (ptsAreEqual(p1,p2) ||
                        ptsAreEqual(p3,p4))) 1 else 0
            if (common_end_pts_type ==3)
                return 1
            else if (common_end_pts_type == 2)
                return 2
            else if ((common_end_pts_type == 1)
            && (end_pt_flag!=0))
                return 1

            /************** if the segments are colinear ***************************/

            else if (((orientation(p1,p2,p3)==0) && (orientation(p1,p2,p4)==0))){
                // first and second become the ends of the overlap. If p3p4 lies inside p1p2, they
                // are p3 and p4. If p1p2 lies inside p3p4, they are p1 and p2. Otherwise they are
                // the end of each segment that lies inside the other.
                var first = p3
                var second = p2
                if (pointOnLine(p1,p2,p3) && pointOnLine(p1,p2,p4)){
                    second = p4
                }
                else if (pointOnLine(p3,p4,p1) && pointOnLine(p3,p4,p2)){
                    first = p1
                }
                else {
                    first = if (pointOnLine(p1,p2,p3)) p3 else p4
                    if (pointOnLine(p3,p4,p1))
                        second = p1
                }
                // The overlap shrinks to one point when collinear segments only meet end to end.
                if (ptsAreEqual(first,second))
                    return 1
                else
                    return 2
            }
            else
            {
                /*************** intersecting line segments with non equal end points ********/

                var m1: Double
                var b1: Double

                var m2: Double
                var b2: Double

                var x: Double
                var y: Double

                /***************** if first segment parallel to Y axis ************/

                if (abs(p2.longitude - p1.longitude) < EPS)
                {
                    // The first segment has constant longitude, so the crossing takes p1's
                    // longitude and gets its latitude from the second segment's line.
                    m2 = (p4.latitude - p3.latitude) /
                            (p4.longitude - p3.longitude)
                    b2 = p3.latitude - m2 * p3.longitude

                    // pt1 must be non-null here. The result is written into it, not returned.
                    pt1!!.longitude =p1.longitude
                    pt1.latitude =
                        m2 * p1.longitude + b2

                    return 1
                }
                /***************** if second segment parallel to Y axis ***********/

                else if (abs(p4.longitude - p3.longitude) < EPS)
                {
                    m1 = (p2.latitude - p1.latitude) /
                            (p2.longitude - p1.longitude)
                    b1 = p1.latitude - m1 * p1.longitude

                    pt1!!.longitude=p3.longitude
                    pt1.latitude = m1 * p3.longitude + b1

                    return 1
                }
                else
                {
                    /**************** if none of the segment is parallel with Y axis ******/

                    m1 = (p2.latitude - p1.latitude) /
                            (p2.longitude - p1.longitude)
                    m2 = (p4.latitude - p3.latitude) /
                            (p4.longitude - p3.longitude)

                    b1 = p1.latitude - m1 * p1.longitude
                    b2 = p3.latitude - m2 * p3.longitude

                    // This solves m1*x+b1 = m2*x+b2. For m1=1, b1=0, m2=-1 and b2=2, x=1 and
                    // y=(2-0)/2=1.
                    x = (b2 - b1) / (m1 - m2);
                    y = (m1 * b2 - m2 * b1) / (m1 - m2)

                    pt1!!.longitude = x
                    pt1.latitude = y

                    return 1
                }
            }
        }
        // When the segments do not meet, pt1 is left unchanged.
        return 0
    }
}
