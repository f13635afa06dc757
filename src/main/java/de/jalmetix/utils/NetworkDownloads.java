package de.jalmetix.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import de.jalmetix.interfaces.INetworkRequestCallback;
import de.jalmetix.scarpedAPI.NetworkFileUpdateCheckResult;

/**
 * File downloads for the Downloads screen. The URLs come from the caller (the download server's
 * address is the engine's html base URL, a setting; any URL a URLConnection opens works: http(s)
 * or file). Everything is keyed by the local file path: the file info found online is kept in
 * the preferences (FileSizeOnline, FileSizeOnlineLastCheck, FileMD5SumOnline), and a finished
 * download records the online version it got (FileMD5SumLocal). The version of a file online is
 * the MD5 sum of its size and modification date. The listeners are told on the main thread.
 */
public final class NetworkDownloads {

	private static final String INFO_THREAD = "NetworkDownloads";
	private static final int BUFFER_SIZE = 64 * 1024;
	private static final long PROGRESS_INTERVAL_MILLIS = 200;

	private static final List<INetworkRequestCallback> sListeners = new CopyOnWriteArrayList<INetworkRequestCallback>();
	/** Local path -> progress 0..1 of the downloads that run. */
	private static final Map<String, Float> sProgress = new ConcurrentHashMap<String, Float>();
	/** Local paths whose download is to stop. */
	private static final Map<String, Boolean> sStopRequested = new ConcurrentHashMap<String, Boolean>();

	private NetworkDownloads() {
	}

	public static void registerRequestListener(INetworkRequestCallback listener) {
		if (!sListeners.contains(listener)) {
			sListeners.add(listener);
		}
	}

	public static void unregisterRequestListener(INetworkRequestCallback listener) {
		sListeners.remove(listener);
	}

	public static boolean isDownloading(String filepath) {
		return sProgress.containsKey(filepath);
	}

	/** 0..1 while the file downloads, -1 otherwise. */
	public static float getProgress(String filepath) {
		Float progress = sProgress.get(filepath);
		return progress == null ? -1 : progress;
	}

	public static void stopDownload(String filepath) {
		if (sProgress.containsKey(filepath)) {
			sStopRequested.put(filepath, true);
		}
	}

