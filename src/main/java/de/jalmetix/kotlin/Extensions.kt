package de.jalmetix.kotlin

import de.jalmetix.scarpedAPI.FlightPlanPoints
import de.jalmetix.scarpedAPI.FlightPlannerAPI
import de.jalmetix.scarpedAPI.FloatArray
import de.jalmetix.scarpedAPI.SizeTypeArray

/**
 * In each lambda, the first parameter is the array and the second is the Int index.
 */
fun FlightPlanPoints.iterator(): ArrayIterator<FlightPlanPoints, FlightPlannerAPI.FlightPlan.Point>
{
    return ArrayIterator(this, { it.size() }, { array, index -> array.get(index) } )
}

fun FloatArray.iterator(): ArrayIterator<FloatArray, Float>
{
    return ArrayIterator(this, { it.size() }, { array, index -> array.get(index) } )
}

fun SizeTypeArray.iterator(): ArrayIterator<SizeTypeArray, Long>
{
    return ArrayIterator(this, { it.size() }, { array, index -> array.get(index) } )
}
