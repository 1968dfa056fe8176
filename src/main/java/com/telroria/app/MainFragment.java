/*
 * Shows one section of Pics, chosen by the section name argument. The sections my and liked show
 * login and signup buttons instead when no user is logged in. Pages are fetched by
 * downloadPicList: page 0 on creation, pull-to-refresh and retry, and the next page when the
 * endless list asks for more. mPageNumber names the next page and advances only after a page loads
 * with Pics. The list, page number and long-pressed Pic are saved across recreation. A long press
 * opens a menu that copies the link or, after confirmation, deletes the Pic.
 */
package com.telroria.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telroria.app.datastructure.Pic;
import com.telroria.app.network.VolleyRequest;
import com.telroria.app.widget.EndlessListView;
import com.telroria.app.widget.SimpleDialogFragment;
import com.pive.app.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class MainFragment extends BaseFragment
		implements EndlessListView.OnEndlessListViewListener,
		OnRefreshListener, SimpleDialogFragment.OnDialogDoneListener {
	/**
	 * Keys for state saved in onSaveInstanceState and read back in onCreateView.
	 */
	private static final String EXTRA_LONG_PRESSED_PIC = "long_pressed_pic";
	private static final String EXTRA_PIC_LIST = "pic_list";
	private static final String EXTRA_PAGE_NUMBER = "page_number";

	private static final String ARG_SECTION_NAME = "section_name";
	/**
	 * Section names compared against the argument; the name is also passed to the request and
	 * parser.
	 */
	private static final String SECTION_LIKED = "liked";
	private static final String SECTION_MY = "my";
	private static final String SECTION_FRESH = "fresh";
	private static final String SECTION_POPULAR = "popular";

	/**
	 * Dialog id passed to SimpleDialogFragment and returned to onDialogDone.
	 */
	private static final int DIALOG_DELETE_PIC = 1;

	private String mSectionName;
	private EndlessListView mListView;
	private List<Pic> mPicList;
	private ListItemAdapter mListItemAdapter;
	/**
	 * Next page to request; 0 until a first page loads.
	 */
	private int mPageNumber = 0;
	private PullToRefreshLayout mPullToRefreshLayout;
	private View mNoDataView;
	private View mLoadingView;
	/**
	 * Pic under the latest context menu. The menu actions and the delete dialog read it, and it is
	 * saved so a pending dialog survives recreation.
	 */
	private Pic mLongPressedPic;

	/**
	 * The section goes into the arguments so it survives recreation; onCreate reads it back.
	 */
	public static MainFragment newInstance(String sectionName) {
		MainFragment fragment = new MainFragment();
		Bundle args = new Bundle();
		args.putString(MainFragment.ARG_SECTION_NAME, sectionName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSectionName = getArguments().getString(ARG_SECTION_NAME);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;
		// In this branch the list, adapter and pull-to-refresh fields stay null, which is why
		// scrollToTop checks mListView.
		if ((SECTION_MY.equals(mSectionName) || SECTION_LIKED.equals(mSectionName))
				&& !Session.loggedIn()) {
			rootView = inflater.inflate(R.layout.activity_welcome, container, false);
			Button loginButton = (Button) rootView.findViewById(R.id.login);
			loginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), LoginActivity.class));
				}
			});

			Button signupButton = (Button) rootView.findViewById(R.id.signup);
			signupButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), SignupActivity.class));
				}
			});
		} else {
			rootView = inflater.inflate(R.layout.fragment_main, container, false);
			mListView = (EndlessListView) rootView.findViewById(R.id.content_view);
			mListView.setEmptyView(rootView.findViewById(android.R.id.empty));
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					startActivity(ItemActivity.createIntent(getActivity(), (Pic) mListView.getItemAtPosition(position)));
				}
			});
			mNoDataView = rootView.findViewById(R.id.no_data_view);
			mLoadingView = rootView.findViewById(R.id.loading_progress_bar);

			// With no saved state, mPicList stays null and a download of page 0 starts below.
			if (savedInstanceState != null) {
				mPicList = savedInstanceState.getParcelableArrayList(EXTRA_PIC_LIST);
				mPageNumber = savedInstanceState.getInt(EXTRA_PAGE_NUMBER);
				mLongPressedPic = savedInstanceState.getParcelable(EXTRA_LONG_PRESSED_PIC);
			}
			mListItemAdapter = new ListItemAdapter(getActivity(), getFragmentManager(),
					mPicList, true /* responseEnabled */);
			mListView.setAdapter(mListItemAdapter);
			mListView.setOnEndlessListViewListener(this);
			registerForContextMenu(mListView);

			// Null means nothing was loaded yet; an empty restored list means page 0 came back
			// empty, so the no-data view is shown without a request.
			if (mPicList == null) {
				downloadPicList(0);
			} else {
				if (mPicList.isEmpty()) {
					setNoDataEmptyView();
				} else {
					// The footer only: mPageNumber already names the next page to load.
					mListView.endLoading(EndlessListView.STATE_LOADED, mPageNumber);
				}
			}

			mPullToRefreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
			// We can now setup the PullToRefreshLayout
			ActionBarPullToRefresh.from(getActivity())
					.allChildrenArePullable().listener(this)
					.setup(mPullToRefreshLayout);
		}
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The cast requires the held list to be an ArrayList; a null list is saved as null.
		outState.putParcelableArrayList(EXTRA_PIC_LIST, (ArrayList<Pic>) mPicList);
		outState.putInt(EXTRA_PAGE_NUMBER, mPageNumber);
		outState.putParcelable(EXTRA_LONG_PRESSED_PIC, mLongPressedPic);
	}

	/**
	 * A refresh restarts at page 0, so the adapter replaces the whole list.
	 */
	public void onRefreshStarted(View view) {
		downloadPicList(0);
	}

	/**
	 * Called by the endless list when more rows are needed; requests the page mPageNumber names.
	 */
	public void beginLoading() {
		downloadPicList(mPageNumber);
	}

	// status: 0 = success, 1 = network error, 2 = no more data
	public void endLoading(int status, int pageNumber) {
		// After page 0 loads the next page is 1, otherwise the counter grows by one, e.g. 3
		// becomes 4. Error and no-more-data states leave it unchanged, so a retry asks for the
		// same page.
		mListView.endLoading(status, pageNumber);
		if (status == EndlessListView.STATE_LOADED) {
			if (pageNumber == 0) {
				mPageNumber = 1;
			} else {
				mPageNumber++;
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		int viewId = v.getId();
		MenuInflater inflater = getActivity().getMenuInflater();
		// Only the list view is registered for a context menu, so any other view is rejected.
		switch (viewId) {
			case R.id.content_view:
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
				int position = info.position;
				Pic pic = mListItemAdapter.getItem(position);
				String userId = pic.getUserId();
				// The owner of the Pic gets the owner menu, and others get the plain one.
				if (userId.equals(Session.getInstance().getUserId())) {
					inflater.inflate(R.menu.context_menu_owner, menu);
				} else {
					inflater.inflate(R.menu.context_menu, menu);
				}
				mLongPressedPic = pic;
				break;
			default:
				throw new IllegalArgumentException("Context menu for this view is not defined");
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.copy_link:
				// Before Honeycomb only android.text.ClipboardManager exists; later versions copy
				// the share URL as ClipData.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity()
							.getSystemService(Activity.CLIPBOARD_SERVICE);
					clipboard.setText(mLongPressedPic.getShareUrl());
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity()
							.getSystemService(Activity.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("label", mLongPressedPic.getShareUrl());
					clipboard.setPrimaryClip(clip);
				}
				Util.toast(getActivity(), R.string.link_copied);
				return true;
			case R.id.delete:
				// The deletion happens only after the answer reaches onDialogDone with
				// DIALOG_DELETE_PIC.
				SimpleDialogFragment.newInstance(DIALOG_DELETE_PIC)
						.setMessage(R.string.confirm_delete_pive)
						.setNegativeButton(R.string.cancel)
						.setPositiveButton(R.string.delete)
						.setOnDialogDoneListener(this).show(getFragmentManager());
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onDialogDone(DialogInterface dialog, int id, int result) {
		switch (id) {
			case DIALOG_DELETE_PIC:
				// Any result other than the positive button leaves the Pic untouched.
				if (result == DialogInterface.BUTTON_POSITIVE) {
					deletePic(mLongPressedPic.getSlug());
				}
				break;
		}
	}


	public void scrollToTop() {
		if (mListView != null) {
			mListView.setSelection(0);
		}
	}

	/**
	 * Both listeners end the pull-to-refresh indicator, whichever way the request ends.
	 */
	private void downloadPicList(final int page) {
		showLoading();

		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject response) {
				mPullToRefreshLayout.setRefreshComplete();
				try {
					List<Pic> resultPicList = Parser.parseTypedPicList(response, mSectionName);
					// The adapter's list is taken back so the saved state matches the rows shown,
					// and an empty page 0 still clears the old rows.
					mPicList = mListItemAdapter.setPicList(resultPicList, page);
					if (resultPicList.isEmpty()) {
						// An empty page 0 shows the section's no-data view; an empty later page
						// marks the end of the list.
						if (page == 0) {
							setNoDataEmptyView();
						} else {
							endLoading(EndlessListView.STATE_NO_MORE_DATA, page);
						}
					} else {
						endLoading(EndlessListView.STATE_LOADED, page);
					}
				} catch (JSONException e) {
					// An answer without its list is shown as the same error as a failed request.
					if (page == 0) {
						setNetworkErrorEmptyView();
					} else {
						endLoading(EndlessListView.STATE_NETWORK_ERROR, page);
					}
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				mPullToRefreshLayout.setRefreshComplete();
				// A failed page 0 replaces the list with the error view, while a failed later page
				// shows the error in the footer and keeps the rows already loaded.
				if (page == 0) {
					setNetworkErrorEmptyView();
				} else {
					endLoading(EndlessListView.STATE_NETWORK_ERROR, page);
				}
			}
		};
		VolleyRequest.downloadPicList(responseListener, errorListener, mSectionName, page);
	}

	private void showLoading() {
		mLoadingView.setVisibility(View.VISIBLE);
		mNoDataView.setVisibility(View.GONE);
	}

	/**
	 * The message depends on the section, and the retry button reloads from page 0.
	 */
	private void setNoDataEmptyView() {
		mLoadingView.setVisibility(View.GONE);
		mNoDataView.setVisibility(View.VISIBLE);
		TextView noDataText = (TextView) mNoDataView.findViewById(R.id.no_data_text);
		if (SECTION_MY.equals(mSectionName)) {
			noDataText.setText(R.string.my_no_data);
		} else if (SECTION_LIKED.equals(mSectionName)) {
			noDataText.setText(R.string.liked_no_data);
		} else {
			noDataText.setText(R.string.no_data);
		}
		View noDataRetry = mNoDataView.findViewById(R.id.no_data_retry);
		noDataRetry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				downloadPicList(0);
			}
		});
	}

	/**
	 * The retry button requests page 0 again.
	 */
	private void setNetworkErrorEmptyView() {
		mLoadingView.setVisibility(View.GONE);
		mNoDataView.setVisibility(View.VISIBLE);
		TextView noDataText = (TextView) mNoDataView.findViewById(R.id.no_data_text);
		noDataText.setText(R.string.network_error);
		View noDataRetry = mNoDataView.findViewById(R.id.no_data_retry);
		noDataRetry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				downloadPicList(0);
			}
		});
	}

	/**
	 * Only a status of 200 from the parsed answer counts as deleted; other statuses toast a
	 * failure.
	 */
	private void deletePic(final String slug) {
		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject response) {
				int status = Parser.parseStatus(response);
				if (status == 200) {
					// The popular, fresh and liked sections drop the row, and so does the my
					// section when the long-pressed Pic has responses.
					if (SECTION_POPULAR.equals(mSectionName) || SECTION_FRESH.equals(mSectionName)
							|| SECTION_LIKED.equals(mSectionName)
							|| (SECTION_MY.equals(mSectionName) && mLongPressedPic.getResponseCount() > 0)) {
						mListItemAdapter.delete(slug, true);
					} else {
						// keep the pic in the list and only mark it as deleted
						mListItemAdapter.delete(slug, false);
					}
				} else {
					Util.toast(getActivity(), R.string.delete_failed);
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			public void onErrorResponse(VolleyError error) {
				Util.toast(getActivity(), R.string.network_error);
			}
		};

		VolleyRequest.deletePic(responseListener, errorListener, slug);
	}
}
