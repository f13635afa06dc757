package de.jalmetix.interfaces;

import de.jalmetix.scarpedAPI.NetworkFileUpdateCheckResult;

/*
 *  Progress and results of the file downloads and update checks of NetworkDownloads.
 */
public interface INetworkRequestCallback {

    public void onDownloadSuccess(String filename);

    public void onDownloadFailure(String filename);

    public void onDownloadProgressUpdate(String filename, float progress);

    public void onFileUpdateCheckComplete(String filename, NetworkFileUpdateCheckResult result);
}
