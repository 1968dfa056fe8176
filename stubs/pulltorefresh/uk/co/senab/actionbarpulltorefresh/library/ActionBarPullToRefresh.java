/*
 * Stand-in for ActionBar-PullToRefresh, which no registry serves: the builder that hands a
 * listener to a PullToRefreshLayout.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public final class ActionBarPullToRefresh {
  private OnRefreshListener mListener;

  private ActionBarPullToRefresh() {
  }

  public static ActionBarPullToRefresh from(Activity activity) {
    return new ActionBarPullToRefresh();
  }

  /** Every child of the layout is pullable: the layout checks them all when a pull starts. */
  public ActionBarPullToRefresh allChildrenArePullable() {
    return this;
  }

  public ActionBarPullToRefresh listener(OnRefreshListener listener) {
    mListener = listener;
    return this;
  }

  public void setup(PullToRefreshLayout layout) {
    layout.setOnRefreshListener(mListener);
  }
}
