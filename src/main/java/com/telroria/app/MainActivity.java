/*
 * Builds the launcher's tab bar from the parallel SECTIONS and SECTION_TITLES arrays and keeps one
 * MainFragment per section in the support fragment manager, tagged with the section name.
 * Selecting a tab adds its fragment the first time and attaches it afterwards. Leaving a tab
 * detaches its fragment, and reselecting it scrolls the list to the top. The selected index is
 * saved and restored across recreation.
 */
package com.telroria.app;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pive.app.R;

/**
 * The launcher screen: one tab per section, each showing its MainFragment. Fragments of tabs that
 * are not shown are detached, so they keep their lists while another tab is shown.
 */
public class MainActivity extends BaseActivity implements ActionBar.TabListener {
  private static final String EXTRA_SELECTED_TAB = "selected_tab";
  /**
   * Index i of SECTIONS pairs with index i of SECTION_TITLES, e.g. 2 is "my" shown as section_my,
   * so both arrays must keep the same length and order.
   */
  private static final String[] SECTIONS = {"fresh", "popular", "my", "liked"};
  private static final int[] SECTION_TITLES = {R.string.section_fresh, R.string.section_popular,
      R.string.section_my, R.string.section_liked};

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    mLoginRequired = false;
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getActionBar();
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    for (int i = 0; i < SECTIONS.length; i++) {
      // The section name is the tab's tag, which the tab callbacks below reuse as the fragment
      // tag.
      actionBar.addTab(actionBar.newTab().setText(SECTION_TITLES[i]).setTag(SECTIONS[i])
          .setTabListener(this));
    }
    if (savedInstanceState != null) {
      // Restoring the saved index after all tabs exist reselects the tab that was shown before
      // recreation.
      actionBar.setSelectedNavigationItem(savedInstanceState.getInt(EXTRA_SELECTED_TAB));
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(EXTRA_SELECTED_TAB, getActionBar().getSelectedNavigationIndex());
  }

  /**
   * The platform transaction is ignored because the fragments live in the support fragment
   * manager, which needs its own committed transaction.
   */
  public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
    String section = (String) tab.getTag();
    FragmentManager fragmentManager = getSupportFragmentManager();
    Fragment fragment = fragmentManager.findFragmentByTag(section);
    if (fragment == null) {
      fragmentManager.beginTransaction()
          .add(android.R.id.content, MainFragment.newInstance(section), section).commit();
    } else {
      fragmentManager.beginTransaction().attach(fragment).commit();
    }
  }

  public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
    Fragment fragment = getSupportFragmentManager().findFragmentByTag((String) tab.getTag());
    if (fragment != null) {
      getSupportFragmentManager().beginTransaction().detach(fragment).commit();
    }
  }

  public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
    MainFragment fragment =
        (MainFragment) getSupportFragmentManager().findFragmentByTag((String) tab.getTag());
    if (fragment != null) {
      fragment.scrollToTop();
    }
  }
}
