/*
 * Callback that receives each new connection state as a DSUtils.CaligooConnectionState.
 */
package de.jalmetix.ds.utils;

public interface CaligooConnectionStateListener
{
	void onCaligooConnectionStateChanged(DSUtils.CaligooConnectionState state);
}
