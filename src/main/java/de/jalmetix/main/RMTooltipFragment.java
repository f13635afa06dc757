/*
 * Serves as a base fragment for tooltips. createView inflates the given layout and sends clicks on
 * the root and on the optional close icon to onClick. Only the close icon hides the tooltip,
 * through the parent fragment.
 */
package de.jalmetix.main;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.utils.RMFragment;
import de.jalmetix.utils.RMLayoutInflater;

public class RMTooltipFragment extends RMFragment implements View.OnClickListener {

    public View createView(@NonNull LayoutInflater inflater, ViewGroup container, int resource) {

        rootView = RMLayoutInflater.from(inflater.getContext()).inflate(resource, container, false);

        // When the root is null, nothing is wired and null is returned.
        if (rootView != null) {

            rootView.setOnClickListener(this);

            ivCloseWindow = rootView.findViewById(R.id.ivCloseWindow);
            if (ivCloseWindow != null) {
                ivCloseWindow.setOnClickListener(this);
            }

        }

        return rootView;
    }

    protected View rootView;
    protected View ivCloseWindow;

    @Override
    public void onClick(View v) {
        // Root clicks are consumed and do nothing. The parent fragment must be a
        // ToolTipController, or the cast throws ClassCastException.
        if (v.getId() == R.id.ivCloseWindow) {
            ((ToolTipController) getParentFragment()).hideToolTip();
        }
    }
}
