/*
 * Exercises the main screen, MainActivity, whose action bar has four tabs that each show one
 * section of pics as a paged, pull-to-refresh list, against the local server. Ann is signed up
 * here but never logged in, and the third and fourth tabs are expected to show login and signup
 * instead of lists. Helpers read the content list, its rows without footers and its first caption,
 * each answering null or -1 when the list is absent. Every asynchronous result is polled through
 * waitFor. The tests cover tab switching, paging to the end, refresh, empty and error states,
 * logged-out sections and how a row shows its pic.
 */
package com.telroria.app;

import static com.telroria.app.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.pive.app.R;
import com.telroria.app.datastructure.Pic;
import com.telroria.app.network.VolleyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.droidsonroids.gif.GifDrawable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Rule
  public final Backend mBackend = new Backend();
  private String[] mAnn;

  @Before
  public void setUp() throws Exception {
    mAnn = mBackend.signup("ann");
  }

  private static ListView list(MainActivity activity) {
    return (ListView) activity.findViewById(R.id.content_view);
  }

  private static int rows(MainActivity activity) {
    ListView list = list(activity);
    // -1 marks a missing list, so a wait can tell it from a list with 0 rows.
    return list == null ? -1 : list.getCount() - list.getFooterViewsCount();
  }

  private static String first(MainActivity activity) {
    ListView list = list(activity);
    // Null when there is no list or it holds only footers.
    return list == null || list.getCount() == list.getFooterViewsCount() ? null
        : ((Pic) list.getItemAtPosition(0)).getContent();
  }

  private static String text(MainActivity activity, int id) {
    View view = activity.findViewById(id);
    // isShown also checks ancestors, so a text inside a hidden parent counts as absent.
    return view != null && view.isShown() ? ((TextView) view).getText().toString() : null;
  }

  @Test
  public void tabsShowOneSectionEachAndReselectScrollsToTop() throws Exception {
    for (int i = 0; i < 12; i++) {
      mBackend.upload(mAnn, "pic " + i, null, Backend.GIF);
    }
    // Ann votes on p2 before the screen opens.
    mBackend.call("pic/p2/vote?action=1", mAnn, null, null);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ActionBar actionBar = activity.getActionBar();
    assertEquals(4, actionBar.getTabCount());
    // Fresh shows the first 10 of 12 pics, newest first, so "pic 11" leads.
    waitFor(() -> rows(activity) == 10 && "pic 11".equals(first(activity)));

    // Tab 1 is expected to list 10 rows headed by "pic 1", while the fresh fragment is detached
    // rather than removed.
    actionBar.selectTab(actionBar.getTabAt(1));
    waitFor(() -> rows(activity) == 10 && "pic 1".equals(first(activity)));
    assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fresh").isDetached());

    // Scroll down first, then select the current tab again: reselecting is expected to scroll back
    // to the top.
    list(activity).setSelection(9);
    waitFor(() -> list(activity).getFirstVisiblePosition() > 0);
    actionBar.selectTab(actionBar.getTabAt(1));
    waitFor(() -> list(activity).getFirstVisiblePosition() == 0);

    // Logged out, tab 2 shows signup and no content list.
    actionBar.selectTab(actionBar.getTabAt(2));
    waitFor(() -> activity.findViewById(R.id.signup) != null);
    assertNull(list(activity));
  }

  @Test
  public void scrollingToTheEndLoadsPagesUntilNoMoreData() throws Exception {
    for (int i = 0; i < 25; i++) {
      mBackend.upload(mAnn, "pic " + i, null, Backend.GIF);
    }
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    // After recreation the first page is still there, 10 rows.
    waitFor(() -> rows(controller.get()) == 10);
    controller.recreate();
    MainActivity activity = controller.get();
    assertEquals(10, rows(activity));
    ListView list = list(activity);
    // Each selection near the end loads the next page: 20 rows, then 25.
    for (int expected : new int[] {20, 25}) {
      list.setSelection(list.getCount() - 2);
      waitFor(() -> rows(activity) == expected);
    }
    // The oldest pic is last, at position 24.
    assertEquals("pic 0", ((Pic) list.getItemAtPosition(24)).getContent());
    list.setSelection(list.getCount() - 2);
    // The footer is the last child; once there is no more data its first child is hidden, and the
    // last position has no item and cannot be clicked.
    ViewGroup footer = (ViewGroup) list.getChildAt(list.getChildCount() - 1);
    waitFor(() -> !footer.getChildAt(0).isShown());
    assertNull(list.getItemAtPosition(list.getCount() - 1));
    assertFalse(list.getAdapter().isEnabled(list.getCount() - 1));
  }

  @Test
  public void pullToRefreshReloadsTheFirstPage() throws Exception {
    mBackend.upload(mAnn, "old", null, Backend.GIF);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitFor(() -> "old".equals(first(activity)));
    mBackend.upload(mAnn, "new", null, Backend.GIF);
    View layout = activity.findViewById(R.id.ptr_layout);
    long now = SystemClock.uptimeMillis();
    // A drag from y 50 to y 400 while the list is at its top starts a refresh.
    layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
    layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 400, 0));
    // After refresh both pics are shown, with "new" first.
    waitFor(() -> "new".equals(first(activity)) && rows(activity) == 2);
  }

  @Test
  public void emptySectionAndUnreachableServerOfferRetry() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    String noData = activity.getString(R.string.no_data);
    // With no pics the section shows no_data; after an upload, retry loads it.
    waitFor(() -> noData.equals(text(activity, R.id.no_data_text)));
    mBackend.upload(mAnn, "first", null, Backend.GIF);
    activity.findViewById(R.id.no_data_retry).performClick();
    waitFor(() -> "first".equals(first(activity)));

    mBackend.stop();
    // A new screen opened with the server stopped shows network_error.
    MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
    String error = activity.getString(R.string.network_error);
    waitFor(() -> error.equals(text(offline, R.id.no_data_text)));
    // The restarted server is empty, so the retry shows no_data rather than "first".
    mBackend.start();
    offline.findViewById(R.id.no_data_retry).performClick();
    waitFor(() -> noData.equals(text(offline, R.id.no_data_text)));
  }

  @Test
  public void loggedOutMyAndLikedOfferLoginAndSignup() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ActionBar actionBar = activity.getActionBar();
    // For both tab 2 and tab 3, login and signup start their activities.
    for (int tab : new int[] {2, 3}) {
      actionBar.selectTab(actionBar.getTabAt(tab));
      waitFor(() -> activity.findViewById(R.id.signup) != null);
      activity.findViewById(R.id.login).performClick();
      assertEquals(LoginActivity.class.getName(),
          shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
      activity.findViewById(R.id.signup).performClick();
      assertEquals(SignupActivity.class.getName(),
          shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
  }

  @Test
  public void rowShowsCaptionImageCountsAndResponses() throws Exception {
    String[] bob = mBackend.signup("bob");
    // An 8x6 JPEG, then a GIF with an empty caption; the GIF is newer, so it is row 0 and still is
    // row 1.
    String still = mBackend.upload(mAnn, "still", null, Backend.jpeg(8, 6));
    mBackend.upload(mAnn, "", null, Backend.GIF);
    // Ann likes and Bob dislikes, giving 1/1; Bob's reply counts as one response and is not a row,
    // hence 2 rows.
    mBackend.call("pic/" + still + "/vote?action=1", mAnn, null, null);
    mBackend.call("pic/" + still + "/vote?action=-1", bob, null, null);
    mBackend.upload(bob, "reply", still, Backend.GIF);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    waitFor(() -> rows(activity) == 2);
    ListView list = list(activity);
    waitFor(() -> ((ItemViewHolder) list.getChildAt(0).getTag()).mImageView.getDrawable() != null
        && ((ItemViewHolder) list.getChildAt(1).getTag()).mImageView.getDrawable() != null);

    ItemViewHolder gif = (ItemViewHolder) list.getChildAt(0).getTag();
    assertTrue(gif.mImageView.getDrawable() instanceof GifDrawable);
    // An empty caption hides the caption view.
    assertEquals(View.GONE, gif.mContentView.getVisibility());
    ItemViewHolder row = (ItemViewHolder) list.getChildAt(1).getTag();
    assertTrue(row.mImageView.getDrawable() instanceof BitmapDrawable);
    assertEquals("still", row.mContentView.getText().toString());
    assertEquals("1", row.mLikeView.getText().toString());
    assertEquals("1", row.mDislikeView.getText().toString());
    assertEquals(activity.getString(R.string.repive_count, 1), row.mRespondView.getText().toString());

    // A row reused before its image arrives keeps the picture of the pic it shows now.
    Pic late = Parser.parsePic(
        mBackend.call("upload?content=late", mAnn, "application/octet-stream", Backend.GIF));
    List<Request<?>> done = Collections.synchronizedList(new ArrayList<Request<?>>());
    VolleyManager.getRequestQueue().addRequestFinishedListener(request -> {
      if (request.getUrl().equals(late.getImageUrl())) {
        done.add(request);
      }
    });
    // The holder is built on a freshly inflated row layout.
    ItemViewHolder reused = new ItemViewHolder(activity.getSupportFragmentManager(),
        LayoutInflater.from(activity).inflate(R.layout.item_layout, null), true);
    // Init with late starts loading its image; init with a deleted pic follows before that answer
    // arrives, and once late's image request has finished, the holder must not show late's GIF.
    reused.init(late);
    reused.init(new Pic("gone", mAnn[1], "", "", 0, 0, 0, false, false, true));
    waitFor(() -> done.size() == 1);
    assertFalse(reused.mImageView.getDrawable() instanceof GifDrawable);
  }
}
