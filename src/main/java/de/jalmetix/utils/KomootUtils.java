package de.jalmetix.utils;

import android.app.Activity;

import java.util.ArrayList;

import de.jalmetix.interfaces.IKomootServerRequestsCallback;
import de.jalmetix.interfaces.IOperationDone;
import de.jalmetix.scarpedAPI.IntArray;
import de.jalmetix.scarpedAPI.KomootServerRequests;
import de.jalmetix.scarpedAPI.KomootServerRequests.ResultBase;
import de.jalmetix.scarpedAPI.ScarpedApplication;
import de.jalmetix.scarpedAPI.TrackManagerAPI;

/**
 * Komoot tours: list updates, tour downloads and uploads through the engine's
 * KomootServerRequests, run one after the other on a background thread. The results go to the
 * IKomootServerRequestsCallbacks registered with ScarpedApp, on the main thread.
 */
public final class KomootUtils {

	private static final String THREAD_NAME = "Komoot";

	private static volatile boolean sToursListUpdateRunning = false;
	private static int sToursDownloading = 0;

	private KomootUtils() {
	}

	private static ScarpedApplication engine() {
		return ScarpedApp.getInstance().getScarpedApp();
	}

	private static KomootServerRequests requests() {
		return engine().getServerCommunicationAPI().getKomootServerRequests();
	}

	/**
	 * Makes the requests act for the logged-in Komoot account, asking for it first when there is
	 * none; done runs once the account is set.
	 */
	public static void setUserAccessToken(Activity activity, final IOperationDone done) {
		IOperationDone setAndRun = new IOperationDone() {
			@Override
			public void operationDone() {
				setUserAccessToken(KomootOAuth.getUser(), KomootOAuth.getAccessToken());
				done.operationDone();
			}
		};
		if (KomootOAuth.isLoggedIn()) {
			setAndRun.operationDone();
		} else {
			KomootOAuth.login(activity, setAndRun);
		}
	}

	/** ("", "") logs out. */
	public static void setUserAccessToken(String user, String accessToken) {
		requests().setUserAccessToken(user, accessToken);
	}

	public static boolean isToursListUpdateRunning() {
		return sToursListUpdateRunning;
	}

	public static synchronized boolean isTourDownloading() {
		return sToursDownloading > 0;
	}

	/** Adds the account's tours that are not here yet as tracks. */
	public static void updateTrackLists() {
		sToursListUpdateRunning = true;
		CommonUtils.runOnBackgroundThread(THREAD_NAME, new Runnable() {
			@Override
			public void run() {
				IntArray erroneous = new IntArray();
				final ResultBase result = requests().updateToursList(trackManagerAPI(), erroneous);
				final ArrayList<Integer> erroneousTours = new ArrayList<Integer>();
				for (int i = 0; i < erroneous.size(); i++) {
					erroneousTours.add(erroneous.get(i));
				}
				forgetRejectedToken(result);
				CommonUtils.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						sToursListUpdateRunning = false;
						for (IKomootServerRequestsCallback listener : listeners()) {
							listener.onToursListUpdated(result, erroneousTours);
						}
					}
				});
			}
		});
	}

	/** Brings the track of a tour to the tour's state on Komoot. */
	public static void completeTourDownload(final int trackId) {
		synchronized (KomootUtils.class) {
			sToursDownloading++;
		}
		CommonUtils.runOnBackgroundThread(THREAD_NAME, new Runnable() {
			@Override
			public void run() {
				final ResultBase result = requests().completeTourDownload(trackManagerAPI(), trackId);
				forgetRejectedToken(result);
				CommonUtils.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						synchronized (KomootUtils.class) {
							sToursDownloading--;
						}
						for (IKomootServerRequestsCallback listener : listeners()) {
							listener.onCompleteTourDownload(result, trackId);
						}
					}
				});
			}
		});
	}

	/** Uploads the track as a tour of the account. */
	public static void uploadTrack(final int trackId) {
		CommonUtils.runOnBackgroundThread(THREAD_NAME, new Runnable() {
			@Override
			public void run() {
				final ResultBase result = requests().uploadTour(trackManagerAPI(), trackId);
				forgetRejectedToken(result);
				if (result.getCode() >= 400) {
					CommonUtils.presentMessage(result.getErrorMessage(), true);
				} else {
					CommonUtils.presentMessage(CommonUtils.translateString("KomootUploadDone"));
				}
				CommonUtils.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						for (IKomootServerRequestsCallback listener : listeners()) {
							listener.onCompleteTourUpload(result, trackId);
						}
					}
				});
			}
		});
	}

	private static TrackManagerAPI trackManagerAPI() {
		return engine().getTrackManagerAPI();
	}

	private static Iterable<IKomootServerRequestsCallback> listeners() {
		return ScarpedApp.getInstance().getKomootServerRequestsListeners();
	}

	/** A token Komoot refuses is dropped, so the next request asks for the account again. */
	private static void forgetRejectedToken(ResultBase result) {
		if (result.getCode() == 401) {
			KomootOAuth.logoutKomootUser(null);
		}
	}
}
