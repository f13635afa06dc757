package de.jalmetix.interfaces

/**
 * Reports a screenshot's outcome: a file path on success, a string on failure.
 */
interface ITakeScreenshot {
    abstract fun onScreenshotReady(filepath: String)
    abstract fun onScreenshotFailed(what: String)
}
