/*
 * Shows strings in rows through the standard ArrayAdapter, with one change. getView stores a
 * ViewHolder on each new row, caching its TextView with id text. On every call it marks that view
 * selected, which a TextView needs before it will marquee-scroll its text.
 */
package de.jalmetix.ds.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.jalmetix.dssbase.R;

import java.util.List;

/**
 * @brief Utility class to use ScrollingTextView layouts in an ArrayAdapter
 */
public class ScrollTextArrayAdapter extends ArrayAdapter<String> {

    private static class ViewHolder {
        private TextView textView;
        public ViewHolder(View view) {
            textView = (TextView) view.findViewById(R.id.text);
        }
    }

    public ScrollTextArrayAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A holder is attached only to rows that super.getView creates. A recycled convertView is
        // expected to come from this adapter and already carry one; otherwise the cast of getTag
        // fails.
        boolean newView = (convertView == null);

        View view = super.getView(position, convertView, parent);
        if ( newView ) {
            view.setTag(new ViewHolder(view));
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        // Set on every bind, including recycled rows, so reused rows keep scrolling.
        holder.textView.setSelected(true);

        return view;
    }
}
