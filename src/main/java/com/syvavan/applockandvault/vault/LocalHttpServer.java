package com.syvavan.applockandvault.vault;

import com.syvavan.applockandvault.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the vault files decoded, by file name: http://host:port/<fileName>. Used below API 23,
 * where MediaPlayer and MediaMetadataRetriever cannot read through a MediaDataSource.
 */
public class LocalHttpServer extends NanoHTTPD {

    public LocalHttpServer(String host, int port) {
        super(host, port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Only the last path segment counts, so nothing outside the vault folder is served
        File file = new File(AppUtils.getAppDir(), new File(session.getUri()).getName());
        if (!file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        try {
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()),
                    new AppUtils.XorInputStream(new FileInputStream(file)), file.length());
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }
}
