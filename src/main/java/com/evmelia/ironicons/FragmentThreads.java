/*
 * Shows the message threads in a RecyclerView, together with an empty-state panel, a compose
 * button and a header that asks the user to make the app the default SMS app. onCreateView builds
 * the list, a fresh AdapterThreads and the header, and holds back the enter transition until the
 * list's first global layout. The scroll position is carried across recreation in the
 * saved-instance Bundle under LIST_STATE. onResume and each database refresh re-run setEmptyView.
 * The adapter's listener is released before a replacement adapter is created and again in
 * onDestroy, and every pause runs the MessagePurger.
 */
package com.evmelia.ironicons;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FragmentThreads extends AnimatedFragment {
	/**
	 * Bundle key for the LinearLayoutManager's saved scroll state; it is written in
	 * onSaveInstanceState and read back in onCreateView.
	 */
	private static final String LIST_STATE = "list_state";

	private AdapterThreads mAdapter;
	private LinearLayoutManager mManager;
	private RecyclerView mRecyclerView;

	public static FragmentThreads newInstance() {
		return new FragmentThreads();
	}

	/**
	 * Returns without touching the panel while the fragment isn't resumed or has no view.
	 * Otherwise the panel is hidden when the adapter is null or holds items, and shown only when
	 * it holds exactly zero items; in that case the keyboard is closed first if this fragment is
	 * the visible one.
	 */
	private void setEmptyView() {
		View rootView = getView();
		if (!mResumed || rootView == null) {
			return;
		}

		ViewGroup emptyView = rootView.findViewById(R.id.no_messages_layout);
		if (mAdapter == null || mAdapter.getItemCount() != 0) {
			emptyView.setVisibility(View.GONE);
			return;
		}

		if (mActivity.getVisibleFragment() == this) {
			mActivity.hideKeyboard();
		}
		emptyView.setVisibility(View.VISIBLE);
	}

	/**
	 * The header shows only on devices with telephony where the app is not the default SMS app.
	 * onResume calls this again, so the header disappears once the role has been granted.
	 */
	private void setHeaderView() {
		View rootView = getView();
		if (rootView == null) {
			return;
		}

		View headerLayout = rootView.findViewById(R.id.compose_default_header);
		if (mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY) &&
				!CommonUtilities.isDefaultSmsApp(mActivity)) {
			headerLayout.setVisibility(View.VISIBLE);
			headerLayout.setOnClickListener(view -> CommonUtilities.requestDefaultSms(mActivity));

			RippleButton button = headerLayout.findViewById(R.id.threads_header_button);
			// The inner button forwards its tap to the header's click listener, so both start the
			// same default-SMS request.
			button.setOnClickListener(view -> headerLayout.callOnClick());
		} else {
			headerLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void changeTextSize() {
		if (mAdapter != null) {
			mAdapter.updateFontSize();
		}

		View rootView = getView();
		if (rootView == null) {
			return;
		}
		// The offset multiplies the base pixel sizes. For example, a 40px title with an offset of
		// 1.25 becomes 50px; COMPLEX_UNIT_PX keeps that pixel value from being scaled by density
		// again.
		float scale = mActivity.mPreferences.getFontOffset();

		TextView headerTitle = rootView.findViewById(R.id.threads_header_title);
		TextView headerSummary = rootView.findViewById(R.id.threads_header_summary);

		headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.default_title_textsize) * scale);
		headerSummary.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.default_summary_textsize) * scale);
	}

	@Override
	DatabaseObserver.Listener getDatabaseObserver() {
		return new DatabaseObserver.SimpleListener() {
			@Override
			public void refresh() {
				// Posted through runOnUiThread so the views change on the UI thread whatever
				// thread delivers the refresh.
				mActivity.runOnUiThread(FragmentThreads.this::setEmptyView);
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// The transition stays postponed until the list's first layout, when the listener added in
		// onCreateView starts it.
		postponeEnterTransition();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		postponeEnterTransition();
		View layout = inflater.inflate(R.layout.fragment_threads, container, false);
		mRecyclerView = layout.findViewById(R.id.thread_listview);
		mManager = new LinearLayoutManager(mActivity);
		if (savedInstanceState != null) {
			// Restored before the adapter is attached, so the saved position is applied at the
			// manager's next layout.
			mManager.onRestoreInstanceState(savedInstanceState.getParcelable(LIST_STATE));
		}

		mRecyclerView.setLayoutManager(mManager);
		// A recreated view gets a new adapter, so the old adapter's listener is released first.
		if (mAdapter != null) {
			mAdapter.releaseListener();
		}
		mAdapter = new AdapterThreads(mActivity);
		// In dual-pane mode, when the container is the content frame, the adapter is created but
		// not attached to the list.
		if (!mActivity.isDualPane || container.getId() != R.id.content_frame) {
			mRecyclerView.setAdapter(mAdapter);
		}

		View fab = layout.findViewById(R.id.threads_compose_button);
		if (mActivity.isDualPane) {
			fab.setVisibility(View.GONE);
		} else {
			fab.setOnClickListener(view -> mActivity.showSpeedDial(fab));
		}

		layout.findViewById(R.id.no_messages_compose).setOnClickListener(view -> mActivity.showSpeedDial(view));

		layout.findViewById(R.id.no_messages_invite).setOnClickListener(view -> mActivity.showInvitation());

		mRecyclerView.addItemDecoration(new RecyclerViewDivider(mActivity));
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setItemAnimator(new RecyclerItemAnimator());

		setHeaderView();

		// One-shot listener: it removes itself on the first global layout and then starts the
		// postponed transition, so the animation runs after the list has been measured.
		mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				startPostponedEnterTransition();
			}
		});
		return layout;
	}

	@Override
	public void onDestroy() {
		if (mAdapter != null) {
			mAdapter.releaseListener();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		MessagePurger purger = MessagePurger.getInstance();
		// Purging happens on every pause, before the superclass call.
		purger.purge(mActivity);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		setHeaderView();
		setEmptyView();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// mManager is null when no view was ever created, so nothing is saved in that case.
		if (mManager != null) {
			outState.putParcelable(LIST_STATE, mManager.onSaveInstanceState());
		}
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		mAdapter.refresh();
	}
}
