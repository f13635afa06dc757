package de.jalmetix.utils

/**
 * The Kotlin files of this package name the app's Application `Application`: it is ScarpedApp.
 */
typealias Application = ScarpedApp
