package com.syvavan.applockandvault.util;

/**
 * File names derived from vault file names.
 */
public class FileNameUtils {

    /**
     * Name of the thumbnail kept in the thumbnail folder for a vault file: the vault file name
     * with ".jpg" appended, so two files that differ only by extension keep separate thumbnails.
     */
    public static String getThumbnailName(String fileName) {
        return fileName + ".jpg";
    }
}
