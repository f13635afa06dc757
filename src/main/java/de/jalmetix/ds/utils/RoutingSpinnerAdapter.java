/*
 * Feeds a Spinner from a wrapped ArrayAdapter of strings. The list holds an optional "chosen
 * freely" entry, then an optional current-position entry, then the given routing point names, in
 * that order. The two setters flip a flag and rebuild the shared string list, and the base adapter
 * then notifies the observers registered through this class. Display calls are delegated to the
 * base adapter. getItem and getItemType turn a spinner position back into a routing point index or
 * a marker for one of the leading entries.
 */
package de.jalmetix.ds.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import de.jalmetix.dssbase.R;
import de.jalmetix.utils.ScarpedApp;

import java.util.ArrayList;
import java.util.List;

/**
 * @brief Utility class to use in Spinner elements to allow selecting "chosen freely", the current user position and routing points.
 **/
public class RoutingSpinnerAdapter implements SpinnerAdapter {

    /**
     * Kinds of entry reported by getItemType for a spinner position.
     */
    public enum SpinnerItemType {
        ChosenFreely,
        UserPos,
        RoutingPoint
    }

    /**
     * By default the current-position entry is shown and the "chosen freely" entry is hidden;
     * together these flags decide how many entries come before the routing points (see getOffset).
     */
    private boolean allowUserPos = true;
    private boolean freelyChosen = false;

    /**
     * The ArrayAdapter holds this same list object, so updateBaseAdapterStrings must change it in
     * place; assigning a new list here would leave the base adapter showing the old one.
     */
    private ArrayList<String> baseAdapterStrings = new ArrayList<>();
    private ArrayAdapter<String> baseAdapter;
    /**
     * Held by reference, so changes made by the caller appear only after the next rebuild, which
     * happens only when a setter actually changes a flag.
     */
    private List<String> routingPointNames;

    private Resources res = ScarpedApp.getInstance().getResources();

    public RoutingSpinnerAdapter(Context context, int resource, @NonNull List<String> routingPointNames) {
        // The base adapter must exist before updateBaseAdapterStrings runs, because that method
        // calls notifyDataSetChanged on it.
        baseAdapter = new ArrayAdapter<String>(context, resource, baseAdapterStrings);
        this.routingPointNames = routingPointNames;
        updateBaseAdapterStrings();
    }

    private void updateBaseAdapterStrings() {
        // The order built here (chosen freely, current position, routing points) must match
        // getOffset and getItem, which assume that order when mapping positions.
        baseAdapterStrings.clear();
        if (freelyChosen) baseAdapterStrings.add(res.getString(R.string.ChosenFreely));
        if (allowUserPos) baseAdapterStrings.add(res.getString(R.string.CurrentPosition));
        baseAdapterStrings.addAll(routingPointNames);
        baseAdapter.notifyDataSetChanged();
    }

    /**
     * @brief Mark if there should be a selectable item for the current user location
     * @param allowUserPos true: Display current user position item
     * @return Index of the last item before the routing points or -1
     */
    public int setAllowUserPos(boolean allowUserPos) {
        // Rebuilds and notifies only on an actual change, so repeated calls with the same value
        // leave observers alone.
        if (this.allowUserPos != allowUserPos) {
            this.allowUserPos = allowUserPos;
            updateBaseAdapterStrings();
        }

        // Example: with both leading entries shown the offset is 2, so 1 is returned (the
        // current-position entry); with both hidden it returns -1.
        return getOffset() - 1;
    }

    /**
     * @brief Mark whether to add an additional value that shows "Chosen freely"
     * @param freelyChosen true: Display chosen freely item, false: Hide it
     * @return Item number of ChosenFreely if available or -1
     */
    public int setPointFreelyChosen(boolean freelyChosen) {
        if (this.freelyChosen != freelyChosen) {
            this.freelyChosen = freelyChosen;
            updateBaseAdapterStrings();
        }

        return this.freelyChosen ? 0 : -1;
    }

    /**
     * Counts the leading entries before the first routing point: 0, 1 or 2.
     */
    private int getOffset() {
        int offset = allowUserPos ? 1 : 0;
        offset = freelyChosen ? offset + 1 : offset;
        return offset;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers go to the base adapter, so the notifyDataSetChanged in
        // updateBaseAdapterStrings reaches the Spinner.
        baseAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        baseAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return baseAdapter.getCount();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return baseAdapter.getView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return baseAdapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return baseAdapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return baseAdapter.isEmpty();
    }

    @Nullable
    @Override
    public Integer getItem(int position) {
        // Returns a routing point index, or -2 for "chosen freely", or -1 for the current
        // position. Example with both entries shown (offset 2): position 3 gives 1, position 0
        // gives -2 and position 1 gives -1. With only "chosen freely" shown (offset 1), position 0
        // gives -2.
        int offset = position - getOffset();
        if (offset >= 0) return offset;
        if (freelyChosen && position == 0) return -2;
        return -1;
    }

    @Override
    public long getItemId(int position) {
        return baseAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return baseAdapter.hasStableIds();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return baseAdapter.getDropDownView(position, convertView, parent);
    }

    public SpinnerItemType getItemType(int position) {
        // Relies on getItem never returning null; the result is unboxed to an int here.
        int item = getItem(position);
        if ( item == -2 ) return SpinnerItemType.ChosenFreely;
        if ( item == -1 ) return SpinnerItemType.UserPos;
        return SpinnerItemType.RoutingPoint;
    }

}
