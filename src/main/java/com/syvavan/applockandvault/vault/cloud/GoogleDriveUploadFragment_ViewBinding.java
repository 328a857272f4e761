/*
 * Looks up each of three views by id in the fragment's layout and assigns it to the matching
 * fragment field. The lookup fails with the quoted field name if a view is missing or has another
 * type. unbind nulls the same three fields and works only once per binding.
 */
package com.syvavan.applockandvault.vault.cloud;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.syvavan.applockandvault.R;

/**
 * Binds GoogleDriveUploadFragment's views from its layout and clears them again on unbind.
 */
public class GoogleDriveUploadFragment_ViewBinding implements Unbinder {
  private GoogleDriveUploadFragment target;

  public GoogleDriveUploadFragment_ViewBinding(GoogleDriveUploadFragment target, View source) {
    this.target = target;

    target.myRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'myRecyclerView'", RecyclerView.class);
    target.llContainer = Utils.findRequiredViewAsType(source, R.id.llContainer, "field 'llContainer'", LinearLayout.class);
    target.adContainer = Utils.findRequiredViewAsType(source, R.id.adContainer, "field 'adContainer'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    GoogleDriveUploadFragment target = this.target;
    // A second unbind throws, because the first already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.myRecyclerView = null;
    target.llContainer = null;
    target.adContainer = null;
  }
}
