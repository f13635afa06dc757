package de.jalmetix.interfaces;

/*
 *  Listener type of the download, check and delete registrations in RMTopoDownloadsManager.
 */
public interface IRMCoverages {
}
