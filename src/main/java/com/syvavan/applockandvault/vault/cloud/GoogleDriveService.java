package com.syvavan.applockandvault.vault.cloud;

import android.content.Context;
import android.os.Handler;

import androidx.documentfile.provider.DocumentFile;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.syvavan.applockandvault.R;
import com.syvavan.applockandvault.util.AppLog;
import com.syvavan.applockandvault.util.PrefsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drive v3 access for the vault sync. Photos and videos each have a root folder in the Drive root,
 * with one folder per vault folder under it. Files travel as the vault stores them (XOR-encoded).
 * Progress goes to the given Handler as a Long of bytes in Message.obj.
 */
public class GoogleDriveService {

    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    /**
     * These fields are requested for listings and uploads; fields not named here come back null.
     */
    private static final String FILE_FIELDS = "id, name, mimeType, size, createdTime";
    private static final String PHOTO_FOLDER_NAME = "Vault Photos";
    private static final String VIDEO_FOLDER_NAME = "Vault Videos";

    private Context context;
    private Drive drive;
    private String photoFolderId;
    private String videoFolderId;

    public GoogleDriveService(Context context, HttpRequestInitializer credential) {
        this.context = context;

        // The "drive_root_url" setting points the client at another Drive server; unset, the
        // client's own root URL is used.
        String rootUrl = PrefsHelper.getString("drive_root_url", Drive.DEFAULT_ROOT_URL, context);
        drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setRootUrl(rootUrl)
                .setApplicationName(context.getString(R.string.app_name))
                .build();
    }

    /**
     * Finds the photo and video root folders in the Drive root and creates the ones missing.
     */
    public void initialize() throws IOException {
        // An entry counts only with the folder MIME type and the exact name, so a plain file with
        // that name is ignored. If there are several matches, the last one listed wins.
        for (File file : listFilesInFolder("root")) {
            if (isFolder(file) && PHOTO_FOLDER_NAME.equals(file.getName())) {
                photoFolderId = file.getId();
            } else if (isFolder(file) && VIDEO_FOLDER_NAME.equals(file.getName())) {
                videoFolderId = file.getId();
            }
        }

        // Creating a folder only when it is missing keeps repeated initialize calls from adding
        // duplicate root folders.
        if (photoFolderId == null) {
            photoFolderId = createFolder("root", PHOTO_FOLDER_NAME);
        }
        if (videoFolderId == null) {
            videoFolderId = createFolder("root", VIDEO_FOLDER_NAME);
        }
    }

    public String getPhotoFolderId() {
        return photoFolderId;
    }

    public String getVideoFolderId() {
        return videoFolderId;
    }

    /**
     * True for a folder: folders under a root folder are vault folders, other entries are files.
     */
    public static boolean isFolder(File file) {
        return FOLDER_MIME_TYPE.equals(file.getMimeType());
    }

    /**
     * Follows nextPageToken until none is left, so a folder larger than one page is listed in
     * full. Trashed entries are excluded.
     */
    public List<File> listFilesInFolder(String folderId) throws IOException {
        List<File> files = new ArrayList<File>();
        String pageToken = null;
        // The first request goes with a null page token.
        do {
            FileList fileList = drive.files().list()
                    .setQ("'" + folderId + "' in parents and trashed = false")
                    .setFields("nextPageToken, files(" + FILE_FIELDS + ")")
                    .setPageToken(pageToken)
                    .execute();
            files.addAll(fileList.getFiles());
            pageToken = fileList.getNextPageToken();
        } while (pageToken != null);

        return files;
    }

    public String createFolder(String parentId, String name) throws IOException {
        File metadata = new File();
        metadata.setName(name);
        metadata.setMimeType(FOLDER_MIME_TYPE);
        metadata.setParents(Collections.singletonList(parentId));

        // Only the id is requested back.
        return drive.files().create(metadata).setFields("id").execute().getId();
    }

    /**
     * Uploads the file into the folder parentId. Returns the created Drive file, or null on failure.
     */
    public File uploadFile(String parentId, DocumentFile documentFile, final Handler handler) {
        File metadata = new File();
        metadata.setName(documentFile.getName());
        metadata.setParents(Collections.singletonList(parentId));

        try (InputStream inputStream = context.getContentResolver().openInputStream(documentFile.getUri())) {
            InputStreamContent content = new InputStreamContent("application/octet-stream", inputStream);
            // Gives the uploader the size up front, so it sends a known length.
            content.setLength(documentFile.length());

            Drive.Files.Create create = drive.files().create(metadata, content).setFields(FILE_FIELDS);
            // Direct upload sends the file in one request rather than resumable chunks, so an
            // interrupted upload starts over.
            create.getMediaHttpUploader().setDirectUploadEnabled(true)
                    .setProgressListener(new MediaHttpUploaderProgressListener() {
                        @Override
                        public void progressChanged(MediaHttpUploader uploader) {
                            // what is 0, and obj is the byte count boxed to a Long.
                            handler.obtainMessage(0, uploader.getNumBytesUploaded()).sendToTarget();
                        }
                    });

            return create.execute();
        } catch (IOException e) {
            AppLog.error("upload failed: " + documentFile.getName(), e);
            return null;
        }
    }

    /**
     * Downloads the Drive file fileId into target. Returns false on failure.
     */
    public boolean downloadFile(String fileId, DocumentFile target, final Handler handler) {
        // The target is opened before the request, so a failed download can leave it empty or
        // partly written.
        try (OutputStream outputStream = context.getContentResolver().openOutputStream(target.getUri())) {
            Drive.Files.Get get = drive.files().get(fileId);
            get.getMediaHttpDownloader().setDirectDownloadEnabled(true)
                    .setProgressListener(new MediaHttpDownloaderProgressListener() {
                        @Override
                        public void progressChanged(MediaHttpDownloader downloader) {
                            handler.obtainMessage(0, downloader.getNumBytesDownloaded()).sendToTarget();
                        }
                    });
            // Writes the file content, not its metadata, into the stream.
            get.executeMediaAndDownloadTo(outputStream);

            return true;
        } catch (IOException e) {
            AppLog.error("download failed: " + fileId, e);
            return false;
        }
    }
}
