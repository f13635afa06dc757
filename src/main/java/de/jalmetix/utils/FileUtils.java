/*
 * Copies a file through an 8 KB buffer, first creating the target's missing parent folders, and
 * reports failure as false instead of throwing.
 */
package de.jalmetix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Copies the file, creating the target's folder; returns whether the copy was made.
	 */
	public static boolean copyFile(String sourcePath, String targetPath) {
		File target = new File(targetPath);
		File folder = target.getParentFile();
		// A bare file name has no parent folder and skips this; if mkdirs fails, nothing is opened
		// and false is returned.
		if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
			return false;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(sourcePath);
			out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int n;
			// read gives -1 at end of file, which ends the loop.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// A failing close is only printed, so a copy already reported true stays true.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
