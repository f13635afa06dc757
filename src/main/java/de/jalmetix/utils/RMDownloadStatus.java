/*
 * Four states of a download: incomplete, completed, downloading, deleted.
 */
package de.jalmetix.utils;

public enum RMDownloadStatus {
    Incomplete,
    Completed,
    Downloading,
    Deleted
}
