package com.syvavan.applockandvault.vault;

import android.provider.MediaStore;

/**
 * Imports videos into the vault, by folder, as SelectPicsFolderActivity does for pictures.
 */
public class SelectVideoActivity extends SelectPicsFolderActivity {

    /**
     * Type 1 is video, in the vault's 0 photo / 1 video numbering.
     */
    public SelectVideoActivity() {
        type = 1;
        mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }
}
