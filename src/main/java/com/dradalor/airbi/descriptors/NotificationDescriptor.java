/*
 * Immutable value holder: the constructor sets title, text, tap intent and icon resource id once,
 * no setters exist, and the getters hand the same values back.
 */
package com.dradalor.airbi.descriptors;

import android.content.Intent;

/**
 * Content of the notification shown while ABConnectivityService runs in the foreground.
 */
public class NotificationDescriptor {

	private String title;
	private String text;
	/**
	 * The same Intent reference is returned by getIntent, not a copy, so a caller's changes to it
	 * show here too.
	 */
	private Intent intent;
	private int imageResourceId;

	public NotificationDescriptor(String title, String text, Intent intent, int imageResourceId) {
		this.title = title;
		this.text = text;
		this.intent = intent;
		this.imageResourceId = imageResourceId;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public Intent getIntent() {
		return intent;
	}

	public int getImageResourceId() {
		return imageResourceId;
	}
}
