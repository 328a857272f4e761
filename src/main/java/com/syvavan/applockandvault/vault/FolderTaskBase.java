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
 * Base of the tasks that work on the selected items of a vault folder (delete, move, export).
 * processedCount counts the items done; a progress dialog shows while it runs.
 */
public abstract class FolderTaskBase extends SerialAsyncTask<Void, Void, Void> {
    protected Context context;
    protected int processedCount = 0;
    private ProgressDialog progressDialog;

    public FolderTaskBase(Fragment fragment, int totalCount) {
        this.context = fragment.getActivity().getApplicationContext();
        progressDialog = new ProgressDialog(fragment.getActivity());
        progressDialog.setMessage(context.getString(R.string.loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(totalCount);
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        progressDialog.setProgress(processedCount);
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
        publishProgress();
    }
}
