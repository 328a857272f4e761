/*
 * Binds CoverFcActivity's OK button, message view and how-to view by id, by default from the
 * window's decor view. Binding fails at once if a view is missing or has the wrong type, and
 * unbind clears the three fields again.
 */
package com.syvavan.applockandvault.settings.cover;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvavan.applockandvault.R;

public class CoverFcActivity_ViewBinding implements Unbinder {
  private CoverFcActivity target;

  public CoverFcActivity_ViewBinding(CoverFcActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public CoverFcActivity_ViewBinding(CoverFcActivity target, View source) {
    this.target = target;

    target.btnOk = Utils.findRequiredViewAsType(source, R.id.btnOk, "field 'btnOk'", Button.class);
    target.tvMessage = Utils.findRequiredViewAsType(source, R.id.tvMessage, "field 'tvMessage'", TextView.class);
    target.tvHowto = Utils.findRequiredViewAsType(source, R.id.tvHowto, "field 'tvHowto'", TextView.class);
  }

  @Override
  public void unbind() {
    CoverFcActivity target = this.target;
    // Unbinding twice throws, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnOk = null;
    target.tvMessage = null;
    target.tvHowto = null;
  }
}
