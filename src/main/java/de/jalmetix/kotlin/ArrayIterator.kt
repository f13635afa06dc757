/*
 * Adapts any indexed container to Kotlin's Iterator through a size function and a get function.
 */
package de.jalmetix.kotlin

class ArrayIterator<A, T>(val array: A, val size: (A) -> Long, val get: (A, Int) -> T, var currentIndex : Long = 0) : Iterator<T> {
    override fun hasNext(): Boolean
    {
        // size is called anew on each check, so the bound follows the container's current size.
        return currentIndex<size(array)
    }

    override fun next(): T
    {
        // The post-increment passes the current index to get and then advances it.
        return get(array, currentIndex++.toInt())
    }
}
