/*
 * Hosts a BrowseView inside a support Fragment: newInstance stores an int flag in the arguments
 * Bundle, onCreate reads it back, onAttach takes the hosting context as the BrowseView callback,
 * and onCreateView builds the BrowseView from the activity, flag and callback and returns its root
 * view.
 */
package app.download.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.browser2.BrowseView;

public final class ContainerFragment extends Fragment {

    private int flag;
    private Activity activity;
    private BrowseView.Callback callback;

    /**
     * The flag travels through setArguments, which the framework restores when it recreates the
     * fragment.
     */
    public static ContainerFragment newInstance(int flag) {
        ContainerFragment fragment = new ContainerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("flag", flag);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement BrowseView.Callback throws at once.
        if ( context instanceof BrowseView.Callback ) {
            callback = (BrowseView.Callback) context;
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement BHView.Callback");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        if (getArguments() != null) {
            Bundle args = getArguments();
            // Without arguments, flag keeps its default of 0.
            flag = args.getInt("flag");
        }

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BrowseView browseView = new BrowseView(activity, flag, callback);
        return browseView.rootView;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        callback = null;
    }
}
