package com.syvavan.applockandvault.vault;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import androidx.fragment.app.Fragment;

import com.syvavan.applockandvault.R;
import com.syvavan.applockandvault.db.DBAdapter;
import com.syvavan.applockandvault.db.VaultItem;
import com.syvavan.applockandvault.util.AppUtils;
import com.syvavan.applockandvault.util.SerialAsyncTask;
import com.syvavan.applockandvault.util.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Moves vault items back out: each is decoded to its original path, its vault file, thumbnail and
 * row are removed, and exportedCount counts it. A progress dialog shows while it runs.
 */
public abstract class ExportBaseTask extends SerialAsyncTask<Void, Integer, Void> {
    protected Fragment fragment;
    protected Context context;
    protected int totalCount;
    protected int exportedCount = 0;
    private ProgressDialog progressDialog;

    public ExportBaseTask(Fragment fragment, int totalCount) {
        this.fragment = fragment;
        this.context = fragment.getActivity().getApplicationContext();
        this.totalCount = totalCount;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(fragment.getActivity());
        progressDialog.setMessage(context.getString(R.string.export));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(totalCount);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        progressDialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void exportItem(VaultItem item) {
        try {
            // Items that came from Drive have no original path; they go where a rebuilt vault
            // assumes its files came from.
            File target = item.originalPath != null ? new File(item.originalPath) : new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    "EasyAppLock/" + new File(item.path).getName());
            target.getParentFile().mkdirs();
            StreamUtils.copy(new AppUtils.XorInputStream(new FileInputStream(item.path)), new FileOutputStream(target));
            new File(item.path).delete();
            if (item.thumbnail != null) {
                new File(item.thumbnail).delete();
            }
            DBAdapter.instance(context).deleteVaultItem(item);
            MediaScannerConnection.scanFile(context, new String[]{target.getPath()}, null, null);
            exportedCount++;
            publishProgress(exportedCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
