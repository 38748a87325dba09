/*
 * Hosts one page chosen by the caller: on a fresh start it shows the FragmentBuilder passed in the
 * "segment_builder" extra, with the same once-only dark theme overlay as the main screen and no
 * menu.
 */
package com.zensavan.shortcuthelper;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

import app.dialog.NavigationManager;
import app.segment.FragmentBuilder;

public class SegmentActivity extends Activity {

  private NavigationManager fragmentNavigator;

  private boolean themeApplied;

  @Override
  public Resources.Theme getTheme() {
    if(themeApplied) {
      return super.getTheme();
    }

    themeApplied = true;

    Resources.Theme theme = super.getTheme();

    boolean isDark = MainPrefsFragment.isDarkTheme(this);
    if(isDark) {
      theme.applyStyle(R.style.AppTheme_Dark, true);
    }

    return theme;
  }

  @Override
  public void onBackPressed() {
    // Back goes to the page's fragments first; only when none handles it does the default Activity
    // handling run.
    if(fragmentNavigator.handleBack()) {
      // back was handled by fragment
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    fragmentNavigator = NavigationManager.attach(
        getFragmentManager(), R.string.ConfigIntent_ShortcutName, R.id.content);

    if(savedInstanceState == null) {
      FragmentBuilder iconSelector = getIntent()
          .getParcelableExtra("segment_builder");
      // A missing builder fails at once on a fresh start; after recreation the extra is not read
      // because the fragments are restored.
      if(iconSelector == null) {
        throw new RuntimeException("For use SegmentActivity correctly " +
            "you should provide main segment builder in kMainSegmentBuilderExtra intent extra");
      }

      iconSelector.showWhenReady(getFragmentManager());
    }
  }
}