	/**
	 * Looks up size and date of the file online (the stored info when it was checked less than
	 * maxAgeSeconds ago) and reports how the local copy at filepath stands.
	 */
	public static void getFileInfoAsync(final String url, final String filepath, final long maxAgeSeconds) {
		CommonUtils.runOnBackgroundThread(INFO_THREAD, new Runnable() {
			@Override
			public void run() {
				final NetworkFileUpdateCheckResult result = checkFile(url, filepath, maxAgeSeconds);
				CommonUtils.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						for (INetworkRequestCallback listener : sListeners) {
							listener.onFileUpdateCheckComplete(filepath, result);
						}
					}
				});
			}
		});
	}

	/** Downloads url to filepath (through filepath + ".part"); a running download of it is left alone. */
	public static void downloadFile(final String url, final String filepath) {
		if (sProgress.containsKey(filepath)) {
			return;
		}
		sProgress.put(filepath, 0f);
		sStopRequested.remove(filepath);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean success = download(url, filepath);
				sProgress.remove(filepath);
				sStopRequested.remove(filepath);
				CommonUtils.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						for (INetworkRequestCallback listener : sListeners) {
							if (success) {
								listener.onDownloadSuccess(filepath);
							} else {
								listener.onDownloadFailure(filepath);
							}
						}
					}
				});
			}
		}, "Download " + new File(filepath).getName()).start();
	}

	private static NetworkFileUpdateCheckResult checkFile(String url, String filepath, long maxAgeSeconds) {
		long lastCheck = PreferenceKeys.get(PreferenceKeys.FileSizeOnlineLastCheck, filepath);
		if (lastCheck == 0 || System.currentTimeMillis() - lastCheck >= maxAgeSeconds * 1000) {
			URLConnection connection = null;
			try {
				connection = open(url, true);
				storeOnlineInfo(filepath, connection);
			} catch (FileNotFoundException e) {
				PreferenceKeys.put(PreferenceKeys.FileSizeOnlineLastCheck, filepath, 0L);
				return NetworkFileUpdateCheckResult.FileDoesNotExist;
			} catch (IOException e) {
				return NetworkFileUpdateCheckResult.CheckFailed;
			} finally {
				close(connection);
			}
		}
		if (!new File(filepath).exists()) {
			return NetworkFileUpdateCheckResult.FileNotDownloaded;
		}
		String local = PreferenceKeys.get(PreferenceKeys.FileMD5SumLocal, filepath);
		return local.equals(PreferenceKeys.get(PreferenceKeys.FileMD5SumOnline, filepath))
				? NetworkFileUpdateCheckResult.FileUpToDate : NetworkFileUpdateCheckResult.FileOutdated;
	}

	private static boolean download(String url, String filepath) {
		File target = new File(filepath);
		File part = new File(filepath + ".part");
		URLConnection connection = null;
		try {
			connection = open(url, false);
			String version = storeOnlineInfo(filepath, connection);
			long size = connection.getContentLengthLong();
			File dir = target.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			long done = 0;
			long lastReport = 0;
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				int n;
				while ((n = in.read(buffer)) >= 0) {
					if (sStopRequested.containsKey(filepath)) {
						throw new IOException("stopped");
					}
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					if (size > 0 && now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
						lastReport = now;
						reportProgress(filepath, (float) done / size);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (target.exists() && !target.delete()) {
				throw new IOException("can't replace " + filepath);
			}
			if (!part.renameTo(target)) {
				throw new IOException("can't write " + filepath);
			}
			PreferenceKeys.put(PreferenceKeys.FileMD5SumLocal, filepath, version);
			return true;
		} catch (IOException e) {
			part.delete();
			return false;
		} finally {
			close(connection);
		}
	}

	private static void reportProgress(final String filepath, final float progress) {
		sProgress.put(filepath, progress);
		CommonUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				for (INetworkRequestCallback listener : sListeners) {
					listener.onDownloadProgressUpdate(filepath, progress);
				}
			}
		});
	}

	/**
	 * Connects; a missing file (or HTTP 404/410) throws FileNotFoundException. Dot segments are resolved first, as
	 * web clients do ("html/../x.zip" names x.zip even where no html folder exists).
	 */
	private static URLConnection open(String url, boolean headOnly) throws IOException {
		URLConnection connection = URI.create(url).normalize().toURL().openConnection();
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) connection;
			if (headOnly) {
				http.setRequestMethod("HEAD");
			}
			int code = http.getResponseCode();
			if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
				throw new FileNotFoundException(url);
			}
			if (code >= 400) {
				throw new IOException("HTTP " + code + " for " + url);
			}
		} else {
			connection.connect();
		}
		return connection;
	}

	/** Stores size, check time and version of the file online; returns the version. */
	private static String storeOnlineInfo(String filepath, URLConnection connection) {
		long size = connection.getContentLengthLong();
		long modified = connection.getLastModified();
		String version = md5(size + ":" + modified);
		PreferenceKeys.put(PreferenceKeys.FileSizeOnline, filepath, size);
		PreferenceKeys.put(PreferenceKeys.FileSizeOnlineLastCheck, filepath, System.currentTimeMillis());
		PreferenceKeys.put(PreferenceKeys.FileMD5SumOnline, filepath, version);
		return version;
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void close(URLConnection connection) {
		if (connection instanceof HttpURLConnection) {
			((HttpURLConnection) connection).disconnect();
		} else if (connection != null) {
			// a file connection holds its stream open from connect() on
			try {
				connection.getInputStream().close();
			} catch (IOException e) {
				// already closed or gone
			}
		}
	}
}
