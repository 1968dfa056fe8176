/*
 * Exercises the pic detail screen, ItemActivity, reached from the fresh section or built from an
 * intent, against the local server. Its two tabs list other users' and the user's own responses
 * below a header that shows the pic. The tests check titles, pages of ten rows, pull to refresh,
 * empty and error states with retry, and that recreating the screen keeps loaded pages. Setup
 * signs up Ann and Bob; helpers upload responses, open the screen as a row tap would and count
 * rows without headers and footers, with every asynchronous result polled through waitFor.
 */
package com.telroria.app;

import static com.telroria.app.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class ItemTest {
  @Rule
  public final Backend mBackend = new Backend();
  private String[] mAnn;
  private String[] mBob;

  @Before
  public void setUp() throws Exception {
    mAnn = mBackend.signup("ann");
    mBob = mBackend.signup("bob");
  }

  /** Uploads Ann's pic with this many responses from Bob and from Ann, and logs Ann in. */
  private String annsPicWithResponses(int each) throws Exception {
    // The parent is uploaded first, then responses alternate Bob and Ann, so the newest are "bob
    // (each-1)" and "ann (each-1)"; each = 12 gives 12 responses per tab.
    String pic = mBackend.upload(mAnn, "pic", null, Backend.GIF);
    for (int i = 0; i < each; i++) {
      mBackend.upload(mBob, "bob " + i, pic, Backend.GIF);
      mBackend.upload(mAnn, "ann " + i, pic, Backend.GIF);
    }
    Backend.logIn(mAnn);
    return pic;
  }

  /** Opens a pic's screen from the fresh section, as a tap on its row does. */
  private static ActivityController<ItemActivity> openFromFresh(int row) {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Waits until the count exceeds row + 1, for example at least 3 for row 1.
    waitFor(() -> {
      ListView list = (ListView) main.findViewById(R.id.content_view);
      return list != null && list.getCount() > row + 1;
    });
    ListView list = (ListView) main.findViewById(R.id.content_view);
    // The tap only records a started intent; the detail activity is then built from that intent.
    list.performItemClick(null, row, row);
    Intent intent = shadowOf(main).getNextStartedActivity();
    return Robolectric.buildActivity(ItemActivity.class, intent).setup();
  }

  private static int rows(Activity activity, int listId) {
    ListView list = (ListView) activity.findViewById(listId);
    return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
  }

  private static String shownText(Activity activity, int id) {
    View view = activity.findViewById(id);
    // Answers null for a hidden view, so a wait can tell a hidden text from a shown one.
    return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
  }

  @Test
  public void aRowOpensItsPicWithItsCaptionAsTitle() throws Exception {
    // The empty caption is uploaded first so that "a cat" is the newest, row 0, and the empty one
    // is row 1.
    mBackend.upload(mAnn, "", null, Backend.GIF);
    mBackend.upload(mAnn, "a cat", null, Backend.GIF);
    ItemActivity item = openFromFresh(0).get();
    assertEquals("a cat", item.getTitle().toString());
    assertEquals("a cat", ((TextView) item.findViewById(R.id.social_empty_header)
        .findViewById(R.id.item_title)).getText().toString());
    // The two tabs are looked up by their tags, and each indicator's text is checked against its
    // string.
    ShadowTabHost tabs = shadowOf((TabHost) item.findViewById(R.id.TabHost_gradeChooser));
    assertEquals(item.getString(R.string.social_repives), ((TextView) shadowOf(tabs
        .getSpecByTag("Social Responses")).getIndicatorAsView()).getText().toString());
    assertEquals(item.getString(R.string.my_repives), ((TextView) shadowOf(tabs
        .getSpecByTag("My Responses")).getIndicatorAsView()).getText().toString());
    // A pic with an empty caption is expected to take the detail string as its title.
    assertEquals(item.getString(R.string.detail), openFromFresh(1).get().getTitle().toString());
  }

  @Test
  public void tabsListOthersAndOwnResponsesPageRefreshAndGoDeeper() throws Exception {
    String pic = annsPicWithResponses(12);
    ItemActivity item = openFromFresh(0).get();
    // The first page holds 10 rows per tab although 12 responses exist.
    waitFor(() -> rows(item, R.id.social_list_view) == 10 && rows(item, R.id.my_list_view) == 10);
    ListView social = (ListView) item.findViewById(R.id.social_list_view);
    ListView my = (ListView) item.findViewById(R.id.my_list_view);
    // Position 0 is the header, so the newest response is at 1.
    assertEquals("bob 11", ((Pic) social.getItemAtPosition(1)).getContent());
    assertEquals("ann 11", ((Pic) my.getItemAtPosition(1)).getContent());
    // Selecting near the end loads the next page, bringing all 12; with the header offset, the
    // oldest, "bob 0", sits at position 12.
    social.setSelection(social.getCount() - 2);
    waitFor(() -> rows(item, R.id.social_list_view) == 12);
    assertEquals("bob 0", ((Pic) social.getItemAtPosition(12)).getContent());

    mBackend.upload(mBob, "bob new", pic, Backend.GIF);
    // The list is first scrolled to the top, then a drag from y 5 to y 400 on the pull-to-refresh
    // layout starts a refresh.
    View layout = item.findViewById(R.id.social_ptr_layout);
    social.setSelection(0);
    waitFor(() -> social.getFirstVisiblePosition() == 0);
    long now = SystemClock.uptimeMillis();
    layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 5, 0));
    layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 400, 0));
    // Refresh replaces the list with a new first page of 10 rows, headed by the response uploaded
    // meanwhile.
    waitFor(() -> rows(item, R.id.social_list_view) == 10
        && "bob new".equals(((Pic) social.getItemAtPosition(1)).getContent()));

    // A tap on the header starts nothing; a tap on a response opens that response's own detail
    // screen, titled with its caption.
    social.performItemClick(null, 0, 0);
    assertNull(shadowOf(item).getNextStartedActivity());
    social.performItemClick(null, 1, 1);
    Intent deeper = shadowOf(item).getNextStartedActivity();
    ItemActivity response = Robolectric.buildActivity(ItemActivity.class, deeper).setup().get();
    assertEquals("bob new", response.getTitle().toString());
  }

  @Test
  public void emptyTabsAndAnUnreachableServerKeepThePicShown() throws Exception {
    mBackend.upload(mAnn, "lonely", null, Backend.GIF);
    Backend.logIn(mAnn);
    ItemActivity item = openFromFresh(0).get();
    String socialNoData = item.getString(R.string.item_social_no_data);
    String myNoData = item.getString(R.string.item_my_no_data);
    // Lonely has no responses, so both tabs show their no-data texts.
    waitFor(() -> socialNoData.equals(shownText(item, R.id.social_no_data_text))
        && myNoData.equals(shownText(item, R.id.my_no_data_text)));
    assertTrue(item.findViewById(R.id.social_empty).getVisibility() == View.VISIBLE);

    // With the server stopped, each retry shows network_error in its tab, while the header keeps
    // the caption.
    mBackend.stop();
    item.findViewById(R.id.social_no_data_retry).performClick();
    item.findViewById(R.id.my_no_data_retry).performClick();
    String error = item.getString(R.string.network_error);
    waitFor(() -> error.equals(shownText(item, R.id.social_no_data_text))
        && error.equals(shownText(item, R.id.my_no_data_text)));
    assertEquals("lonely", ((TextView) item.findViewById(R.id.my_empty_header)
        .findViewById(R.id.item_title)).getText().toString());
    // A restarted server no longer knows the pic, and answers with no list.
    mBackend.start();
    // The restarted server does not know the pic, so the retry still ends in an error.
    item.findViewById(R.id.social_no_data_retry).performClick();
    waitFor(() -> error.equals(shownText(item, R.id.social_no_data_text)));
    // Signing Ann up again and uploading lonely again makes the pic known once more, so the retry
    // now shows the no-data text.
    mBackend.upload(mBackend.signup("ann"), "lonely", null, Backend.GIF);
    item.findViewById(R.id.social_no_data_retry).performClick();
    waitFor(() -> socialNoData.equals(shownText(item, R.id.social_no_data_text)));
  }

  @Test
  public void aRecreatedScreenKeepsItsListsAndPageNumbers() throws Exception {
    // 25 responses per tab give pages of 10, 20 and 25 rows.
    String pic = annsPicWithResponses(25);
    ActivityController<ItemActivity> controller = openFromFresh(0);
    ListView first = (ListView) controller.get().findViewById(R.id.social_list_view);
    waitFor(() -> rows(controller.get(), R.id.social_list_view) == 10
        && rows(controller.get(), R.id.my_list_view) == 10);
    first.setSelection(first.getCount() - 2);
    waitFor(() -> rows(controller.get(), R.id.social_list_view) == 20);

    List<String> urls = Collections.synchronizedList(new ArrayList<String>());
    // From here on, every finished request's URL is recorded, to show what recreation fetches.
    VolleyManager.getRequestQueue().addRequestFinishedListener(request -> urls.add(request.getUrl()));
    controller.recreate();
    ItemActivity item = controller.get();
    // Right after recreation both tabs keep their rows: 20 in social, 10 in my.
    assertEquals(20, rows(item, R.id.social_list_view));
    assertEquals(10, rows(item, R.id.my_list_view));
    ListView social = (ListView) item.findViewById(R.id.social_list_view);
    social.setSelection(social.getCount() - 2);
    waitFor(() -> rows(item, R.id.social_list_view) == 25);
    // Of the paged requests only one remains, social page 2 for rows 21 to 25, so recreation
    // fetched neither loaded page again and kept the page number.
    urls.removeIf(url -> !url.contains("?page="));
    assertEquals("[" + item.getString(R.string.server_url) + "pic/" + pic + "/social?page=2]",
        urls.toString());
    ((TabHost) item.findViewById(R.id.TabHost_gradeChooser)).setCurrentTab(1);
    ListView my = (ListView) item.findViewById(R.id.my_list_view);
    for (int expected : new int[] {20, 25}) {
      my.setSelection(my.getCount() - 2);
      waitFor(() -> rows(item, R.id.my_list_view) == expected);
    }
  }
}
