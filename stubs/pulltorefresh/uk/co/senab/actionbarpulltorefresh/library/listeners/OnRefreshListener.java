/*
 * Stand-in for ActionBar-PullToRefresh, which no registry serves: the listener that a pull calls.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
  void onRefreshStarted(View view);
}
