package com.lanravo.fragment.base;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A home screen built around one list. The adapter is kept by the fragment, so it survives a new
 * view: the next setRecyclerView shows it again.
 */
public abstract class RecyclerViewFragment extends BaseHomeFragment {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter<?> mAdapter;

    public RecyclerView.Adapter<?> getAdapter() {
        return mAdapter;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter stays; only the list of the old view is let go.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        mAdapter = adapter;
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(adapter);
        }
    }

    /**
     * The list gets a vertical LinearLayoutManager unless it has a layout manager already, and
     * shows the current adapter if there is one.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        }
        if (mAdapter != null) {
            recyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Replaces the adapter with one of the same row types: the list keeps its views and rebinds
     * them, so the rows do not flash.
     */
    public void swapAdapter(RecyclerView.Adapter<?> adapter) {
        mAdapter = adapter;
        if (mRecyclerView != null) {
            mRecyclerView.swapAdapter(adapter, false);
        }
    }
}
