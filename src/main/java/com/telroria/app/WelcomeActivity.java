/*
 * Welcome screen open to logged-out users, with buttons that start the login and signup screens;
 * start lets any context, such as BaseActivity's login check, open it.
 */
package com.telroria.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pive.app.R;

/**
 * Offers a logged-out user the login and signup screens.
 */
public class WelcomeActivity extends BaseActivity {

  public static void start(Context context) {
    context.startActivity(new Intent(context, WelcomeActivity.class));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Must stay false: BaseActivity would otherwise send a logged-out user from this screen back
    // to itself and finish it.
    mLoginRequired = false;
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_welcome);
    findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
      }
    });
    findViewById(R.id.signup).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        startActivity(new Intent(WelcomeActivity.this, SignupActivity.class));
      }
    });
  }
}
