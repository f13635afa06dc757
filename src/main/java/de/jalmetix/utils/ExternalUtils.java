/*
 * Calls two static methods of an optional class, found by name through reflection and resolved
 * once when the class loads. When the class or a method is absent, or a call fails, the wrappers
 * return an empty title or a null intent instead of throwing.
 */
package de.jalmetix.utils;

import android.content.Intent;

import java.lang.reflect.Method;

public class ExternalUtils {
	private static final Class<?> externalUtilsClass;
	private static Method externalgetCurrentRegionTitleMethod = null;
	private static Method externalgetWebcamIntentMethod = null;
	
	static {
		Class<?> content = null;
		try {
			// A failed lookup is swallowed and leaves the class null, which disables both
			// wrappers.
			content = Class.forName("de.jalmetix.external.ExternalUtils");
		} catch (Exception e) {
		}
		externalUtilsClass = content;

		if (externalUtilsClass != null) {
			try {
				externalgetCurrentRegionTitleMethod = externalUtilsClass.getMethod("getCurrentRegionTitle");
			} catch (java.lang.NoSuchMethodException e) {
				e.printStackTrace();
			}
			
			try {
				externalgetWebcamIntentMethod = externalUtilsClass.getMethod("getWebcamIntent", String.class);
			} catch (java.lang.NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static String getCurrentRegionTitle() {
		String result = "";
		
		if (externalgetCurrentRegionTitleMethod != null) {
			try {
				result = (String) externalgetCurrentRegionTitleMethod.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		return result;
	}
	
	/**
	 * Callers must handle null when no external implementation is present.
	 */
	public static Intent getWebcamIntent(String cameraName) {
		Intent result = null;
		
		if (externalgetWebcamIntentMethod != null) {
			try {
				result = (Intent) externalgetWebcamIntentMethod.invoke(null, cameraName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
