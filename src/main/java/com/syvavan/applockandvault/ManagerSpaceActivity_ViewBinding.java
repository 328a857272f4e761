package com.syvavan.applockandvault;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds tvData of ManagerSpaceActivity and wires the clear-data button to onClickClear.
 */
public class ManagerSpaceActivity_ViewBinding implements Unbinder {
  private ManagerSpaceActivity target;

  private View clearDataButton;

  public ManagerSpaceActivity_ViewBinding(ManagerSpaceActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ManagerSpaceActivity_ViewBinding(final ManagerSpaceActivity target, View source) {
    this.target = target;

    View view;
    target.tvData = Utils.findRequiredViewAsType(source, R.id.tvData, "field 'tvData'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnClearData, "method 'onClickClear'");
    clearDataButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickClear();
      }
    });
  }

  @Override
  public void unbind() {
    ManagerSpaceActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvData = null;
    clearDataButton.setOnClickListener(null);
    clearDataButton = null;
  }
}
