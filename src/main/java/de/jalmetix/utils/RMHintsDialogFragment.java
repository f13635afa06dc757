/*
 * Inflates the same per-page hint layout used by the dialog's pager, through RMLayoutInflater,
 * without attaching it to the container, and keeps an index set through setHintIndex.
 */
package de.jalmetix.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.jalmetix.package_placeholder.R;

public class RMHintsDialogFragment extends Fragment {
    private int   mHintIndex;


    public void setHintIndex(int index) {
        mHintIndex = index;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return RMLayoutInflater.from(inflater.getContext()).inflate(R.layout.hints_dialog_fragment, container, false);
    }
}
