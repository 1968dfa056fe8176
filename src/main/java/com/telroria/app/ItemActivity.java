/*
 * Opens a pic's detail screen without requiring a login: createIntent packs the pic as an extra,
 * and onCreate, on first creation only, hands it to a new ItemFragment in the content area.
 */
package com.telroria.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telroria.app.datastructure.Pic;

/**
 * A pic's detail screen, which shows its ItemFragment.
 */
public class ItemActivity extends BaseActivity {
  private static final String EXTRA_PIC = "pic";

  public static Intent createIntent(Context context, Pic pic) {
    return new Intent(context, ItemActivity.class).putExtra(EXTRA_PIC, pic);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Cleared before super.onCreate so that BaseActivity lets logged-out users open a pic.
    mLoginRequired = false;
    super.onCreate(savedInstanceState);
    // A recreated screen gets its fragment back from the fragment manager.
    if (savedInstanceState == null) {
      Pic pic = getIntent().getParcelableExtra(EXTRA_PIC);
      getSupportFragmentManager().beginTransaction()
          .add(android.R.id.content, ItemFragment.newInstance(pic)).commit();
    }
  }
}
