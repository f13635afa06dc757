/*
 * Callback reporting a click, identified by an integer ID chosen by the caller.
 */
package de.jalmetix.ds.utils;

public interface IClickCallback
{
	public void onClicked(int id);
}
