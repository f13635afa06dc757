/*
 * Builds a translucent vertical panel with one row per file in the persistents' audio folder and
 * adds it to the given container. mPlayer and mPlayingRow together describe the single current
 * playback. toggle always stops that playback first, then starts the tapped file unless its row
 * was the one playing. stop is the one place that releases the player and restores the row's play
 * prefix.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * A player for the content's audio files (persistents folder "audio"), laid over a screen: one row
 * per file; a tap plays it, a second tap (or another file) stops it.
 */
public class AudioPlayerOverlay {

	private static final String TAG = "AudioPlayerOverlay";
	/**
	 * Row text is this prefix plus the file name; stop and toggle swap it for STOP and back.
	 */
	private static final String PLAY = "\u25B6 ";
	private static final String STOP = "\u25A0 ";

	private final ViewGroup mContainer;
	private final LinearLayout mPlayerView;
	private MediaPlayer mPlayer;
	private TextView mPlayingRow;

	public AudioPlayerOverlay(ViewGroup overlayContainer) {
		mContainer = overlayContainer;
		Context context = overlayContainer.getContext();

		mPlayerView = new LinearLayout(context);
		mPlayerView.setOrientation(LinearLayout.VERTICAL);
		mPlayerView.setBackgroundColor(Color.argb(160, 0, 0, 0));

		// listFiles gives null when the folder is missing, which leaves the panel empty rather
		// than failing.
		File[] files = new File(ScarpedApp.getInstance().getPersistentsPath() + "audio/").listFiles();
		if (files != null) {
			// Files sort by path, so rows appear in alphabetical order of name within the folder.
			Arrays.sort(files);
			int padding = Math.round(CommonUtils.convertDpToPixel(8));
			for (final File file : files) {
				final TextView row = new TextView(context);
				row.setTextColor(Color.WHITE);
				row.setPadding(padding, padding, padding, padding);
				row.setText(PLAY + file.getName());
				// The tag keeps the File, so toggle and stop can rebuild the row text and find the
				// path.
				row.setTag(file);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggle(row);
					}
				});
				mPlayerView.addView(row);
			}
		}

		ViewGroup.LayoutParams params;
		// Only a RelativeLayout can pin the panel to the bottom; other containers get plain
		// width-filling params.
		if (overlayContainer instanceof RelativeLayout) {
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params = relativeParams;
		} else {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		overlayContainer.addView(mPlayerView, params);
	}

	private void toggle(TextView row) {
		// Must be read before stop(), which clears mPlayingRow.
		boolean wasPlaying = row == mPlayingRow;
		stop();
		if (wasPlaying) {
			return;
		}
		File file = (File) row.getTag();
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(file.getAbsolutePath());
			player.prepare();
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Can't play " + file, e);
			player.release();
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Reaching the end resets the row and frees the player, exactly as a second tap
				// does.
				stop();
			}
		});
		player.start();
		// The fields are set only after start succeeds, so stop never sees a half-set player.
		mPlayer = player;
		mPlayingRow = row;
		row.setText(STOP + file.getName());
	}

	private void stop() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		if (mPlayingRow != null) {
			mPlayingRow.setText(PLAY + ((File) mPlayingRow.getTag()).getName());
			mPlayingRow = null;
		}
	}

	/** Stops playing and takes the player off the screen. */
	public void clear() {
		stop();
		mContainer.removeView(mPlayerView);
	}
}
