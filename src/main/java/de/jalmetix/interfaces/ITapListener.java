/*
 * Tap and long-tap callbacks, each overloaded for float and for int coordinates.
 */
package de.jalmetix.interfaces;

public interface ITapListener {

    public void onTap(float x, float y);

    public void onTap(int x, int y);

    public void onLongTap(float x, float y);

    public void onLongTap(int x, int y);
}
