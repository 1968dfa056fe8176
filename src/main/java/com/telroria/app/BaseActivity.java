/*
 * Sends a logged-out user from any screen that needs a login to the welcome screen and closes it;
 * subclasses clear mLoginRequired before super.onCreate to opt out.
 */
package com.telroria.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The base of the app's screens. A screen that needs a login keeps mLoginRequired true; one that
 * logged-out users may open sets it to false before calling super.onCreate.
 */
public class BaseActivity extends FragmentActivity {
  protected boolean mLoginRequired = true;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (mLoginRequired && !Session.loggedIn()) {
      WelcomeActivity.start(this);
      finish();
    }
  }
}
