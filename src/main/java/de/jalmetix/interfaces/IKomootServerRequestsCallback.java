/*
 * Three callbacks, each handing over a KomootServerRequests.ResultBase: one with a list of tour
 * ids, and two with the single tour id downloaded or uploaded.
 */
package de.jalmetix.interfaces;

import java.util.ArrayList;

import de.jalmetix.scarpedAPI.KomootServerRequests;

public interface IKomootServerRequestsCallback {

    public void onToursListUpdated(KomootServerRequests.ResultBase result, ArrayList<Integer> tourIds);

    public void onCompleteTourDownload(KomootServerRequests.ResultBase result, int tourId);

    public void onCompleteTourUpload(KomootServerRequests.ResultBase result, int tourId);
}
