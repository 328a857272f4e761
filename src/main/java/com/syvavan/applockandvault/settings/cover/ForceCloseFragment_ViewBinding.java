/*
 * Binds ForceCloseFragment's OK button and message view from the given root view by id, failing at
 * bind time if either is missing or has another type. unbind nulls both fields and can run only
 * once.
 */
package com.syvavan.applockandvault.settings.cover;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvavan.applockandvault.R;

public class ForceCloseFragment_ViewBinding implements Unbinder {
  private ForceCloseFragment target;

  public ForceCloseFragment_ViewBinding(ForceCloseFragment target, View source) {
    this.target = target;

    target.btnOk = Utils.findRequiredViewAsType(source, R.id.btnOk, "field 'btnOk'", Button.class);
    target.tvMessage = Utils.findRequiredViewAsType(source, R.id.tvMessage, "field 'tvMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    ForceCloseFragment target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnOk = null;
    target.tvMessage = null;
  }
}
