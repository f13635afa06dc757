/*
 * RecyclerView adapter that shows each ModelPresentation as a row with an icon, a title and a
 * checkbox. The row's checkbox uses the model's own click listener, so toggling is handled
 * wherever that listener was created.
 */
package de.jalmetix.main;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.utils.RMLayoutInflater;
import de.jalmetix.utils.ScarpedApp;
import de.jalmetix.utils.Utils;

import java.util.List;

public class AdapterPresentation extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private View rootView;
    private List<ModelPresentation> drawerList;
    private Activity activity;

    private String imagesDirUri = "file://" + ScarpedApp.getInstance().getPersistentsPath() + "/images/";


    public AdapterPresentation(Activity activity, List<ModelPresentation> drawerList) {
        this.activity = activity;
        this.drawerList = drawerList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The holder keeps its own reference to the row it inflates; this field holds only the
        // most recently inflated row.
        rootView = RMLayoutInflater.from(activity).inflate(R.layout.adapter_presentation, parent, false);
        return new ItemViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // ItemViewHolder is the only holder type this adapter creates.
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.bind(position);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (drawerList != null) ? drawerList.size() : 0;
    }

    public ModelPresentation getChildAt(int position) {
        // With three items, positions -1 and 3 both return null instead of throwing.
        if (position < 0 || position >= getItemCount())
            return null;
        return drawerList.get(position);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private AppCompatTextView appCompatTextViewTitle;
        private AppCompatImageView appCompatImageViewIcon;
        private AppCompatCheckBox appCompatCheckBoxSelect;

        public ItemViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
        }

        public void bind(int position) {
            ModelPresentation data = drawerList.get(position);
            // The child views are looked up again on every bind rather than cached in the
            // constructor.
            appCompatTextViewTitle = (AppCompatTextView) rootView.findViewById(R.id.appCompatTextViewTitle);
            appCompatImageViewIcon = (AppCompatImageView) rootView.findViewById(R.id.appCompatImageViewIcon);
            appCompatCheckBoxSelect = (AppCompatCheckBox) rootView.findViewById(R.id.appCompatCheckBoxSelect);
            Utils.loadImage(appCompatImageViewIcon, data.getImageFileName(), "icon_tracktype_other", ".png");
            appCompatTextViewTitle.setText(data.getTitle());
            // Recycled rows keep their previous checkbox state and listener, so both are reset on
            // every bind. Otherwise a row could show or toggle another item's state.
            appCompatCheckBoxSelect.setChecked(data.isSelected());
            appCompatCheckBoxSelect.setOnClickListener(data.getOnClickListener());
        }
    }
}
