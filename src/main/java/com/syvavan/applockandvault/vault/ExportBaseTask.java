package com.syvavan.applockandvault.vault;

import android.media.MediaScannerConnection;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.syvavan.applockandvault.db.VaultItem;
import com.syvavan.applockandvault.util.AppUtils;

import java.io.File;

/**
 * Moves vault items back out: each is decoded to its original path, its vault file, thumbnail and
 * row are removed, and exportedCount counts it.
 */
public abstract class ExportBaseTask extends FolderTaskBase {
    protected int exportedCount = 0;

    public ExportBaseTask(Fragment fragment, int totalCount) {
        super(fragment, totalCount);
    }

    public void exportItem(VaultItem item) {
        try {
            File target = new File(item.originalPath);
            target.getParentFile().mkdirs();
            if (!AppUtils.copyUri(context, Uri.fromFile(new File(item.path)), Uri.fromFile(target))) {
                return;
            }
            deleteItem(item);
            MediaScannerConnection.scanFile(context, new String[]{target.getPath()}, null, null);
            exportedCount++;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
