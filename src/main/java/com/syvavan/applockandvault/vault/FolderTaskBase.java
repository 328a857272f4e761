package com.syvavan.applockandvault.vault;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.syvavan.applockandvault.R;
import com.syvavan.applockandvault.db.DBAdapter;
import com.syvavan.applockandvault.db.VaultItem;
import com.syvavan.applockandvault.util.SerialAsyncTask;

import java.io.File;

/**
 * Base of the tasks that work on the selected items of a vault folder (delete, move).
 * processedCount counts the items done; a progress dialog shows while it runs.
 */
public abstract class FolderTaskBase extends SerialAsyncTask<Void, Void, Void> {
    protected Fragment fragment;
    protected Context context;
    protected int totalCount;
    protected int processedCount = 0;
    private ProgressDialog progressDialog;

    public FolderTaskBase(Fragment fragment, int totalCount) {
        this.fragment = fragment;
        this.context = fragment.getActivity().getApplicationContext();
        this.totalCount = totalCount;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(fragment.getActivity());
        progressDialog.setMessage(context.getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Removes the vault file, its thumbnail and its row.
     */
    public void deleteItem(VaultItem item) {
        new File(item.path).delete();
        if (item.thumbnail != null) {
            new File(item.thumbnail).delete();
        }
        DBAdapter.instance(context).deleteVaultItem(item);
        processedCount++;
    }
}
