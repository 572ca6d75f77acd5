/*
 * Shows the tabs of one list, normal or incognito as chosen by the "incognito" argument, in a
 * RecyclerView fed by TabAdapter, with swipe and drag handled by an ItemTouchHelper around
 * TabTouchCallback. The adapter reports events back to this fragment, which passes them to the
 * host activity through TabFragmentListener. onCreateView also scrolls to a fitting tab and shows
 * the empty view for an empty incognito list.
 */
package app.download.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sibimobilelab.amazebrowses.R;

import app.browser2.AlbumListener;
import app.browser2.TabManager;
import amaze.view.TabAdapter;
import amaze.view.TabTouchCallback;

public final class TabFragment extends Fragment implements TabAdapter.TabAdapterListener {

    private static final String ARG_INCOGNITO = "incognito";

    private TabFragmentListener listener;
    private Activity activity;
    private View emptyView;
    private boolean incognito;

    private RecyclerView recyclerView;
    private TabAdapter adapter;
    private ItemTouchHelper itemTouchHelper;

    public TabFragment() {

    }

    /**
     * Passing the mode through arguments lets it be restored with the fragment after recreation;
     * the no-argument constructor alone leaves incognito false.
     */
    public static TabFragment newInstance(boolean incognito) {
        TabFragment fragment = new TabFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_INCOGNITO, incognito);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onTabsEmpty() {
        // The listener is null between onDetach and the next onAttach, so events in that window
        // are dropped.
        if (listener != null) {
            // Always asks for a new tab with incognito false, whichever list made the request.
            listener.onNewTabRequested(false);
        }
    }

    @Override
    public void onSwitchGroup(int position) {
        if (listener != null) {
            listener.onTabSelected(position);
        }
    }

    @Override
    public void onTabSelected(AlbumListener album) {
        if (listener != null) {
            listener.onTabClicked(album);
        }
    }

    @Override
    public void onTabClosed() {
        if (listener != null) {
            listener.onTabsChanged();
        }

        // after modifying list, the empty view should be disabled
        if (adapter.getItemCount() > 0) {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof TabFragmentListener) {
            listener = (TabFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for building the adapter and layout manager in onCreateView; without arguments
        // the list stays non-incognito.
        activity = getActivity();
        if (getArguments() != null) {
            incognito = getArguments().getBoolean(ARG_INCOGNITO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_tab, container, false);

        emptyView = rootView.findViewById(R.id.incognito_empty_view);
        recyclerView = rootView.findViewById(R.id.tab_rv);

        adapter = new TabAdapter(activity, incognito);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        TabTouchCallback tabTouchCallback = new TabTouchCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(tabTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Registers this fragment for the adapter's TabAdapterListener callbacks.
        adapter.listener = this;

        if (adapter.getItemCount() > 0) {
            if (TabManager.isCurrentIncognito() == incognito) {
                // only scroll to current tab when it matches incognito
                recyclerView.scrollToPosition(TabManager.getCurrentTabIndex());
            } else {
                // Otherwise the list opens at its last tab: with three incognito tabs while a
                // normal tab is current, it scrolls to position 2.
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
            }
        } else {
            // An empty normal list shows no placeholder; the view is made visible only for an
            // empty incognito list.
            if (incognito) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Implemented by the host activity; onTabSelected receives a group position from the adapter
     * and onTabClicked the chosen tab.
     */
    public interface TabFragmentListener {
        void onTabsChanged();

        void onTabSelected(int position);

        void onTabClicked(AlbumListener albumListener);

        void onNewTabRequested(boolean incognito);
    }
}
