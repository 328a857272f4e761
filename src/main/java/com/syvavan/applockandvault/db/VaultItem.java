package com.syvavan.applockandvault.db;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.io.Serializable;

/**
 * One row of the vault table: a hidden photo (type 0) or video (type 1), keyed by its path.
 */
public class VaultItem implements Serializable {
    /**
     * Key for update and delete in DBAdapter. All rows sharing a path are changed together.
     */
    public String path;
    public String originalPath;
    public int type;
    /**
     * Empty or null for the default folder.
     */
    public String folderName;
    public String thumbnail;
    public int state;
    public long duration;
    public int width;
    public int height;
    public long createTime;
    /**
     * UI selection only, not stored.
     */
    public boolean selected;
    /**
     * UI cache only, not stored.
     */
    public transient ExifInterface exifInterface;
}
