/*
 * Shows the vault's photo and video folders beside their Google Drive copies and lets the user
 * sync each folder in both directions. LoadFilesTask reads local vault items from the database
 * into folderMap, lists the Drive photo and video root folders, matches their subfolders and files
 * by name, and drops folders with nothing pending. FolderAdapter then draws folderMap in key
 * insertion order. Tapping a row's sync button starts an UploadTask for that row, which uploads
 * local items missing on Drive, downloads Drive files missing locally and reports progress back to
 * the row. The per-folder syncing flags gate the menu items and the exit prompt, and startSync
 * must create driveService before either task uses it.
 */
package com.syvavan.applockandvault.vault.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.api.services.drive.model.File;
import com.syvavan.applockandvault.AnalyticsLogger;
import com.syvavan.applockandvault.AppPreferences;
import com.syvavan.applockandvault.R;
import com.syvavan.applockandvault.db.DBAdapter;
import com.syvavan.applockandvault.db.VaultItem;
import com.syvavan.applockandvault.util.AppUtils;
import com.syvavan.applockandvault.util.BaseFragment;
import com.syvavan.applockandvault.util.BitmapUtils;
import com.syvavan.applockandvault.util.SerialAsyncTask;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * The hosting activity must implement CloudHost. The fields and methods destroyed, bitmapCache,
 * weakBitmapCache and loadImage are not declared here, so they are inherited from BaseFragment.
 */
public class GoogleDriveUploadFragment extends BaseFragment {

