/*
 * Binds VaultFolderFragment's recyclerView from the given view and clears it again on unbind.
 */
package com.syvavan.applockandvault.vault;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvavan.applockandvault.R;

public class VaultFolderFragment_ViewBinding implements Unbinder {
  private VaultFolderFragment target;

  public VaultFolderFragment_ViewBinding(VaultFolderFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    VaultFolderFragment target = this.target;
    // A second unbind throws, because target is nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
  }
}
