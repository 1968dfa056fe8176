/*
 * Keeps the login as a token and a user id in the "session" preferences, reached through one
 * shared instance; loggedIn checks only that a token exists.
 */
package com.telroria.app;

import android.content.SharedPreferences;

/**
 * The logged-in user's token and id, kept in SharedPreferences so that they outlive the process.
 */
public final class Session {
  private static final String PREFS_NAME = "session";
  private static final String KEY_TOKEN = "token";
  private static final String KEY_USER_ID = "user_id";
  private static final Session sInstance = new Session();

  private Session() {
  }

  public static Session getInstance() {
    return sInstance;
  }

  /** Logged in means a token is stored. */
  public static boolean loggedIn() {
    return sInstance.getToken() != null;
  }

  public String getToken() {
    return prefs().getString(KEY_TOKEN, null);
  }

  public void setToken(String token) {
    // apply updates the in-memory preferences at once and writes to disk in the background, so
    // loggedIn sees the new token right away.
    prefs().edit().putString(KEY_TOKEN, token).apply();
  }

  public String getUserId() {
    return prefs().getString(KEY_USER_ID, null);
  }

  public void setUserId(String userId) {
    prefs().edit().putString(KEY_USER_ID, userId).apply();
  }

  private static SharedPreferences prefs() {
    // Needs Telroria.getInstance, so Session works only after the application's onCreate has run.
    return Telroria.getInstance().getSharedPreferences(PREFS_NAME, 0);
  }
}
