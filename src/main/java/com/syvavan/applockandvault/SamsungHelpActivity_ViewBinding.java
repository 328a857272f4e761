/*
 * Connects SamsungHelpActivity's settings button to its onClickSettings method and undoes that on
 * unbind. The one-argument constructor binds against the window's decor view. ButterKnife's
 * debouncing listener drops extra taps that arrive before the next frame.
 */
package com.syvavan.applockandvault;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SamsungHelpActivity_ViewBinding implements Unbinder {
  private SamsungHelpActivity activity;

  private View settingsButton;

  public SamsungHelpActivity_ViewBinding(SamsungHelpActivity activity) {
    this(activity, activity.getWindow().getDecorView());
  }

  public SamsungHelpActivity_ViewBinding(final SamsungHelpActivity activity, View rootView) {
    this.activity = activity;

    View view;
    // findRequiredView throws if btnSettings is missing from the layout; the text names the target
    // method for that error message.
    view = Utils.findRequiredView(rootView, R.id.btnSettings, "method 'onClickSettings'");
    settingsButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.onClickSettings();
      }
    });
  }

  @Override
  public void unbind() {
    SamsungHelpActivity target = activity;
    // Calling unbind a second time throws, because the first call clears activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    activity = null;

    settingsButton.setOnClickListener(null);
    settingsButton = null;
  }
}
