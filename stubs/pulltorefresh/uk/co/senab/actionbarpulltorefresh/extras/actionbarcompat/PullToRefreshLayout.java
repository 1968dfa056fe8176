/*
 * Stand-in for ActionBar-PullToRefresh, which no registry serves: a layout that calls its listener
 * once when it is pulled down while its visible children are scrolled to the top, and not again
 * until setRefreshComplete.
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
  private final int mPullDistance;
  private OnRefreshListener mListener;
  private boolean mRefreshing;
  private float mDownY;

  public PullToRefreshLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    mPullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
  }

  public void setOnRefreshListener(OnRefreshListener listener) {
    mListener = listener;
  }

  public void setRefreshComplete() {
    mRefreshing = false;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    return pulled(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    pulled(event);
    return true;
  }

  private boolean pulled(MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      mDownY = event.getY();
      return false;
    }
    if (event.getActionMasked() != MotionEvent.ACTION_MOVE || mRefreshing || mListener == null
        || event.getY() - mDownY < mPullDistance || !childrenAtTop()) {
      return false;
    }
    mRefreshing = true;
    mListener.onRefreshStarted(this);
    return true;
  }

  private boolean childrenAtTop() {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == VISIBLE && child.canScrollVertically(-1)) {
        return false;
      }
    }
    return true;
  }
}
