/*
 * Builds a new RMTopoManager on every invoke and caches no instance.
 */
package de.jalmetix.utils

@Suppress("EXPERIMENTAL_OVERRIDE")
// creates the RMTopoManager instance
internal object RMTopoManagerInstanceFactory: () -> RMTopoManager {

    override operator fun invoke(): RMTopoManager
    {
        return RMTopoManager()
    }

}
