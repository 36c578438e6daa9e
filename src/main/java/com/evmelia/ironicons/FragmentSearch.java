/*
 * Lists search results for a term supplied through setSearchTerm, optionally tied to one thread
 * id. onCreate builds the adapter with the thread id from the arguments or from saved state.
 * onCreateView attaches it, passes it the term and registers an observer that toggles the
 * no-results view. The term, thread id and scroll position are saved and restored across
 * recreation.
 */
package com.evmelia.ironicons;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FragmentSearch extends AnimatedFragment {
    private static final String SEARCH_TERM = "search_term";
    private static final String LIST_STATE = "list_state";
    private static final String THREAD_ID = "com.evmelia.ironicons.thread_id";

    private AdapterSearch mAdapter;
    private LinearLayoutManager mManager;
    private RecyclerView mRecyclerView;
    private String mSearchTerm;
    /**
     * Stays -1 when no id was given, for example through the no-argument newInstance; it is passed
     * to AdapterSearch unchanged.
     */
    private long mThreadId = -1;

    public static FragmentSearch newInstance() {
        return new FragmentSearch();
    }

    public static FragmentSearch newInstance(long threadId) {
        Bundle args = new Bundle();
        args.putLong(THREAD_ID, threadId);
        FragmentSearch fragment = new FragmentSearch();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the no-results layout when the adapter is missing or empty. It does nothing until the
     * fragment is resumed and has a view, so onResume calls it again to catch up.
     */
    private void setEmptyView() {
        if (mResumed && mRootView != null) {
            ViewGroup emptyViewLayout = mRootView.findViewById(R.id.no_search_results_layout);

            if (mAdapter == null || mAdapter.getItemCount() == 0) {
                emptyViewLayout.setVisibility(View.VISIBLE);
            } else {
                emptyViewLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void changeTextSize() {
        mAdapter.updateFontSize();
    }

    String getSearchTerm() {
        return mSearchTerm;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start reads the thread id from the arguments. Recreation takes the term and
        // thread id from saved state and ignores the arguments.
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                mThreadId = bundle.getLong(THREAD_ID);
            }
        } else {
            mSearchTerm = savedInstanceState.getString(SEARCH_TERM);
            mThreadId = savedInstanceState.getLong(THREAD_ID, -1);
        }

        mAdapter = new AdapterSearch(mActivity, mThreadId);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_search, container, false);

        mRecyclerView = mRootView.findViewById(R.id.thread_listview);
        mManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(mManager);
        mRecyclerView.setAdapter(mAdapter);
        // A term set before the list existed, or saved before recreation, is searched now.
        mAdapter.setSearchTerm(mSearchTerm);
        // Results arrive after an asynchronous refresh, so the empty view follows the adapter.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                setEmptyView();
            }
        });
        mRecyclerView.addItemDecoration(new RecyclerViewDivider(mActivity));
        mRecyclerView.setItemAnimator(new RecyclerItemAnimator());

        if (savedInstanceState != null) {
            // Restored after the adapter is attached, so the saved position applies to the rebuilt
            // list.
            mManager.onRestoreInstanceState(savedInstanceState.getParcelable(LIST_STATE));
        }

        return mRootView;
    }

    @Override
    public void onDestroy() {
        if (mAdapter != null) {
            // The adapter is null only if onCreate never ran.
            mAdapter.releaseListener();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        setEmptyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(THREAD_ID, mThreadId);
        outState.putString(SEARCH_TERM, mSearchTerm);
        if (mRecyclerView != null && mManager != null) {
            outState.putParcelable(LIST_STATE, mManager.onSaveInstanceState());
        }
    }

    /**
     * Stored so the term survives recreation, and pushed to the adapter when one exists. A term
     * set before onCreate is applied later by onCreateView.
     */
    void setSearchTerm(String term) {
        mSearchTerm = term;
        if (mAdapter != null) {
            mAdapter.setSearchTerm(term);
            setEmptyView();
        }
    }
}
