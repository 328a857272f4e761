/*
 * Shows the vault items of one folder as a three-column grid and lets the user select several of
 * them to delete, move to another folder or export. The list comes from DBAdapter through
 * reloadItems into the fragment's items list, which the VaultAdapter copies. The tasks and the
 * action-mode callback work on those same VaultItem objects and use their selected flag. Photos
 * (type 0) get thumbnails decoded from the stored file and rotated by EXIF. Videos get a frame
 * pulled by ThumbnailTask through extractVideoFrame, saved as a thumbnail file and written back to
 * the database. Each task ends by closing the action mode, reloading the list and showing a result
 * message through the host's ad dialog.
 */
package com.syvavan.applockandvault.vault;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.syvavan.applockandvault.BaseAdActivity;
import com.syvavan.applockandvault.R;
import com.syvavan.applockandvault.ads.AdDialog;
import com.syvavan.applockandvault.ads.AdManager;
import com.syvavan.applockandvault.db.DBAdapter;
import com.syvavan.applockandvault.db.VaultItem;
import com.syvavan.applockandvault.util.AppUtils;
import com.syvavan.applockandvault.util.BaseFragment;
import com.syvavan.applockandvault.util.BitmapUtils;
import com.syvavan.applockandvault.util.FileNameUtils;
import com.syvavan.applockandvault.util.SerialAsyncTask;
import com.syvavan.applockandvault.views.VaultItemView;

