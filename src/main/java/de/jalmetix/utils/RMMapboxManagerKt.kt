/*
 * Adds MapboxMap extensions that remove sources or insert layers while swallowing any Throwable,
 * so a failed removal returns null and a failed insertion does nothing.
 */
@file:JvmName("RMMapboxManagerKt")

package de.jalmetix.utils

import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.sources.Source

fun MapboxMap.removeSourceNoThrow(sourceID: String): Source? = try { removeSource(sourceID) } catch (e: Throwable) { null }

fun MapboxMap.addLayerBelowNoThrow(layer: Layer, below: String) { try { addLayerBelow(layer, below) } catch (e: Throwable) {} }

fun MapboxMap.addLayerAboveNoThrow(layer: Layer, above: String) { try { addLayerAbove(layer, above) } catch (e: Throwable) {} }