    /**
     * Only while this is 0 does decodeDrawable read EXIF orientation and rotate the decoded
     * bitmap.
     */
    private int exifMode = 0;
    @BindView(R.id.recyclerView)
    protected RecyclerView myRecyclerView;
    @BindView(R.id.llContainer)
    protected LinearLayout llContainer;
    @BindView(R.id.adContainer)
    protected RelativeLayout adContainer;
    private AppPreferences accountPrefs;
    private Context appContext;
    private String accountName;
    /**
     * Keys are "p_" or "v_" plus the folder name, so a photo folder and a video folder with the
     * same name stay separate. Insertion order is what adapter positions index into, both in
     * onBindViewHolder and in the UploadTask constructor.
     */
    private LinkedHashMap<String, SyncFolder> folderMap = new LinkedHashMap<String, SyncFolder>();
    private FolderAdapter folderAdapter;
    private LoadFilesTask loadTask;
    private CloudHost cloudHost;
    private ProgressDialog progressDialog;
    private List<File> photoFiles;
    private List<File> videoFiles;
    /**
     * Collects every Drive File object listed during a load. It is emptied on destroy and whenever
     * the account changes.
     */
    private List<File> loadedFiles = new ArrayList<File>();
    private GoogleDriveService driveService;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountPrefs = AppPreferences.getInstance(appContext);
        setHasOptionsMenu(true);
        // The cast throws ClassCastException if the activity does not implement CloudHost. The
        // same instance is later used to pick an account.
        cloudHost = (CloudHost) getActivity();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_refresh, menu);

        // This runs again whenever UploadTask invalidates the options menu, so refresh and
        // settings stay disabled for as long as any folder is syncing.
        if(isSyncing()) {
            menu.findItem(R.id.menu_refresh).setEnabled(false);
            menu.findItem(R.id.menu_settings).setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.upload_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Clearing this ends any running UploadTask loop, because both transfer loops test
        // driveService != null before each file.
        driveService = null;

        if (loadTask != null) {
            // Passing true interrupts the load if it is still running. doInBackground also checks
            // isCancelled between its Drive calls.
            loadTask.cancel(true);
        }
        clearLoadedFiles();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                if (!isSyncing()) {
                    startSync();
                }

                break;
            case R.id.menu_settings:
                if (!isSyncing()) {
                    Intent settingsIntent = new Intent(getActivity(), SyncSettingsActivity.class);
                    startActivity(settingsIntent);
                }
                break;
            case android.R.id.home:
                // While syncing, the press is consumed and the exit prompt is shown instead of
                // navigating up. Otherwise the event falls through to super.
                if(confirmExitIfSyncing()) {
                    return true;
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(accountPrefs.getAccountName())) {
            // onViewCreated has already copied the stored name into accountName. This branch
            // therefore only fires when the stored name differs from the last one seen, and then
            // it reloads from scratch for the new account.
            if (!accountPrefs.getAccountName().equals(accountName)) {
                accountName = accountPrefs.getAccountName();
                clearLoadedFiles();

                startSync();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ButterKnife.bind(this, view);
        setupRecyclerView();

        accountName = accountPrefs.getAccountName();

        // With no saved account, the dialog's OK and cancel paths both end in chooseAccount, so an
        // account is requested either way.
        if (TextUtils.isEmpty(accountName)) {
            // 先弹框提示
            showDriveDialog();
        } else {
            cloudHost.chooseAccount();
        }

    }

    /**
     * Safe to call before showLoading has ever run, because the dialog is created lazily.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Rebuilds folderMap from the database on every load. Each item is added to the items list of
     * its folder, so items starts as the full local upload list. Addition order fixes where each
     * row appears.
     */
    private void buildFolderMap() {
        folderMap.clear();

        // Photos
        ArrayList<VaultItem> vaultItems = DBAdapter.instance(appContext).getAllVaultItems(0);

        for (VaultItem vaultItem : vaultItems) {
            // An item with no folder name is filed under a fixed default. For example, two photos
            // with an empty folderName both land under the key "p_My Photos", which ends with
            // count 2.
            if (TextUtils.isEmpty(vaultItem.folderName)) {
                vaultItem.folderName = "My Photos";
            }

            if (!folderMap.containsKey("p_" + vaultItem.folderName)) {
                SyncFolder syncFolder = new SyncFolder();
                syncFolder.name = vaultItem.folderName;
                syncFolder.items.add(vaultItem);
                // A photo folder takes its first item's file path as the thumbnail. A video folder
                // instead uses the item's thumbnail field.
                syncFolder.thumbnailPath = vaultItem.path;
                syncFolder.type = 0;

                folderMap.put("p_" + vaultItem.folderName, syncFolder);

                // The new folder is created with count 0, so this raises it to 1 for its first
                // item. Later items take the else branch.
                syncFolder.count++;


            } else {
                folderMap.get("p_" + vaultItem.folderName).count++;
                folderMap.get("p_" + vaultItem.folderName).items.add(vaultItem);
            }
        }

        // Videos
        ArrayList<VaultItem> vaultVideos = DBAdapter.instance(appContext).getAllVaultItems(1);

        for (VaultItem vaultItem : vaultVideos) {
            if (TextUtils.isEmpty(vaultItem.folderName)) {
                vaultItem.folderName = "My Videos";
            }

            if (!folderMap.containsKey("v_" + vaultItem.folderName)) {
                SyncFolder syncFolder = new SyncFolder();
                syncFolder.name = vaultItem.folderName;
                syncFolder.items.add(vaultItem);
                syncFolder.thumbnailPath = vaultItem.thumbnail;
                syncFolder.type = 1;

                folderMap.put("v_" + vaultItem.folderName, syncFolder);

                syncFolder.count++;
            } else {
                folderMap.get("v_" + vaultItem.folderName).count++;
                folderMap.get("v_" + vaultItem.folderName).items.add(vaultItem);
            }
        }
    }

    private void setupRecyclerView() {

        LinearLayoutManager layoutManager = new LinearLayoutManager(appContext);
        myRecyclerView.setLayoutManager(layoutManager);

        folderAdapter = new FolderAdapter();
        myRecyclerView.setAdapter(folderAdapter);
    }

    // 匹配出在本地不存在的文件，添加到folders里
    private void matchDriveFiles() throws IOException {
        for (int i = 0; i < photoFiles.size(); i++) {
            File file = photoFiles.get(i);
            if(!GoogleDriveService.isFolder(file)) {
                continue;
            }

            String folderName = file.getName();
            String folderId = file.getId();

            SyncFolder syncFolder = folderMap.get("p_" + folderName);
            if (syncFolder == null) {
                syncFolder = new SyncFolder();
                syncFolder.name = folderName;
                syncFolder.type = 0;

                folderMap.put("p_" + folderName, syncFolder);
            }
            syncFolder.id = folderId;

            // One Drive listing call per subfolder, made on the background thread of
            // LoadFilesTask.
            List<File> fileList = driveService.listFilesInFolder(folderId);

            addDriveFiles(fileList, syncFolder);
        }

        for (int i = 0; i < videoFiles.size(); i++) {
            File file = videoFiles.get(i);
            if(!GoogleDriveService.isFolder(file)) {
                continue;
            }
            String folderName = file.getName();
            String folderId = file.getId();

            SyncFolder syncFolder = folderMap.get("v_" + folderName);
            if (syncFolder == null) {
                syncFolder = new SyncFolder();
                syncFolder.type = 1;
                syncFolder.name = folderName;

                folderMap.put("v_" + folderName, syncFolder);
            }
            syncFolder.id = folderId;

            List<File> fileList = driveService.listFilesInFolder(folderId);

            addDriveFiles(fileList, syncFolder);

        }
    }

    private void clearLoadedFiles() {
        if (loadedFiles != null) {
            loadedFiles.clear();
        }
    }

    private void showExitDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.notice);
        builder.setMessage(R.string.exit_sync_remind);
        // The negative button is the one labelled confirm, and it finishes the activity even
        // though a sync is running. The positive button, labelled cancel, only dismisses the
        // dialog.
        builder.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        builder.setPositiveButton(R.string.cancel, null);
        builder.show();
    }

    private void showDriveDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_drive);
        builder.setTitle(R.string.google_drive);
        builder.setMessage(R.string.google_drive_desc);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cloudHost.chooseAccount();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cloudHost.chooseAccount();
            }
        });
        builder.create().show();
    }

    private void showLoading() {
        // Built once and reused by later refreshes. Cancelling it with back finishes the whole
        // activity, not just the load.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(appContext.getString(R.string.loading));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    getActivity().finish();
                }
            });
        }

        progressDialog.show();
    }

    /**
     * Decodes a stored vault file into a list-sized drawable. It returns null if the fragment is
     * destroyed before or after decoding, or if decoding fails.
     */
    @Override
    public Drawable decodeDrawable(String filePath) {
        VaultItem vaultItem = new VaultItem();
        vaultItem.path = filePath;

        // destroyed is checked before and after the slow decode, so a stopped load returns
        // null instead of a drawable.
        if (destroyed) {
            return null;
        }

        Bitmap bitmap = BitmapUtils.decodeVaultItem(vaultItem,
                getResources().getDimensionPixelOffset(R.dimen.vault_pic_list_width),
                getResources().getDimensionPixelOffset(R.dimen.vault_pic_list_height));

        if (bitmap != null) {
            if (exifMode == 0) {
                try {
                    ExifInterface exifInterface = new ExifInterface();
                    // EXIF is parsed from the file through AppUtils.XorInputStream rather than a
                    // plain stream. Try-with-resources closes it even when readExif throws.
                    try (AppUtils.XorInputStream inputStream = new AppUtils.XorInputStream(new FileInputStream(vaultItem.path))) {
                        exifInterface.readExif(inputStream, ExifInterface.Options.OPTION_ALL);
                    }
                    vaultItem.exifInterface = exifInterface;

                    Integer orientation = exifInterface.getTagIntValue(ExifInterface.TAG_ORIENTATION);
                    if (orientation != null) {
                        // The EXIF orientation code is turned into degrees and the bitmap is
                        // rotated to match. Any failure is swallowed, and the unrotated bitmap is
                        // kept.
                        int rotation = ExifInterface.getRotationForOrientationValue(orientation.shortValue());
                        bitmap = BitmapUtils.rotateBitmap(rotation, bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (bitmap != null && !destroyed) {
            return new BitmapDrawable(getResources(), bitmap);
        }

        return null;
    }

    /**
     * Returns true as soon as any folder has its syncing flag set. An empty map or no flagged
     * folder gives false.
     */
    public boolean isSyncing() {

        if(folderMap.size() > 0) {
            boolean syncing = false;
            for (String key : folderMap.keySet()) {
                syncing = folderMap.get(key).syncing;
                if(syncing) {
                    return syncing;
                }
            }
            return syncing;
        }
        return false;
    }

    /**
     * Callers treat true as handled: the exit dialog has been shown and they should not leave.
     */
    public boolean confirmExitIfSyncing() {
        if(isSyncing()) {
            showExitDialog();

            return true;
        }

        return false;
    }

    public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {


        @Override
        public FolderAdapter.FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.upload_folder_item, parent, false);
            return new FolderAdapter.FolderViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final FolderAdapter.FolderViewHolder holder, int position) {

            // The position indexes the LinkedHashMap keys in insertion order. This is the same
            // lookup UploadTask uses, so a position maps to the same folder only while folderMap
            // is unchanged.
            final SyncFolder syncFolder = folderMap.get(folderMap.keySet().toArray()[position]);
            if (syncFolder.type == 0) {
                holder.typeImage.setImageResource(R.drawable.ic_vault);
            } else if (syncFolder.type == 1) {
                holder.typeImage.setImageResource(R.drawable.play);
            }
            holder.titleText.setText(syncFolder.name);

            // A folder still uploading or downloading when the row is rebound shows its current
            // transfer and its done/total count instead of the summary text.
            if (syncFolder.syncing) {
                bindTransferProgress(syncFolder.currentTransfer, holder);
                holder.progressText.setText(syncFolder.progress + "/" + syncFolder.totalCount);
            } else {
                holder.detailsLayout.setVisibility(View.GONE);
                holder.syncText.setVisibility(View.VISIBLE);
            }

            bindFolderThumbnail(holder, syncFolder);

            // The position is stored on the button and read back in onClick, which passes it to
            // the UploadTask constructor.
            holder.syncButton.setTag(position);
            holder.syncButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The button is swapped for the spinner right away, before the task's
                    // onPreExecute runs.
                    holder.syncButton.setVisibility(View.GONE);
                    holder.loadingBar.setVisibility(View.VISIBLE);

                    AnalyticsLogger.getInstance(appContext).logEvent(AnalyticsLogger.syncFolderEvent);
                    // The task is constructed here on the UI thread, so its Handler field is bound
                    // to the main looper.
                    new UploadTask((Integer) v.getTag()).executeSerial();
                }

            });
        }

        @Override
        public int getItemCount() {
            return folderMap.size();
        }

        public class FolderViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnail;
            public TextView titleText;
            public TextView countText;
            public TextView syncText;
            public ProgressBar progressBar, loadingBar;
            public TextView fileNameText; // 文件名
            public RelativeLayout detailsLayout; // 详细面板
            public ImageView indicatorImage; // 传输方向
            public TextView sizeText; // 文件大小
            public TextView progressText; // 数量进度
            public ImageView typeImage; // 类型
            public FrameLayout syncFrame;
            public ImageView syncButton;

            public FolderViewHolder(View v) {
                super(v);

                thumbnail = (ImageView) v.findViewById(R.id.image);
                titleText = (TextView) v.findViewById(R.id.tvTitle);
                countText = (TextView) v.findViewById(R.id.tvCount);
                syncText = (TextView) v.findViewById(R.id.tvSync);
                syncButton = (ImageView) v.findViewById(R.id.imgSync);
                progressBar = (ProgressBar) v.findViewById(R.id.llProgress);
                fileNameText = (TextView) v.findViewById(R.id.tvFileName);
                detailsLayout = (RelativeLayout) v.findViewById(R.id.llDetails);
                indicatorImage = (ImageView) v.findViewById(R.id.imgIndicator);
                typeImage = (ImageView) v.findViewById(R.id.imageType);
                sizeText = (TextView) v.findViewById(R.id.tvSize);
                loadingBar = (ProgressBar) v.findViewById(R.id.pbLoading);
                syncFrame = (FrameLayout) v.findViewById(R.id.frameSync);
                progressText = (TextView) v.findViewById(R.id.tvProgress);
            }
        }

    }

    /**
     * Switches a row from the summary text to the transfer detail panel. With a null transferItem,
     * such as the first bind of a syncing row, only the panel swap happens.
     */
    private void bindTransferProgress(SyncFolder.TransferItem transferItem, FolderAdapter.FolderViewHolder holder) {
        if (holder == null) {
            return;
        }

        // show details
        holder.detailsLayout.setVisibility(View.VISIBLE);
        holder.syncText.setVisibility(View.GONE);

        // fill details
        if (transferItem != null) {
            holder.fileNameText.setText(transferItem.name);
            // Only direction 1 shows the download arrow. The default value, used by uploads, shows
            // the upload arrow.
            if (transferItem.direction == 1) { // 1: download
                holder.indicatorImage.setImageResource(R.drawable.ic_indicator_download);
            } else {
                holder.indicatorImage.setImageResource(R.drawable.ic_indicator_upload);
            }
            holder.sizeText.setText(AppUtils.formatFileSize(transferItem.transferredBytes) + "/" + AppUtils.formatFileSize(transferItem.totalBytes));
        }
    }

    /**
     * Pending downloads are the Drive files not found locally, and pending uploads are the local
     * items not found on Drive. For example, 2 items and 3 files shows sync_info with 2 and 3.
     * Files only with 0 items shows sync_info_download.
     */
    private void bindFolderInfo(final FolderAdapter.FolderViewHolder holder, final SyncFolder syncFolder) {

        int pendingDownloadCount = syncFolder.files != null ? syncFolder.files.size() : 0;
        int pendingUploadCount = syncFolder.items != null ? syncFolder.items.size() : 0;

        holder.countText.setText("" + syncFolder.count);
        if (pendingUploadCount > 0 && pendingDownloadCount > 0) {
            holder.syncText.setText(getString(R.string.sync_info, pendingUploadCount, pendingDownloadCount));
        } else if (pendingUploadCount > 0) {
            holder.syncText.setText(getString(R.string.sync_info_upload, pendingUploadCount));
        } else if (pendingDownloadCount > 0) {
            holder.syncText.setText(getString(R.string.sync_info_download, pendingDownloadCount));
        } else {
            holder.syncText.setText(getString(R.string.all_synchronize));
        }

        // When nothing is pending, the whole sync control is hidden, so the row cannot start an
        // UploadTask.
        boolean syncAble = !(pendingUploadCount == 0 && pendingDownloadCount == 0); // get sync count not zero

        if (syncAble) {
            holder.syncFrame.setVisibility(View.VISIBLE);

            if (syncFolder.syncing) {
                holder.syncButton.setVisibility(View.GONE);
                holder.loadingBar.setVisibility(View.VISIBLE);
            } else {
                holder.syncButton.setVisibility(View.VISIBLE);
                holder.loadingBar.setVisibility(View.GONE);
            }
        } else {
            holder.syncFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Always refreshes the count and sync text first. For the image it tries, in order, the strong
     * cache, then a weak cache entry that is still live and not recycled, then loadImage.
     */
    private void bindFolderThumbnail(final FolderAdapter.FolderViewHolder holder, final SyncFolder syncFolder) {

        bindFolderInfo(holder, syncFolder);
        if (syncFolder.type == 0) {
            String filePath = syncFolder.thumbnailPath;

            // Photo folders created only from Drive have no thumbnailPath, so they show the Drive
            // icon.
            if (filePath == null) {
                holder.thumbnail.setImageResource(R.drawable.ic_drive);

                return;
            } else if (bitmapCache.get(filePath) != null) {

                Bitmap bitmap = bitmapCache.get(filePath);
                holder.thumbnail.setImageBitmap(bitmap);

            } else if (weakBitmapCache.containsKey(filePath) &&
                    weakBitmapCache.get(filePath).get() != null &&
                    !weakBitmapCache.get(filePath).get().isRecycled()) {
                Bitmap bitmap = weakBitmapCache.get(filePath).get();
                holder.thumbnail.setImageBitmap(bitmap);
            } else {
                loadImage(filePath, holder.thumbnail);
            }
        } else {
            String filePath = syncFolder.thumbnailPath;

            if (filePath != null) {

                if (bitmapCache.get(filePath) != null) {

                    Bitmap bitmap = bitmapCache.get(filePath);
                    holder.thumbnail.setImageBitmap(bitmap);

                } else if (weakBitmapCache.containsKey(filePath) &&
                        weakBitmapCache.get(filePath).get() != null &&
                        !weakBitmapCache.get(filePath).get().isRecycled()) {
                    Bitmap bitmap = weakBitmapCache.get(filePath).get();
                    holder.thumbnail.setImageBitmap(bitmap);
                } else {
                    loadImage(filePath, holder.thumbnail);
                }
            } else {
                holder.thumbnail.setImageResource(R.drawable.ic_drive);
            }
        }
    }

    /**
     * Each call builds a fresh GoogleDriveService from the host's credential before queuing the
     * load. If the fragment is detached, the analytics event is still logged but nothing loads.
     */
    public void startSync() {
        AnalyticsLogger.getInstance(appContext).logEvent(AnalyticsLogger.syncInfoEvent);

        // only start sync when activity is not null
        if(getActivity() != null){
            driveService = new GoogleDriveService(appContext, ((CloudHost)getActivity()).getCredential());
            showLoading();
            loadTask = new LoadFilesTask();
            loadTask.executeSerial();
        }
    }

    /**
     * Resolves both paths canonically, so names containing "..", or symbolic links, are judged by
     * where they really point. Adding the separator stops a sibling directory sharing the prefix,
     * such as base "/a/vault" versus "/a/vault2/x", from passing, and also rejects the app
     * directory itself.
     */
    private boolean isInAppDir(java.io.File target) throws IOException {
        String base = new java.io.File(AppUtils.getAppDir(), ".").getCanonicalPath();
        String path = target.getCanonicalPath();
        return path.startsWith(base + java.io.File.separator);
    }

    /**
     * Matches Drive files to local items by file name alone. A match means the item is already
     * uploaded, so it is removed from items. An unmatched Drive file is added to files for
     * download. For example, Drive "a.jpg" with local ".../a.jpg" removes that item, while Drive
     * "b.jpg" with no local match is queued for download.
     */
    private void addDriveFiles(List<File> files, SyncFolder syncFolder) {
        if (files == null || destroyed) {
            return;
        }

        loadedFiles.addAll(files);

        for (int j = 0; j < files.size(); j++) {
            File file = files.get(j);

            // folders are handled in matchDriveFiles
            if(GoogleDriveService.isFolder(file)) {
                continue;
            }

            String name = file.getName();
            int pendingIndex = -1;
            // The loop runs over every item without breaking, so when several local items share
            // the name, the last index wins and only that one is removed.
            for (int p = 0; p < syncFolder.items.size(); p++) {
                java.io.File localFile = new java.io.File(syncFolder.items.get(p).path);

                if (name.equals(localFile.getName())) {
                    pendingIndex = p;
                }
            }

            // 去掉在云上已经存在了的文件
            if (pendingIndex >= 0) {
                syncFolder.items.remove(pendingIndex);
            } else {
                syncFolder.files.add(file);
            }
        }
    }

    private class LoadFilesTask extends SerialAsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Runs on the background thread. It reads the database and mutates folderMap there,
            // before the adapter is notified in onPostExecute.
            buildFolderMap(); // 获取本地的文件

            // Load google drive files
            try {
                // Any exception from initialization or listing is caught below. The task still
                // reaches onPostExecute with whatever folderMap holds at that point.
                driveService.initialize();

                if (isCancelled()) {
                    return null;
                }

                if (driveService.getPhotoFolderId() != null) {
                    photoFiles = driveService.listFilesInFolder(driveService.getPhotoFolderId());

                    loadedFiles.addAll(photoFiles);
                }

                if (isCancelled()) {
                    return null;
                }

                if (driveService.getVideoFolderId() != null) {
                    videoFiles = driveService.listFilesInFolder(driveService.getVideoFolderId());

                    loadedFiles.addAll(videoFiles);
                }

                if (isCancelled()) {
                    return null;
                }

                matchDriveFiles(); // 匹配云上的文件

                // The keys are copied to an array first, so removing entries during the loop does
                // not disturb the map's key set iteration.
                Set<String> keys = folderMap.keySet();
                String[] mapKeys = keys.toArray(new String[0]);
                for (String key : mapKeys) {
                    // Folders with nothing pending are removed, so the list shows only folders
                    // that need a sync.
                    if (folderMap.get(key).pendingCount() == 0) {
                        folderMap.remove(key);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            folderAdapter.notifyDataSetChanged();

            // An empty result shows llContainer in place of the list. The progress dialog is
            // dismissed on both branches.
            if (folderMap.size() == 0) {
                llContainer.setVisibility(View.VISIBLE);

                dismissProgress();
            } else {
                dismissProgress();
                llContainer.setVisibility(View.GONE);
            }
        }
    }

    private class UploadTask extends SerialAsyncTask<Void, SyncFolder.TransferItem, Void> {

        private int position;
        private SyncFolder folder;
        private String folderName;
        private SyncFolder.TransferItem currentTransfer;

        /**
         * Receives byte counts in msg.obj as a Long. It writes them into the transfer item last
         * published through onProgressUpdate and redraws that row while the fragment is still
         * attached.
         */
        private Handler progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (currentTransfer != null) {
                    currentTransfer.transferredBytes = (Long) msg.obj;
                    if (GoogleDriveUploadFragment.this.isAdded()) {
                        refreshRowItem(currentTransfer);
                    }
                }
            }
        };


        /**
         * Must be constructed on the UI thread before execution. It flags the folder as syncing
         * and snapshots pendingCount as the total, so items added or removed later do not change
         * the denominator.
         */
        public UploadTask(int position) {
            this.position = position;

            folder = folderMap.get(folderMap.keySet().toArray()[position]);
            folder.syncing = true;
            folder.progress = 0;
            folderName = folder.name;
            folder.totalCount = folder.pendingCount();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Invalidating the menu makes onCreateOptionsMenu run again, which now sees isSyncing
            // and disables refresh and settings.
            refreshRowProgress();
            ActivityCompat.invalidateOptionsMenu(getActivity());
        }

        private void refreshRowProgress() {
            // Returns null when the row is off screen. Nothing is drawn then, and a later rebind
            // shows the folder's state from onBindViewHolder.
            FolderAdapter.FolderViewHolder holder = (FolderAdapter.FolderViewHolder) myRecyclerView.findViewHolderForAdapterPosition(position);

            if (holder != null) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setProgress(folder.progress);
                holder.progressBar.setMax(folder.totalCount);
                holder.progressText.setText(folder.progress + "/" + folder.totalCount);
            }
        }

        private void refreshRowItem(SyncFolder.TransferItem transferItem) {
            FolderAdapter.FolderViewHolder holder = (FolderAdapter.FolderViewHolder) myRecyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null) {

                bindTransferProgress(transferItem, holder);
                holder.countText.setText("" + folder.count);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            String parentId = folder.id;

            // A folder known only locally has no Drive id, so a remote folder is created under the
            // photo or video root first. If creation fails, parentId stays null, nothing
            // transfers, and onPostExecute still clears syncing.
            if (parentId == null) {
                try {
                    if (folder.type == 1) { // video
                        parentId = driveService.createFolder(driveService.getVideoFolderId(), folderName);
                    } else {
                        parentId = driveService.createFolder(driveService.getPhotoFolderId(), folderName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            if (parentId != null) {
                try {

                    // 上传本地文件
                    ArrayList<VaultItem> items = new ArrayList<VaultItem>(folder.items);
                    for (int m = 0; m < items.size() && !isCancelled() && driveService != null; m++) {
                        VaultItem vaultItem = items.get(m);
                        java.io.File file = new java.io.File(vaultItem.path);

                        SyncFolder.TransferItem transferItem = new SyncFolder.TransferItem();
                        // Stored on the folder so a rebind of the row during the transfer can show
                        // the current file.
                        folder.currentTransfer = transferItem;
                        transferItem.name = file.getName();
                        transferItem.totalBytes = file.length();
                        transferItem.status = 1; // 1: in progress
                        // Status 1 makes onProgressUpdate refresh the detail panel. Any other
                        // status advances the done count.
                        this.publishProgress(transferItem);


                        File ret = driveService.uploadFile(parentId, DocumentFile.fromFile(file), progressHandler);
                        if (ret != null) {
                            transferItem.status = 0; // 0: done
                            folder.items.remove(vaultItem);

                            this.publishProgress(transferItem);
                        } else {
                            transferItem.status = -1; // -1: failed
                            this.publishProgress(transferItem);
                        }
                    }

                    // 下载云端文件
                    ArrayList<File> files = new ArrayList<File>(folder.files);
                    for (int k = 0; k < files.size() && !isCancelled() && driveService != null; k++) {
                        File file = files.get(k);
                        String fileId = file.getId();
                        // The download lands flat in the app directory under its Drive name,
                        // whatever folder it came from, so that name may already be taken.
                        String filePath = new java.io.File(AppUtils.getAppDir(), file.getName()).getAbsolutePath();
                        VaultItem vaultItem = new VaultItem();
                        vaultItem.path = filePath;
                        vaultItem.type = folder.type;
                        vaultItem.folderName = folder.name;
                        // Like a file the vault finds without a row, it goes back out to DCIM/EasyAppLock.
                        vaultItem.originalPath = new java.io.File(Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DCIM), "EasyAppLock/" + file.getName()).getPath();
                        // The vault row keeps the Drive creation time rather than the time of the
                        // download.
                        vaultItem.createTime = file.getCreatedTime().getValue();
                        java.io.File targetFile = new java.io.File(filePath);
                        // The path is built from the remote file name, so this check must stay
                        // before any transfer starts. A name another vault file holds is skipped
                        // too, not overwritten. A skipped file remains in folder.files and is
                        // offered again on the next sync.
                        if (!isInAppDir(targetFile) || targetFile.exists()) {
                            continue;
                        }

                        SyncFolder.TransferItem transferItem = new SyncFolder.TransferItem();
                        folder.currentTransfer = transferItem;
                        transferItem.name = file.getName();
                        transferItem.totalBytes = file.getSize();
                        transferItem.status = 1; // 1: in progress
                        transferItem.direction = 1; // 1: download
                        this.publishProgress(transferItem);

                        boolean success = driveService.downloadFile(fileId, DocumentFile.fromFile(targetFile), progressHandler);
                        if (success) {
                            // 保存到数据库
                            DBAdapter.instance(appContext).insertVaultItem(vaultItem);

                            // 删除该文件记录
                            folder.files.remove(file);
                            // count tracks the files in the folder, so it grows by one per
                            // download. Uploads do not change it, since those files were already
                            // counted locally.
                            folder.count++;

                            transferItem.status = 0; // 0: done
                            this.publishProgress(transferItem);
                        } else {
                            // A part written before the failure would block the next attempt.
                            targetFile.delete();
                            transferItem.status = -1; // -1: failed
                            this.publishProgress(transferItem);
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(final SyncFolder.TransferItem... transferItem) {
            super.onProgressUpdate(transferItem);

            // Stored so progressHandler updates the byte count of the file now in flight.
            currentTransfer = transferItem[0];

            if (GoogleDriveUploadFragment.this.isAdded()) {
                SyncFolder.TransferItem transfer = transferItem[0];
                // Every result that is not in progress, 0 for done or -1 for failed, advances
                // folder.progress. For example, 3 pending files with one failure still finish at
                // 3/3.
                if (transfer.status > 0) {
                    refreshRowItem(transfer);
                } else {
                    folder.progress++;
                    refreshRowProgress();
                }
            }

            // The success event is sent even when the fragment is no longer attached.
            if (transferItem[0].status == 0) {
                AnalyticsLogger.getInstance(appContext).logEvent(AnalyticsLogger.syncSuccessEvent);
            }
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            super.onPostExecute(aVoid);

            // Cleared whether the transfers succeeded, failed or were stopped, so the menu and
            // exit checks see the folder as idle again.
            folder.syncing = false;

            if (GoogleDriveUploadFragment.this.isAdded()) {
                FolderAdapter.FolderViewHolder holder = (FolderAdapter.FolderViewHolder) myRecyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    holder.detailsLayout.setVisibility(View.GONE);
                    holder.syncText.setVisibility(View.VISIBLE);
                    bindFolderThumbnail(holder, folder);
                }

                // A full rebind redraws every row from folderMap, including pending counts that
                // the transfers just reduced.
                folderAdapter.notifyDataSetChanged();
            }

            // Checked separately because the task can finish after the fragment has been detached
            // from its activity.
            if (getActivity() != null) {
                ActivityCompat.invalidateOptionsMenu(getActivity());
            }
        }

    }
}
