/*
 * Drives paging through a small state machine. A load starts when the list is scrolled to its
 * footer in STATE_LOADED, or when the footer is tapped in STATE_NETWORK_ERROR. The list then stays
 * in STATE_LOADING until the owner reports the outcome through endLoading. showFooter makes the
 * footer's progress bar and error text follow the state.
 */
package com.telroria.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pive.app.R;

/**
 * A list that asks its listener for the next page when it is scrolled to its end. Its footer,
 * which is no list item, shows a progress bar while more can load, and the network error, which
 * a tap retries, after a page failed.
 */
public class EndlessListView extends ListView implements AbsListView.OnScrollListener {
  public static final int STATE_LOADED = 0;
  public static final int STATE_NETWORK_ERROR = 1;
  public static final int STATE_NO_MORE_DATA = 2;
  /**
   * Private, so owners can report only the three public outcomes.
   */
  private static final int STATE_LOADING = 3;

  public interface OnEndlessListViewListener {
    void beginLoading();

    // stateCode: STATE_LOADED, STATE_NETWORK_ERROR or STATE_NO_MORE_DATA
    void endLoading(int stateCode, int pageNumber);
  }

  private OnEndlessListViewListener mListener;
  /**
   * Starting in STATE_NO_MORE_DATA, nothing loads and the footer stays empty until the owner first
   * calls endLoading with STATE_LOADED.
   */
  private int mState = STATE_NO_MORE_DATA;
  private final ProgressBar mFooterProgress;
  private final TextView mFooterError;

  public EndlessListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    LinearLayout footer = new LinearLayout(context);
    footer.setGravity(Gravity.CENTER);
    mFooterProgress = new ProgressBar(context);
    mFooterError = new TextView(context);
    mFooterError.setText(R.string.network_error);
    footer.addView(mFooterProgress);
    footer.addView(mFooterError);
    footer.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (mState == STATE_NETWORK_ERROR) {
          startLoading();
        }
      }
    });
    // Passing false keeps the footer from being selected as an item, though it still counts in
    // totalItemCount.
    addFooterView(footer, null, false);
    showFooter();
    setOnScrollListener(this);
  }

  public void setOnEndlessListViewListener(OnEndlessListViewListener listener) {
    mListener = listener;
  }

  /** Ends a page's loading; a loaded page lets the next one load at the end of the list. */
  public void endLoading(int stateCode, int pageNumber) {
    mState = stateCode;
    showFooter();
  }

  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    // totalItemCount includes the footer, so this fires once the footer is in view, e.g. first 5
    // plus visible 6 reaches total 11. Switching to STATE_LOADING keeps later scroll callbacks
    // from starting a second load.
    if (mState == STATE_LOADED && firstVisibleItem + visibleItemCount >= totalItemCount) {
      startLoading();
    }
  }

  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  private void startLoading() {
    mState = STATE_LOADING;
    showFooter();
    // mListener must be set before the first load can start.
    mListener.beginLoading();
  }

  private void showFooter() {
    // STATE_LOADED shows progress too, since reaching the footer in that state starts a load.
    boolean loading = mState == STATE_LOADED || mState == STATE_LOADING;
    mFooterProgress.setVisibility(loading ? VISIBLE : GONE);
    mFooterError.setVisibility(mState == STATE_NETWORK_ERROR ? VISIBLE : GONE);
  }
}
