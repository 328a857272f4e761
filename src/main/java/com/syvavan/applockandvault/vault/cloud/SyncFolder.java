package com.syvavan.applockandvault.vault.cloud;

import com.google.api.services.drive.model.File;
import com.syvavan.applockandvault.db.VaultItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Sync state of one vault folder: the local items Drive lacks (items) and the Drive files the
 * vault lacks (files).
 */
public class SyncFolder {
    public String name;
    public String id; // Drive folder id, null while the folder exists only locally
    public int type; // 0: photo, 1: video
    public String thumbnailPath;
    public int count;
    public boolean syncing;
    public int progress;
    public int totalCount;
    public TransferItem currentTransfer;
    public List<VaultItem> items = new ArrayList<VaultItem>();
    public List<File> files = new ArrayList<File>();

    /**
     * Items to upload plus files to download; zero means nothing is left to transfer.
     */
    public int pendingCount() {
        return items.size() + files.size();
    }

    public static class TransferItem {
        public String name;
        public long totalBytes;
        public long transferredBytes;
        public int status; // 1: in progress, 0: done, -1: failed
        public int direction; // 0: upload, 1: download
    }
}
