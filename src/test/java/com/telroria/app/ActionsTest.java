/*
 * Drives the pic actions of the main and detail screens under Robolectric against a local server
 * filled over HTTP: voting, responding with a picture, copying links and deleting from context
 * menus. Each test signs up Ann and Bob, uploads pics as them, logs one of them into Session,
 * builds an activity and then clicks views, answering menus and confirmation dialogs through the
 * helpers below. Volley answers arrive on the main looper, so every check on asynchronous state
 * goes through waitFor, which pumps that looper. The server is stopped and started mid-test to
 * force network errors and, after a restart, answers about pics it no longer knows.
 */
package com.telroria.app;

import static com.telroria.app.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.pive.app.R;
import com.telroria.app.datastructure.Pic;
import com.telroria.app.network.VolleyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
  @Rule
  public final Backend mBackend = new Backend();
  private String[] mAnn;
  private String[] mBob;

  /**
   * JUnit runs the Backend rule around this method, so the server is already listening when both
   * users sign up.
   */
  @Before
  public void setUp() throws Exception {
    mAnn = mBackend.signup("ann");
    mBob = mBackend.signup("bob");
  }

  /** Waits until the list holds the given number of pics. */
  private static ListView list(Activity activity, int id, int rows) {
    // Only item rows count: headers and footers are subtracted, so a count of 3 with one header
    // and one footer is 1 pic. The view is looked up again on every poll because the list may not
    // exist yet or may have been replaced.
    waitFor(() -> {
      ListView list = (ListView) activity.findViewById(id);
      return list != null
          && list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == rows;
    });
    return (ListView) activity.findViewById(id);
  }

  /** Scrolls the row at the position into view. */
  private static View child(ListView list, int position) {
    // A selection takes effect only on layout, so the wait pumps the looper until the position
    // lies in the visible range.
    list.setSelection(position);
    waitFor(() -> list.getFirstVisiblePosition() <= position
        && position <= list.getLastVisiblePosition());
    // getChildAt indexes visible children only, hence the offset: position 5 with first visible
    // position 3 is child 2.
    return list.getChildAt(position - list.getFirstVisiblePosition());
  }

  private static ItemViewHolder row(ListView list, int position) {
    // The row's ItemViewHolder is stored as the child view's tag.
    return (ItemViewHolder) child(list, position).getTag();
  }

  /** Long-presses a row (or a view, when row is null) and picks an item; answers the titles. */
  private static List<String> menu(View view, View row, String choice) {
    // With a row, the menu is raised for that child of the list; otherwise on the view itself,
    // such as the empty header. The assert fails if no menu was shown.
    assertTrue(row == null ? view.showContextMenu() : ((ListView) view).showContextMenuForChild(row));
    // The context menu shows up as the latest AlertDialog, whose ListView holds one item per
    // entry.
    ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    List<String> titles = new ArrayList<String>();
    for (int i = 0; i < items.getAdapter().getCount(); i++) {
      titles.add(items.getAdapter().getItem(i).toString());
      // A null choice clicks nothing, so the call only reads titles; after a click the loop still
      // goes on, so all titles are always returned.
      if (titles.get(i).equals(choice)) {
        items.performItemClick(null, i, i);
      }
    }
    return titles;
  }

  /** Deletes through the menu and the confirmation, which answers with the given button. */
  private static void delete(FragmentActivity activity, View view, View row, int button) {
    // The delete entry is found by its localized title, so it must match R.string.delete exactly.
    menu(view, row, activity.getString(R.string.delete));
    confirm(activity, button);
  }

  private static void confirm(FragmentActivity activity, int button) {
    FragmentManager manager = activity.getSupportFragmentManager();
    // The confirmation is a DialogFragment with the tag "simple_dialog_1"; it is waited for
    // because it is shown only after the menu click has been processed on the looper.
    waitFor(() -> manager.findFragmentByTag("simple_dialog_1") != null);
    Dialog dialog = ((DialogFragment) manager.findFragmentByTag("simple_dialog_1")).getDialog();
    ((AlertDialog) dialog).getButton(button).performClick();
    // Waiting for the fragment to go makes sure the next confirm does not find this dialog again
    // and click a dismissed button.
    waitFor(() -> manager.findFragmentByTag("simple_dialog_1") == null);
  }

  /** The user's vote on the newest pic and its counts, as the server keeps them. */
  private String vote(String[] user) {
    try {
      // Asks the server for the fresh list as this user and reads element 0, the newest pic, so a
      // caller's pic under test must be the newest one.
      JSONObject pic = mBackend.call("pics/fresh", user, null, null).getJSONArray("fresh")
          .getJSONObject(0);
      // Gives, for example, "liked 1/1", "disliked 0/2", or just "0/1" when the user has no vote.
      return (pic.getBoolean("liked") ? "liked " : pic.getBoolean("disliked") ? "disliked " : "")
          + pic.getInt("liked_count") + "/" + pic.getInt("disliked_count");
    } catch (Exception e) {
      // The checked JSON and IO exceptions are wrapped because this method is called inside
      // waitFor's BooleanSupplier, which cannot throw them.
      throw new AssertionError(e);
    }
  }

  private static String counts(ItemViewHolder row) {
    // These are the texts the row shows, which may differ from the server's counts traced by vote.
    return row.mLikeView.getText() + "/" + row.mDislikeView.getText();
  }

  @Test
  public void likeAndDislikeToggleAtOnceAndTheServerKeepsOneVote() throws Exception {
    String slug = mBackend.upload(mAnn, "pic", null, Backend.GIF);
    Backend.logIn(mBob);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ItemViewHolder row = row(list(activity, R.id.content_view, 1), 0);
    // Ann dislikes only after the row has loaded, so the server holds 0/1 while the row still
    // shows 0/0; each server check below includes that dislike.
    mBackend.call("pic/" + slug + "/vote?action=-1", mAnn, null, null);
    assertEquals("0/0", counts(row));
    // Synchronized because the finished listener appends while waitFor polls the size.
    List<Request<?>> votes = Collections.synchronizedList(new ArrayList<Request<?>>());
    VolleyManager.getRequestQueue().addRequestFinishedListener(request -> {
      if (request.getUrl().contains("/vote?")) {
        votes.add(request);
      }
    });

    // The row changes at once, 0/0 to 1/0, before any answer; the server then reports Bob's like
    // plus Ann's dislike as 1/1.
    row.mLikeView.performClick();
    assertEquals("1/0", counts(row));
    waitFor(() -> vote(mBob).equals("liked 1/1"));
    // Disliking moves Bob's vote: the row shows 0/1 and the server 0/2, Bob's dislike plus Ann's.
    row.mDislikeView.performClick();
    assertEquals("0/1", counts(row));
    waitFor(() -> vote(mBob).equals("disliked 0/2"));
    // A second dislike withdraws the vote: the row goes back to 0/0 and the server to Ann's 0/1,
    // with no vote for Bob.
    row.mDislikeView.performClick();
    assertEquals("0/0", counts(row));
    waitFor(() -> vote(mBob).equals("0/1"));

    // A restarted server no longer knows the pic, and answers the vote with no pic.
    mBackend.stop();
    mBackend.start();
    row.mLikeView.performClick();
    // Three earlier vote requests plus this one make four; waiting for the fourth to finish lets
    // its answer, which carries no pic, be delivered before the session is cleared.
    waitFor(() -> votes.size() == 4);

    // With no token, each of the three actions is expected to start WelcomeActivity instead of
    // acting; getNextStartedActivity consumes the intent, so each pass checks its own click.
    Session.getInstance().setToken(null);
    for (TextView action : new TextView[] {row.mLikeView, row.mDislikeView, row.mRespondView}) {
      action.performClick();
      assertEquals(WelcomeActivity.class.getName(),
          shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
  }

  @Test
  public void respondUploadsAResizedPictureAndDeletesTheTemporaryFile() throws Exception {
    String slug = mBackend.upload(mAnn, "pic", null, Backend.GIF);
    Backend.logIn(mBob);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Respond on the only row opens the response dialog, found by its fragment tag.
    row(list(activity, R.id.content_view, 1), 0).mRespondView.performClick();
    waitFor(() -> activity.getSupportFragmentManager()
        .findFragmentByTag("response_picture_dialog") != null);
    // The dialog's root is reached through its upload button, so the other controls can be found
    // from there.
    View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.upload).getRootView();
    // Upload stays disabled until a picture has been chosen.
    assertFalse(dialog.findViewById(R.id.upload).isEnabled());
    dialog.findViewById(R.id.choose_picture).performClick();
    // Robolectric records the chooser intent instead of launching it; the test answers it later
    // with receiveResult.
    Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    assertEquals("image/*", pick.getType());

    // A 1280x720 JPEG in the cache dir is returned as a file Uri, the way a picker result would
    // carry it.
    File picture = new File(activity.getCacheDir(), "photo.jpg");
    try (FileOutputStream out = new FileOutputStream(picture)) {
      out.write(Backend.jpeg(1280, 720));
    }
    shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(picture)));
    ((EditText) dialog.findViewById(R.id.caption)).setText("my answer");
    // With the server stopped, the upload fails; the test expects a network error toast and an
    // empty Util.getFilesDir, so the temporary file is removed on failure as well.
    mBackend.stop();
    dialog.findViewById(R.id.upload).performClick();
    waitFor(() -> activity.getString(R.string.network_error)
        .equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(0, Util.getFilesDir(activity).list().length);

    // The restarted server is empty; signing both users up again and uploading once more must give
    // the same slug, so the dialog's pending response targets a pic the server knows.
    mBackend.start();
    mAnn = mBackend.signup("ann");
    Backend.logIn(mBob = mBackend.signup("bob"));
    assertEquals(slug, mBackend.upload(mAnn, "pic", null, Backend.GIF));
    dialog.findViewById(R.id.upload).performClick();
    // The same dialog is reused for the retry, and it is expected to close once the upload
    // succeeds.
    waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    assertEquals(0, Util.getFilesDir(activity).list().length);
    JSONObject response = mBackend.call("pic/" + slug + "/my", mBob, null, null)
        .getJSONArray("my").getJSONObject(0);
    assertEquals("my answer", response.getString("content"));
    BitmapFactory.Options size = new BitmapFactory.Options();
    size.inJustDecodeBounds = true;
    // inJustDecodeBounds reads only the image size from the stored file, without decoding pixels.
    try (InputStream in = new URL(response.getString("image_url")).openStream()) {
      BitmapFactory.decodeStream(in, null, size);
    }
    // The 1280x720 picture arrives as 640x360: halved, with the 16:9 shape kept.
    assertEquals(640, size.outWidth);
    assertEquals(360, size.outHeight);
  }

  @Test
  public void sectionMenusCopyLinksAndDeleteByTheSectionsRules() throws Exception {
    // Fresh lists newest first: c (Bob's), e, b, a; Bob's reply to b is not a row, hence 4.
    String a = mBackend.upload(mAnn, "a", null, Backend.GIF);
    String b = mBackend.upload(mAnn, "b", null, Backend.GIF);
    mBackend.upload(mAnn, "e", null, Backend.GIF);
    mBackend.upload(mBob, "reply", b, Backend.GIF);
    String c = mBackend.upload(mBob, "c", null, Backend.GIF);
    Backend.logIn(mAnn);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView fresh = list(activity, R.id.content_view, 4);
    String copy = activity.getString(R.string.copy_link);
    String delete = activity.getString(R.string.delete);

    // Row 0 is Bob's c, which offers only copy link; choosing it puts c's link on the clipboard
    // and shows a toast.
    assertEquals(List.of(copy), menu(fresh, child(fresh, 0), copy));
    ClipboardManager clipboard =
        (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("http://pics.example/p/" + c, clipboard.getPrimaryClip().getItemAt(0).getText());
    assertEquals(activity.getString(R.string.link_copied), ShadowToast.getTextOfLatestToast());
    // Row 1 is Ann's e, which also offers delete; a null choice only reads the titles.
    assertEquals(List.of(copy, delete), menu(fresh, child(fresh, 1), null));
    // The negative button keeps e; the positive one removes it, leaving c, b, a, so row 1 now
    // shows b.
    delete(activity, fresh, child(fresh, 1), DialogInterface.BUTTON_NEGATIVE);
    delete(activity, fresh, child(fresh, 1), DialogInterface.BUTTON_POSITIVE);
    list(activity, R.id.content_view, 3);
    assertEquals("b", row(fresh, 1).mContentView.getText().toString());

    // Tab 2 lists Ann's own pics in a new list; its first item, e, is expected to stay in that
    // list marked deleted rather than removed.
    activity.getActionBar().selectTab(activity.getActionBar().getTabAt(2));
    waitFor(() -> {
      ListView list = (ListView) activity.findViewById(R.id.content_view);
      return list != fresh && list.getCount() == 4 && ((Pic) list.getItemAtPosition(0)).isDeleted();
    });
    ListView my = (ListView) activity.findViewById(R.id.content_view);
    // Row 2 of this list is a; after deletion it also stays, marked deleted.
    delete(activity, my, child(my, 2), DialogInterface.BUTTON_POSITIVE);
    waitFor(() -> ((Pic) my.getItemAtPosition(2)).isDeleted());
    assertEquals(a, ((Pic) my.getItemAtPosition(2)).getSlug());
    // Deleting row 1, which is b, removes its row, leaving 2 rows.
    delete(activity, my, child(my, 1), DialogInterface.BUTTON_POSITIVE);
    list(activity, R.id.content_view, 2);

    // With the server stopped, the delete ends in a network error toast.
    mBackend.stop();
    delete(activity, my, child(my, 1), DialogInterface.BUTTON_POSITIVE);
    waitFor(() -> activity.getString(R.string.network_error)
        .equals(ShadowToast.getTextOfLatestToast()));
    // The restarted server no longer knows the pic, so the delete ends in a delete_failed toast,
    // distinct from a network error.
    mBackend.start();
    delete(activity, my, child(my, 1), DialogInterface.BUTTON_POSITIVE);
    waitFor(() -> activity.getString(R.string.delete_failed)
        .equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void detailMenusDeleteResponsesTheHeaderAndCloseFromTheEmptyHeader() throws Exception {
    String slug = mBackend.upload(mAnn, "pic", null, Backend.GIF);
    mBackend.upload(mAnn, "own reply", slug, Backend.GIF);
    mBackend.upload(mBob, "other reply", slug, Backend.GIF);
    String lonely = mBackend.upload(mAnn, "lonely", null, Backend.GIF);
    Backend.logIn(mAnn);
    Context context = Robolectric.buildActivity(MainActivity.class).get();
    // The detail screen is opened directly, with a Pic built from the slug and Ann's id, instead
    // of through a row tap.
    ItemActivity item = Robolectric.buildActivity(ItemActivity.class, ItemActivity.createIntent(
        context, new Pic(slug, mAnn[1], "pic", "", 2, 0, 0, false, false, false))).setup().get();
    // Social holds Bob's reply and my holds Ann's own; each list has a header at position 0, so
    // both replies sit at position 1.
    ListView social = list(item, R.id.social_list_view, 1);
    ListView my = list(item, R.id.my_list_view, 1);
    String copy = item.getString(R.string.copy_link);
    String delete = item.getString(R.string.delete);

    // Bob's reply offers only copy link.
    assertEquals(List.of(copy), menu(social, child(social, 1), null));
    // Deleting Ann's own reply empties the my list.
    delete(item, my, child(my, 1), DialogInterface.BUTTON_POSITIVE);
    list(item, R.id.my_list_view, 0);
    // Position 0 of social is the header showing the pic itself; deleting it hides the header's
    // title while Bob's reply row stays.
    delete(item, social, child(social, 0), DialogInterface.BUTTON_POSITIVE);
    // The child is looked up again on every poll because the header's views may be rebuilt.
    waitFor(() -> child(social, 0).findViewById(R.id.item_title).getVisibility() == View.GONE);
    list(item, R.id.social_list_view, 1);

    // Lonely has no responses, so social shows its no-data text, and the menu comes from
    // social_empty_header instead of a list row.
    ActivityController<ItemActivity> controller = Robolectric.buildActivity(ItemActivity.class,
        ItemActivity.createIntent(context,
            new Pic(lonely, mAnn[1], "lonely", "", 0, 0, 0, false, false, false))).setup();
    String noData = controller.get().getString(R.string.item_social_no_data);
    waitFor(() -> noData.equals(((TextView) controller.get()
        .findViewById(R.id.social_no_data_text)).getText().toString()));
    assertEquals(List.of(copy, delete),
        menu(controller.get().findViewById(R.id.social_empty_header), null, delete));
    // The activity is recreated while the confirmation is showing; confirm then finds the fragment
    // in the new activity's manager, and answering it finishes that new activity.
    controller.recreate();
    confirm(controller.get(), DialogInterface.BUTTON_POSITIVE);
    waitFor(() -> controller.get().isFinishing());
    // Lonely is Ann's newest own pic, so the server is expected to report it deleted.
    assertTrue(mBackend.call("pics/my", mAnn, null, null).getJSONArray("my").getJSONObject(0)
        .getBoolean("deleted"));
  }
}
