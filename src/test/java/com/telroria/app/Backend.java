/*
 * Runs PicServer on the port of the app's server_url as a JUnit rule, started before and stopped
 * after each test, and fills it through plain HTTP calls that answer JSON. Tests build data with
 * signup and upload, put a user into the app's Session with logIn, and use waitFor to pump the
 * main looper until Volley answers arrive.
 */
package com.telroria.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.pive.app.R;
import com.telroria.server.PicServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/** The server stand-in at the app's server_url, filled over HTTP as a person's try would. */
final class Backend extends ExternalResource {
  /**
   * Small image body used for most uploads; tests that need a decodable bitmap of a given size use
   * jpeg instead.
   */
  static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 4, 0, 3, 0, 0, 0, 0, 0x3b};

  private String mUrl;
  private PicServer mServer;

  @Override
  protected void before() throws IOException {
    // The port comes from the app's own resource, so the app's requests reach this server.
    mUrl = RuntimeEnvironment.getApplication().getString(R.string.server_url);
    start();
  }

  @Override
  protected void after() {
    stop();
  }

  void start() throws IOException {
    // May be called again after stop; tests show that a restarted server no longer knows earlier
    // users or pics.
    mServer = PicServer.start(Uri.parse(mUrl).getPort());
  }

  void stop() {
    mServer.stop();
  }

  /** Signs a user up; answers the user's token and id. */
  String[] signup(String name) throws Exception {
    // Sent without a user, so there is no Authorization header; the body is form-encoded.
    JSONObject answer = call("signup", null, "application/x-www-form-urlencoded",
        ("username=" + name + "&email=" + name + "@example.org&password=secret").getBytes());
    // Token first, id second: logIn and the Authorization header read them in that order.
    return new String[] {answer.getString("token"), answer.getString("user_id")};
  }

  /** Uploads a picture, as a response when parent is not null; answers its slug. */
  String upload(String[] user, String content, String parent, byte[] image) throws Exception {
    // The caption is URL-encoded; the parent slug is appended as it stands.
    String path = "upload?content=" + Uri.encode(content) + (parent == null ? "" : "&parent=" + parent);
    return call(path, user, "application/octet-stream", image).getJSONObject("pic").getString("slug");
  }

  JSONObject call(String path, String[] user, String contentType, byte[] body) throws Exception {
    // Setting doOutput for a body makes HttpURLConnection send a POST; without a body the call is
    // a GET.
    HttpURLConnection connection = (HttpURLConnection) new URL(mUrl + path).openConnection();
    if (user != null) {
      connection.setRequestProperty("Authorization", "Token " + user[0]);
    }
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", contentType);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body);
      }
    }
    // getInputStream throws on an error status, so a failing call throws instead of answering
    // JSON.
    try (InputStream in = connection.getInputStream()) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  static void logIn(String[] user) {
    Session.getInstance().setToken(user[0]);
    Session.getInstance().setUserId(user[1]);
  }

  static byte[] jpeg(int width, int height) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A blank ARGB bitmap compressed at quality 90; only its width and height matter to the tests.
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        .compress(Bitmap.CompressFormat.JPEG, 90, out);
    return out.toByteArray();
  }

  /** Runs the main looper, where Volley delivers, until the condition holds or 10 s pass. */
  static void waitFor(BooleanSupplier condition) {
    // At most 200 rounds: each advances the looper clock 20 ms and sleeps 50 ms of real time so
    // network threads can answer, about 10 s in all.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    // The condition is checked once more, so one that became true during the last round still
    // passes.
    assertTrue("timed out", condition.getAsBoolean());
  }
}