import it.sephiroth.android.library.exif2.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class VaultFolderFragment extends BaseFragment {
    /**
     * Paths whose thumbnails must be decoded again rather than taken from a cache.
     * onBindViewHolder removes each path once it has used it, and onDestroyView empties the list.
     */
    public static List<String> pendingPaths = new ArrayList<>();
    @BindView(R.id.recyclerView)
    protected RecyclerView recyclerView;
    private VaultAdapter adapter;
    private Context context;
    /**
     * The fragment's copy of the current folder's items. Tasks, countSelected and setAllSelected
     * read it, while the adapter holds its own list of the same objects.
     */
    private List<VaultItem> items = new ArrayList<>();
    /**
     * Non-null only while multi-select mode is active. Click handling and the choice-mode look of
     * each cell branch on it.
     */
    private ActionMode actionMode;
    /**
     * Read from the "type" argument. 0 takes the photo path (EXIF rotation, photo messages); any
     * other value takes the video path.
     */
    private int type = 0;
    private String folderName;
    /**
     * Stays null when the activity is not a BaseAdActivity, and then showResultMessage shows
     * nothing.
     */
    private BaseAdActivity host;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Index of the folder chosen in the move dialog. It is reset to 0 each time the dialog opens
     * so that it matches the choice shown as preselected.
     */
    private int selectedFolderIndex;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
        // The remote config is set up with defaults from R.xml.remote_config_defaults each time
        // the fragment attaches.
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof BaseAdActivity) {
            host = (BaseAdActivity) getActivity();
        }
        setHasOptionsMenu(true);
        // getArguments() must not be null here. The fragment expects "type" and optionally
        // "folder", and folder falls back to an empty string.
        type = getArguments().getInt("type");
        folderName = getArguments().getString("folder", "");
        //初始化默认的缩略图
        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_pic)).getBitmap();
        // Hands the placeholder bitmap to the base class, which uses it while thumbnails load.
        setDefaultBitmap(bitmap);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vault_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending refresh requests are dropped with the view, so a later view does not act on
        // them.
        pendingPaths.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A second tap while in select mode is ignored. The refresh makes every visible cell
        // rebind and switch to choice mode.
        if (item.getItemId() == R.id.menu_edit && actionMode == null) {
            actionMode = getActivity().startActionMode(actionModeCallback);
            adapter.notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on each resume, so changes made in other screens appear when the
        // user returns.
        reloadItems();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ButterKnife.bind(this, view);
        // ButterKnife must bind recyclerView before setupRecyclerView uses it.
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        // Normal items take one of the three columns. Ad rows (view type 2) take the whole row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (adapter.getItemViewType(position)) {
                    case 1:
                        //如果是item，每行占一个
                        return 1;

                    case 2:
                        //如果是广告，每行占三个
                        return 3;
                }
                return -1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // Item cells do not change the RecyclerView's own size, so layout passes can be skipped on
        // data changes.
        recyclerView.setHasFixedSize(true);
        adapter = new VaultAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.delete_pic_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The selected count is taken when OK is pressed and passed to the task as its
                // total.
                new DeleteTask(VaultFolderFragment.this, countSelected()).executeSerial();
            }
        });
        builder.create().show();
    }

    private void showNewFolderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.new_folder);
        final EditText input = (EditText) getActivity().getLayoutInflater().inflate(R.layout.edit_folder_name, null);
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = input.getText().toString();
                // An empty name does nothing, so no item is moved into a folder without a name.
                if (!TextUtils.isEmpty(value)) {
                    new MoveTask(VaultFolderFragment.this, countSelected(), value).executeSerial();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    //将选择的文件移到目标文件夹
    private void showMoveDialog() {
        // Offers the other existing folders of the same type as targets.
        List<VaultItem> folderNames = DBAdapter.instance(context).getFolderNames(type);
        Iterator<VaultItem> iterator = folderNames.listIterator();

        //移除当前文件夹和没有名字的文件夹
        while (iterator.hasNext()) {
            VaultItem item = iterator.next();
            if (item.folderName.equals(folderName) || TextUtils.isEmpty(item.folderName)) {
                iterator.remove();
            }
        }

        // With no other named folder there is nothing to pick, so the user goes straight to naming
        // a new one.
        if (folderNames.size() == 0) {
            showNewFolderDialog();
            return;
        }

        final String[] folders = new String[folderNames.size()];
        for (int i = 0; i < folderNames.size(); i++) {
            folders[i] = folderNames.get(i).folderName;
        }
        selectedFolderIndex = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.move_to);
        builder.setSingleChoiceItems(folders, selectedFolderIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedFolderIndex = which;
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setNeutralButton(R.string.new_folder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showNewFolderDialog();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the index kept by the single-choice listener. If the user never taps a
                // choice, it is 0, the first folder.
                String folder = folders[selectedFolderIndex];
                new MoveTask(VaultFolderFragment.this, countSelected(), folder).executeSerial();
            }
        });
        builder.create().show();
    }

    private void showExportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.export);
        builder.setMessage(R.string.export_pic_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new ExportTask(VaultFolderFragment.this, countSelected()).executeSerial();
            }
        });
        builder.create().show();
    }

    /*按路径解码缩略图，照片按EXIF方向旋转*/
    @Override
    public Drawable decodeDrawable(String path) {
        // The item is built only to carry the path into BitmapUtils and to keep the parsed EXIF
        // data.
        VaultItem item = new VaultItem();
        item.path = path;
        // The destroyed flag is checked before the costly decode and again after it, so
        // getResources() is not used once it is set.
        if (destroyed) {
            return null;
        }
        //获得压缩后的Bitmap
        Bitmap bitmap = BitmapUtils.decodeVaultItem(item, getResources()
                .getDimensionPixelOffset(R.dimen.vault_pic_width), getResources()
                .getDimensionPixelOffset(R.dimen.vault_pic_height));

        // Only photos are rotated. The EXIF block is read through AppUtils.XorInputStream, which
        // wraps the raw file stream. A failure leaves the unrotated bitmap in place.
        if (bitmap != null && type == 0) {
            try {
                ExifInterface exifInterface = new ExifInterface();
                try (AppUtils.XorInputStream xin = new AppUtils.XorInputStream(new FileInputStream(item.path))) {
                    exifInterface.readExif(xin, ExifInterface.Options.OPTION_ALL);
                }
                item.exifInterface = exifInterface;
                Integer value = exifInterface.getTagIntValue(ExifInterface.TAG_ORIENTATION);
                if (value != null) {
                    // The EXIF orientation code is turned into degrees and the bitmap is rotated
                    // by that amount.
                    int degree = ExifInterface.getRotationForOrientationValue(value.shortValue());
                    bitmap = BitmapUtils.rotateBitmap(degree, bitmap);
                }
            } catch (OutOfMemoryError e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (bitmap == null || destroyed) {
            return null;
        }
        return new BitmapDrawable(getResources(), bitmap);
    }

    public void reloadItems() {
        // Replaces the fragment's list from the database. On a null result the adapter keeps its
        // old copy, and onActionItemClicked guards against this null.
        items = DBAdapter.instance(context).getAllVaultItems(type, folderName);
        if (items == null) {
            return;
        }
        adapter.refreshItems();
        adapter.notifyDataSetChanged();
    }

    private void showResultMessage(String message) {
        if (host == null) {
            return;
        }
        // After the ad dialog either loads or closes, the next ad is requested, so the following
        // result message has one ready.
        host.showAdWithCloseListener(message, null, new AdDialog.AdLoadListener() {
            @Override
            public void onAdLoaded(boolean succeeded) {
                AdManager.getInstance(context).reloadAd();
            }
        }, new AdDialog.AdCloseListener() {
            @Override
            public void onAdClosed() {
                AdManager.getInstance(context).reloadAd();
            }
        });
    }

    /**
     * Sets the flag on the shared item objects, then redraws so that every cell shows the new
     * check state.
     */
    private void setAllSelected(boolean selected) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).selected = selected;
        }
        adapter.notifyDataSetChanged();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private Bitmap extractVideoFrame(VaultItem item) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Marks the item as busy. onBindViewHolder starts a ThumbnailTask only for state 0, and
        // ThumbnailTask.onPostExecute sets the item back to 0, so one item never has two
        // extractions at once.
        item.state = 1;
        try {
            // From API 23 the file is read through RandomAccessDataSource. Older versions instead
            // fetch the file by name from a local HTTP address, with an Accept header for MP4.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                retriever.setDataSource(new RandomAccessDataSource(
                        new RandomAccessFile(item.path, "r")));
            } else {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "video/mp4");
                retriever.setDataSource("http://localhost:61451/" + new File(
                        item.path).getName(), headers);
            }
            // A negative time asks the retriever for any frame it picks as representative.
            bitmap = retriever.getFrameAtTime(-1);
            // If a metadata key is missing, parsing throws a NumberFormatException, which is an
            // IllegalArgumentException. The database update below is then skipped, even though a
            // frame may already be in bitmap.
            item.duration = Long.parseLong(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            item.width = Integer.parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            item.height = Integer.parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

            // The frame is saved as a thumbnail file named from the video's file name, and its
            // path is stored on the item. On later binds the cached or stored thumbnail is used
            // instead of a new extraction.
            if (bitmap != null) {
                String fileName = new File(item.path).getName();
                File thumbnail = new File(AppUtils.getThumbnailDir(),
                        FileNameUtils.getThumbnailName(fileName));
                item.thumbnail = thumbnail.getPath();
                AppUtils.saveBitmap(context, bitmap, thumbnail);
            }
            // Persists duration, size and thumbnail path, so the next reload returns an item with
            // a thumbnail.
            DBAdapter.instance(context).updateVaultItem(item);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Release errors are swallowed so that they cannot hide the result.
                retriever.release();
            } catch (Exception ignored) {
            }
        }

        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Scales down so that the longer side is at most 512 and the aspect ratio is kept. For a
        // 1920x1080 frame the scale is 512/1920 ≈ 0.2667, which gives 512x288. A frame that is
        // already 512 or smaller is returned as is.
        int maxSize = Math.max(width, height);
        int maxThumbSize = 512;
        if (maxSize > maxThumbSize) {
            float scale = (float) maxThumbSize / maxSize;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale),
                    Math.round(height * scale), true);
        }
        return bitmap;
    }

    /**
     * The count comes from the fragment's list. Because the adapter shares the same objects, flags
     * set through the adapter are seen here.
     */
    private int countSelected() {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).selected) {
                count++;
            }
        }
        return count;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static class RandomAccessDataSource extends MediaDataSource {
        private RandomAccessFile file;

        public RandomAccessDataSource(RandomAccessFile file) {
            this.file = file;
        }

        @Override
        public void close() throws IOException {
            file.close();
        }

        @Override
        public long getSize() throws IOException {
            return file.length();
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            // Seeks to the requested position for each call, because the retriever may ask for
            // blocks in any order. Only the n bytes actually read are passed to xorBytes.
            file.seek(position);
            int n = file.read(buffer, offset, size);
            AppUtils.xorBytes(buffer, offset, n);
            return n;
        }
    }

    /**
     * Exports each selected item through the base class's exportItem, then reports exportedCount
     * with a photo or video message that depends on type.
     */
    private class ExportTask extends ExportBaseTask {
        public ExportTask(Fragment fragment, int totalCount) {
            super(fragment, totalCount);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The cancel check comes before each item, so cancelling stops between items and
            // leaves those already exported in place.
            for (VaultItem item : items) {
                if (isCancelled()) {
                    break;
                }
                if (item.selected) {
                    exportItem(item);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment is detached, nothing is done, because getString and reloadItems need
            // an attached fragment.
            if (getActivity() == null) {
                return;
            }
            super.onPostExecute(result);
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
            reloadItems();

            if (type == 0) {
                String message = getString(R.string.move_out_photos_msg, exportedCount);
                showResultMessage(message);
            } else {
                String message = getString(R.string.move_out_videos_msg, exportedCount);
                showResultMessage(message);
            }
        }
    }

    /**
     * Deletes the selected items one by one through deleteItem from the base class, then reports
     * processedCount.
     */
    private class DeleteTask extends FolderTaskBase {
        public DeleteTask(Fragment fragment, int totalCount) {
            super(fragment, totalCount);
        }

        @Override
        protected void onPostExecute(Void result) {
            if (getActivity() == null) {
                return;
            }
            super.onPostExecute(result);
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }

            reloadItems();
            String message = getString(R.string.delete_result, processedCount);
            showResultMessage(message);
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (VaultItem item : items) {
                if (isCancelled()) {
                    break;
                }
                if (item.selected) {
                    deleteItem(item);
                }
            }
            return null;
        }
    }

    /**
     * Moves the selected items by changing only their folderName in the database. No file is
     * touched.
     */
    private class MoveTask extends FolderTaskBase {
        public String targetFolder;

        public MoveTask(Fragment fragment, int totalCount, String targetFolder) {
            super(fragment, totalCount);
            this.targetFolder = targetFolder;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (getActivity() == null) {
                return;
            }
            super.onPostExecute(result);
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }

            reloadItems();
            String message = getString(R.string.move_to_result, processedCount, targetFolder);
            showResultMessage(message);
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (VaultItem item : items) {
                if (isCancelled()) {
                    break;
                }
                if (item.selected) {
                    // The in-memory item is changed as well, but it disappears from this folder
                    // only after reloadItems runs in onPostExecute.
                    item.folderName = targetFolder;
                    DBAdapter.instance(context).updateVaultItem(item);
                    processedCount++;
                }
            }
            return null;
        }
    }

    /**
     * Handles the contextual menu shown while selecting. Delete, move and export do nothing when
     * no item is selected.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Guards against the null list that reloadItems can leave when the database returns
            // nothing.
            if (items == null) {
                return true;
            }
            switch (item.getItemId()) {
                case R.id.action_delete:
                    if (countSelected() > 0) {
                        showDeleteDialog();
                    }
                    return true;

                case R.id.action_move_to:
                    if (countSelected() > 0) {
                        showMoveDialog();
                    }
                    return true;

                case R.id.action_unlock:
                    if (countSelected() > 0) {
                        showExportDialog();
                    }
                    return true;

                case R.id.action_select_all:
                    // Works as a toggle. The item's checked state decides whether everything is
                    // selected or cleared, and the icon changes to match.
                    if (!item.isChecked()) {
                        setAllSelected(true);
                        item.setChecked(true);
                        item.setIcon(R.drawable.ic_menu_selected);
                    } else {
                        setAllSelected(false);
                        item.setChecked(false);
                        item.setIcon(R.drawable.ic_menu_unselected);
                    }
                    // The action-mode title shows the number of selected items.
                    actionMode.setTitle(countSelected() + "");
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_vault_actions, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The field is cleared first, so the refresh in setAllSelected rebinds cells without
            // choice mode and with every check cleared.
            actionMode = null;
            setAllSelected(false);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu is never changed after creation.
            return false;
        }
    };

    /**
     * Holds its own list so that the data the RecyclerView sees changes only when refreshItems
     * runs. Because addAll copies references, it holds the same VaultItem objects as the fragment.
     */
    class VaultAdapter extends RecyclerView.Adapter<VaultAdapter.ItemHolder> {
        private List<VaultItem> items = new ArrayList<>();

        public VaultAdapter() {
            items.addAll(VaultFolderFragment.this.items);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            //如果item的path是null，即是广告item
            if (items.get(position).path == null) {
                // An item with a null path is an ad placeholder and is given the full-width ad
                // layout.
                return 2;
            } else {
                return 1;
            }
        }

        /**
         * Empties the list and notifies before copying the new items in. reloadItems then notifies
         * again for the new contents.
         */
        public void refreshItems() {
            items.clear();
            notifyDataSetChanged();
            items.addAll(VaultFolderFragment.this.items);
        }

        @Override
        public VaultAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Ad rows get a plain container holder with no thumbnail or check views. Every other
            // row gets a VaultItemView.
            if (viewType == 2) {
                LinearLayout linearLayout = (LinearLayout) getActivity().getLayoutInflater()
                        .inflate(R.layout.ad_item_container, parent, false);
                return new ItemHolder(true, linearLayout);
            }
            VaultItemView view = new VaultItemView(context);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(final VaultAdapter.ItemHolder holder, int position) {
            // Ad rows and items without a path are left as inflated.
            if (!holder.isAdItem && items.get(position).path != null) {
                holder.checkableView.setChoiceMode(actionMode != null);
                holder.checkableView.setChecked(items.get(position).selected);
                String path = items.get(position).path;
                if (type == 0) {
                    boolean contains = false;
                    // A pending path is used once. Its cached bitmap is skipped and the image is
                    // decoded again.
                    if (pendingPaths != null && pendingPaths.contains(path)) {
                        contains = true;
                        pendingPaths.remove(path);
                    }
                    if (contains) {
                        loadImage(path, holder.thumbnailView);
                    } else {
                        // The strong cache is tried first, then the weak cache. A weakly held
                        // bitmap is used only if it still exists and is not recycled. Otherwise
                        // loadImage decodes the path.
                        if (bitmapCache.get(path) != null) {
                            Bitmap bitmap = bitmapCache.get(path);
                            holder.thumbnailView.setImageBitmap(bitmap);
                        } else if (weakBitmapCache.containsKey(path) && weakBitmapCache.get(path).get() != null && !weakBitmapCache.get(path).get().isRecycled()) {
                            Bitmap bitmap = weakBitmapCache.get(path).get();
                            holder.thumbnailView.setImageBitmap(bitmap);
                        } else {
                            loadImage(path, holder.thumbnailView);
                        }
                    }
                } else {
                    // Videos are shown from the stored thumbnail path, looked up in the same
                    // caches as photos.
                    String thumbnail = items.get(position).thumbnail;
                    if (thumbnail != null) {
                        if (bitmapCache.get(thumbnail) != null) {
                            Bitmap bitmap = bitmapCache.get(thumbnail);
                            holder.thumbnailView.setImageBitmap(bitmap);
                        } else if (weakBitmapCache.containsKey(thumbnail) && weakBitmapCache.get(thumbnail).get() != null && !weakBitmapCache.get(thumbnail).get().isRecycled()) {
                            Bitmap bitmap = weakBitmapCache.get(thumbnail).get();
                            holder.thumbnailView.setImageBitmap(bitmap);
                        } else {
                            loadImage(thumbnail, holder.thumbnailView);
                        }
                        holder.durationView.setText(AppUtils.formatDuration(
                                items.get(position).duration));
                    } else {
                        // When no thumbnail has been saved yet, a gray placeholder is shown and
                        // frame extraction is started.
                        holder.thumbnailView.setImageDrawable(getResources()
                                .getDrawable(R.drawable.default_gray));
                        if (items.get(position).state == 0) {
                            new ThumbnailTask(holder, items.get(position)).executeSerial();
                        }
                    }
                }
            }
        }

        /**
         * The two-argument constructor is for ad rows and leaves the view fields null. The
         * VaultItemView constructor wires the views and the click handlers.
         */
        public class ItemHolder extends RecyclerView.ViewHolder {
            public VaultItemView checkableView;
            public ImageView thumbnailView;
            public TextView durationView;
            public boolean isAdItem;

            public ItemHolder(boolean isAdItem, ViewGroup itemView) {
                super(itemView);
                this.isAdItem = isAdItem;
            }

            public ItemHolder(VaultItemView itemView) {
                super(itemView);
                checkableView = itemView;
                thumbnailView = itemView.findViewById(R.id.image);
                durationView = itemView.findViewById(R.id.tvDuration);
                // The duration label is made visible only for type 1.
                if (type == 1) {
                    durationView.setVisibility(View.VISIBLE);
                }
                itemView.setOnClickListener(clickListener);
                itemView.setOnLongClickListener(longClickListener);
            }

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VaultItemView checkableView = (VaultItemView) v;
                    // Outside select mode a tap opens the item as a photo or a video according to
                    // type. Inside it, the tap toggles the check and the item's selected flag.
                    if (actionMode == null) {
                        if (type == 0) {
                            PlayActivity.showPhoto(getActivity(),
                                    items.get(getAdapterPosition()));
                        } else {
                            PlayActivity.playVideo(getActivity(),
                                    items.get(getAdapterPosition()));
                        }
                    } else {
                        checkableView.setChecked(!checkableView.isChecked());
                        items.get(getAdapterPosition()).selected = checkableView.isChecked();
                        actionMode.setTitle(countSelected() + "");
                    }
                }
            };

            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    VaultItemView checkableView = (VaultItemView) view;
                    VaultItem item = items.get(getAdapterPosition());
                    // A long press starts select mode with the pressed item already selected. It
                    // is ignored if select mode is already active.
                    if (actionMode != null) {
                        return false;
                    }
                    actionMode = getActivity().startActionMode(actionModeCallback);
                    checkableView.setChecked(true);
                    item.selected = true;
                    actionMode.setTitle(countSelected() + "");
                    adapter.notifyDataSetChanged();
                    return true;
                }
            };
        }
    }

    /**
     * Runs extractVideoFrame off the main thread and fills the holder that asked for it. The
     * holder may have been rebound to another item by then.
     */
    class ThumbnailTask extends SerialAsyncTask<Void, Void, Bitmap> {
        VaultAdapter.ItemHolder holder;
        VaultItem item;

        public ThumbnailTask(VaultAdapter.ItemHolder holder, VaultItem item) {
            this.holder = holder;
            this.item = item;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return extractVideoFrame(item);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                holder.thumbnailView.setImageBitmap(result);
            }
            holder.durationView.setText(AppUtils.formatDuration(item.duration));
            // Resets the busy mark set in extractVideoFrame so a later bind can retry an item that
            // still has no thumbnail.
            item.state = 0;
        }

    }
}
