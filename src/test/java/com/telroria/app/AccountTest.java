/*
 * Exercises the account screens under Robolectric against the Backend rule. It covers the welcome
 * screen's buttons, login and signup refusals and successes, the stored session opening the my and
 * liked tabs, and the redirect of logged-out users from screens that need a login. The helpers
 * fill fields, click, wait for a toast or for the activity to finish, and then read which activity
 * was started next.
 */
package com.telroria.app;

import static com.telroria.app.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.pive.app.R;
import com.telroria.app.datastructure.Pic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  @Rule
  public final Backend mBackend = new Backend();

  /** A screen that keeps BaseActivity's default: it needs a login. */
  public static class GuardedActivity extends BaseActivity {
  }

  private static String started(Activity activity) {
    // Each call takes the next started intent off Robolectric's queue, so a second call sees the
    // following start, or null.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    return intent == null ? null : intent.getComponent().getClassName();
  }

  /** Fills the fields and taps the button; answers the toast that follows, if any. */
  private static String submit(Activity activity, int button, int[] fields, String... values) {
    ShadowToast.reset();
    for (int i = 0; i < fields.length; i++) {
      ((EditText) activity.findViewById(fields[i])).setText(values[i]);
    }
    activity.findViewById(button).performClick();
    // A toast or the activity finishing ends the wait, whichever the submission produces.
    waitFor(() -> ShadowToast.shownToastCount() > 0 || activity.isFinishing());
    // Null when no toast was shown, which the tests read as success.
    return ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void welcomeOpensLoginAndSignup() {
    Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    WelcomeActivity.start(main);
    // MainActivity does not redirect a logged-out user, so the only start recorded is the one that
    // WelcomeActivity.start makes.
    assertEquals(WelcomeActivity.class.getName(), started(main));
    Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    welcome.findViewById(R.id.login).performClick();
    assertEquals(LoginActivity.class.getName(), started(welcome));
    welcome.findViewById(R.id.signup).performClick();
    assertEquals(SignupActivity.class.getName(), started(welcome));
  }

  @Test
  public void loginChecksItsFieldsThenTheServer() throws Exception {
    mBackend.signup("ann");
    Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    int[] fields = {R.id.username_or_email, R.id.password};
    assertEquals(login.getString(R.string.empty_user_or_email),
        submit(login, R.id.login, fields, "", ""));
    assertEquals(login.getString(R.string.empty_password),
        submit(login, R.id.login, fields, "ann", ""));
    String wrong = login.getString(R.string.wrong_password);
    // A wrong password and an unknown user get the same message.
    assertEquals(wrong, submit(login, R.id.login, fields, "ann", "guess"));
    assertEquals(wrong, submit(login, R.id.login, fields, "nobody", "secret"));
    mBackend.stop();
    // With the backend stopped the request fails, so the error listener shows network_error.
    assertEquals(login.getString(R.string.network_error),
        submit(login, R.id.login, fields, "ann", "secret"));
    mBackend.start();
    // Element 1 of the returned array is the user id the session must hold after login.
    String[] ann = mBackend.signup("ann");
    // Creating the account through the backend does not log the app in.
    assertFalse(Session.loggedIn());

    // Login accepts either the username or the email.
    for (String name : new String[] {"ann", "ann@example.org"}) {
      Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
      assertNull(submit(activity, R.id.login, fields, name, "secret"));
      assertEquals(MainActivity.class.getName(), started(activity));
      assertTrue(Session.loggedIn());
      assertEquals(ann[1], Session.getInstance().getUserId());
    }
  }

  @Test
  public void signupStoresTheSessionOrTellsWhy() throws Exception {
    mBackend.signup("ann");
    int[] fields = {R.id.username, R.id.email, R.id.password};
    Activity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
    assertEquals(signup.getString(R.string.existed_email),
        submit(signup, R.id.signup, fields, "bob", "ANN@example.org", "pw"));
    assertEquals(signup.getString(R.string.username_existed),
        submit(signup, R.id.signup, fields, "Ann", "bob@example.org", "pw"));
    assertEquals(signup.getString(R.string.signup_failed),
        submit(signup, R.id.signup, fields, "bob", "bob@example.org", ""));
    assertNull(submit(signup, R.id.signup, fields, "bob", "bob@example.org", "pw"));
    assertEquals(MainActivity.class.getName(), started(signup));
    // bob is the second account after ann, and the test expects the id 2.
    assertEquals("2", Session.getInstance().getUserId());
  }

  @Test
  public void sessionOutlivesTheScreensAndOpensMyAndLiked() throws Exception {
    String[] ann = mBackend.signup("ann");
    String[] bob = mBackend.signup("bob");
    mBackend.upload(ann, "mine", null, Backend.GIF);
    String liked = mBackend.upload(bob, "liked", null, Backend.GIF);
    mBackend.upload(bob, "other", null, Backend.GIF);
    // ann likes bob's "liked" pic, so ann's liked tab holds exactly that one pic.
    mBackend.call("pic/" + liked + "/vote?action=1", ann, null, null);
    Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    submit(login, R.id.login, new int[] {R.id.username_or_email, R.id.password}, "ann", "secret");

    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Indexed by tab number; only entries 2 (my) and 3 (liked) are read.
    String[] expected = {null, null, "mine", "liked"};
    for (int tab : new int[] {2, 3}) {
      main.getActionBar().selectTab(main.getActionBar().getTabAt(tab));
      waitFor(() -> {
        ListView list = (ListView) main.findViewById(R.id.content_view);
        // ListView.getCount also counts header and footer views, so 2 is not the number of pics
        // alone; the first item must be the tab's expected pic.
        return list != null && list.getCount() == 2
            && expected[tab].equals(((Pic) list.getItemAtPosition(0)).getContent());
      });
    }
    assertEquals(ann[1], Session.getInstance().getUserId());
    // The token is checked in the raw preferences file that Session uses, showing the login
    // outlives the screens.
    assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("session", 0)
        .contains("token"));
  }

  @Test
  public void screensThatNeedALoginSendLoggedOutUsersToWelcome() throws Exception {
    Activity guarded = Robolectric.buildActivity(GuardedActivity.class).setup().get();
    // While logged out, the screen finishes itself at once and queues WelcomeActivity.
    assertTrue(guarded.isFinishing());
    assertEquals(WelcomeActivity.class.getName(), started(guarded));

    // After Backend.logIn with the new account, the same screen stays open and starts nothing.
    Backend.logIn(mBackend.signup("ann"));
    Activity open = Robolectric.buildActivity(GuardedActivity.class).setup().get();
    assertFalse(open.isFinishing());
    assertNull(started(open));
  }
}
