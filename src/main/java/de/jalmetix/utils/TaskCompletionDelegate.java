package de.jalmetix.utils;

import android.os.AsyncTask;

public interface TaskCompletionDelegate {

    /**
     * The finished task, or null when nothing had to be run.
     */
    public void onTaskCompleted(AsyncTask<?, ?, ?> task);
}
