/*
 * Keeps a fixed cycle of tile layer types and builds a tile URL for a chosen layer by filling a
 * template. setMetgisKey must be called before getMetgisTileSourceURL, because the key is forced
 * non-null there and an unset key throws.
 */
package de.jalmetix.utils

import java.util.Collections

object MetGisWebSourceTileLayer {

    public var mMetgisKey:String?=null
    enum class LayerType{
        wind,
        precipitation,
        fresh_snow,
        cloudiness,
        temperature,
        none
    }
    /**
     * The order the next-layer lookup walks through; none is not part of it.
     */
    private val layerOrder:ArrayList<LayerType> = ArrayList(5)

    init {
        layerOrder.add(LayerType.temperature)
        layerOrder.add(LayerType.precipitation)
        layerOrder.add(LayerType.fresh_snow)
        layerOrder.add(LayerType.wind)
        layerOrder.add(LayerType.cloudiness)
    }
    /**
     * Returns a copy, so callers cannot reorder the shared cycle.
     */
    fun getOrderedLayerTypes():ArrayList<LayerType>{return ArrayList(layerOrder)}
    fun getLayerName(layerType:LayerType):String{
        return layerType.name
    }
    /**
     * Wraps around: cloudiness at index 4 gives (4+1)%5 = 0, which is temperature. A type that is
     * not in the order, such as none, also gives 0.
     */
    fun getNextLayerTypeIndex(currentLayerType: LayerType): Int {
        var nextLayerIndex=0
        for(index in layerOrder.indices){
            if(layerOrder[index]==currentLayerType){
                nextLayerIndex=(index+1)%layerOrder.size
                break
            }
        }
        return nextLayerIndex
    }

    fun setMetgisKey(key:String){
        mMetgisKey=key
    }

    /*
     * index is zero based, the layer name uses index + 1
     * */
    private var url:String = "http://tiles.metgis.com/tiles-demo/tiles.py/{layer}/{z}/{x}/{y}.png?key={key}"

    private val layerKeys:Map<LayerType,String>

    init{
        val map=HashMap<LayerType,String>()
        map[LayerType.wind]="wind"
        map[LayerType.precipitation]="hr_p"
        map[LayerType.fresh_snow]="hr_sn"
        map[LayerType.cloudiness]="tcdcprs"
        map[LayerType.temperature]="tmp2m"
        layerKeys= Collections.unmodifiableMap(map)
    }
    /**
     * For precipitation with index 0, {layer} becomes hr_p_1 and {key} is filled, while {z}, {x}
     * and {y} stay in the string.
     */
    fun getMetgisTileSourceURL(layerType: LayerType, index:Int):String{
        var urlTemp=url.replace("{layer}", layerKeys.get(layerType)+ "_"+ (index+1).toString())
        urlTemp=urlTemp.replace("{key}", mMetgisKey!!)
        return urlTemp
    }

}
