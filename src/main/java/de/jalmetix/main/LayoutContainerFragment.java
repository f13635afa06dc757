/*
 * Fragment that inflates a container layout and fills it with the fragment supplied by a
 * FragmentRequester. The requester is found at attach time on the host activity or, failing that,
 * on the parent fragment. The ToolTipController is found the same way, and hideToolTip forwards to
 * it.
 */
package de.jalmetix.main;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.jalmetix.package_placeholder.R;
import de.jalmetix.utils.RMLayoutInflater;

public class LayoutContainerFragment extends Fragment implements ToolTipController {

    /**
     * Both references are set in onAttach, which runs before onCreateView uses the requester.
     */
    FragmentRequester fragmentRequester;
    ToolTipController toolTipController;

    public LayoutContainerFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The passed inflater is replaced by one built through RMLayoutInflater from the same
        // context.
        inflater = RMLayoutInflater.from(inflater.getContext());
        View v = inflater.inflate(R.layout.fragment_container_layout, container, false);

        // place the requested fragment into the container on every view creation
        getChildFragmentManager().beginTransaction().replace(R.id.fl, fragmentRequester.getFragment()).commit();
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity wins over the parent fragment. If neither implements an interface,
        // attaching throws, so the host must provide both interfaces.
        if (context instanceof FragmentRequester)
            fragmentRequester = (FragmentRequester) context;
        else {
            if (getParentFragment() instanceof FragmentRequester)
                fragmentRequester = (FragmentRequester) getParentFragment();
            else
                throw new RuntimeException("Implement FragmentRequester: " + context.getClass().getCanonicalName());
        }

        if (context instanceof ToolTipController)
            toolTipController = (ToolTipController) context;
        else {
            if (getParentFragment() instanceof ToolTipController)
                toolTipController = (ToolTipController) getParentFragment();
            else
                throw new RuntimeException("Implement ToolTipController: " + context.getClass().getCanonicalName());
        }
    }

    @Override
    public void hideToolTip() {
        // Delegates to whichever controller was found at attach time.
        toolTipController.hideToolTip();
    }
}
