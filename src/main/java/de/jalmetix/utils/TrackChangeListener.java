package de.jalmetix.utils;

/*
 *  Receives the edits made in the track rename, comment and type dialogs.
 */
public interface TrackChangeListener {

    public void onNameChanged(String name);

    public void onCommentChanged(String comment);

    public void onTypeChanged(int type);
}
