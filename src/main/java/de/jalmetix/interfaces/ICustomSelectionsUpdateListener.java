package de.jalmetix.interfaces;

/*
 *  Listener type kept by RMTopoDownloadsManager for changes of the custom selections.
 */
public interface ICustomSelectionsUpdateListener {
}
