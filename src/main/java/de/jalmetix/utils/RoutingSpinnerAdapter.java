/*
 * Spinner adapter listing routing points after up to two optional fixed entries: a freely chosen
 * entry at position 0 and a current position entry, both placed before the routing point names.
 * Drawing is delegated to an ArrayAdapter backed by a string list, which is rebuilt from the two
 * flags and the shared name list. getItem returns no string: it turns a position into a routing
 * point index, -1 for the user position or -2 for the freely chosen entry, and getItemType
 * classifies that same value.
 */
package de.jalmetix.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import de.jalmetix.package_placeholder.R;

import java.util.ArrayList;
import java.util.List;

public class RoutingSpinnerAdapter implements SpinnerAdapter {
    public enum SpinnerItemType {ChosenFreely, UserPos, RoutingPoint}
    private boolean allowUserPos = true;
    private boolean freelyChosen = false;
    private ArrayList<String> baseAdapterStrings = new ArrayList<>();
    private ArrayAdapter<String> baseAdapter;
    private Resources res = ScarpedApp.getInstance().getResources();
    /**
     * Kept by reference. Its names are copied into baseAdapterStrings only when
     * updateBaseAdapterStrings runs, which happens at construction and when a flag changes.
     */
    private List<String> routingPointNames; //no copies

    public RoutingSpinnerAdapter(Context context, int textViewResourceId, @NonNull List<String> routingPointNames) {
        // The ArrayAdapter is given baseAdapterStrings itself, so rebuilding that list in place
        // and notifying refreshes the spinner.
        baseAdapter = new ArrayAdapter<>(context, textViewResourceId, baseAdapterStrings);
        this.routingPointNames = routingPointNames;

        updateBaseAdapterStrings();
    }

    /**
     * Entry order here must match getOffset and getItem: freely chosen first, then current
     * position, then the routing points.
     */
    private void updateBaseAdapterStrings() {
        baseAdapterStrings.clear();

        if(freelyChosen)
            baseAdapterStrings.add(res.getString(R.string.ChosenFreely));
        if(allowUserPos)
            baseAdapterStrings.add(CommonUtils.translateString("CurrentPosition"));
        baseAdapterStrings.addAll(routingPointNames);

        baseAdapter.notifyDataSetChanged();
    }

    /**
     * @return spinner position of the last entry before the routing points, or -1 if there is none
     */
    public int setAllowUserPos(boolean allowUserPos) {
        if(this.allowUserPos != allowUserPos) {
            this.allowUserPos = allowUserPos;
            updateBaseAdapterStrings();
        }

        // Examples: both flags set gives offset 2 and returns 1, the user position. User position
        // alone returns 0. Freely chosen alone also returns 0, its own entry. Neither flag returns
        // -1.
        return getOffset() - 1;
    }

    /**
     * @return spinner position of the freely chosen entry, or -1 if there is none
     */
    public int setPointFreelyChosen(boolean freelyChosen) {
        if(this.freelyChosen != freelyChosen)
        {
            this.freelyChosen = freelyChosen;
            updateBaseAdapterStrings();
        }

        return this.freelyChosen ? 0 : -1;
    }

    private int getOffset() {
        int offset = allowUserPos ? 1 : 0;
        return freelyChosen ?  offset + 1 : offset;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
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

    /**
     * returns the internal index of the routing point (identical to its index in routingPointNames). -1 means user position,
     * -2 means freely chosen.
     */
    @Nullable
    @Override
    public Integer getItem(int position) {
        // Example with both flags set: position 0 gives -2, position 1 gives -1, position 3 gives
        // routing point 1. With only the user position, position 0 gives -1.
        int val = position - getOffset();
        if(val >= 0)
            return val;
        else if(freelyChosen && position == 0)
            return -2;
        else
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

    /**
     * @return ChosenFreely, UserPos or RoutingPoint
     */
    public SpinnerItemType getItemType(int position) {
        // Unboxes the result of getItem, which always returns a value here.
        int val = getItem(position);
        if(val == -2)
            return SpinnerItemType.ChosenFreely;
        else if(val == -1)
            return SpinnerItemType.UserPos;
        else
            return SpinnerItemType.RoutingPoint;
    }
}
