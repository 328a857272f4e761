package com.syvavan.applockandvault.vault;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvavan.applockandvault.BaseActivity;
import com.syvavan.applockandvault.R;
import com.syvavan.applockandvault.db.DBAdapter;
import com.syvavan.applockandvault.db.VaultItem;
import com.syvavan.applockandvault.util.AppUtils;
import com.syvavan.applockandvault.util.BitmapUtils;
import com.syvavan.applockandvault.util.SerialAsyncTask;
import com.syvavan.applockandvault.views.VaultItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Imports pictures into the vault: lists the device's pictures by folder, then the pictures of the
 * chosen folder to select. Each selected file is XOR-copied into the vault folder, stored as a
 * VaultItem that keeps its original path, and deleted from the device.
 * SelectVideoActivity does the same for videos.
 */
public class SelectPicsFolderActivity extends BaseActivity {
    protected int type = 0;
    protected Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private LinkedHashMap<String, List<String>> folders = new LinkedHashMap<>();
    private List<String> folderPaths = new ArrayList<>();
    // The files of the chosen folder, null while the folder list shows
    private List<String> files;
    private Set<String> selected = new LinkedHashSet<>();
    private RecyclerView recyclerView;
    private Button btnImport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        setTitle(type == 0 ? R.string.select_photos : R.string.select_videos);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(new SelectAdapter());
        btnImport = findViewById(R.id.btnImport);
        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selected.isEmpty()) {
                    new ImportTask().executeSerial();
                }
            }
        });
        loadFolders();
    }

    /**
     * Groups the device's files of this type by the folder that holds them, newest first.
     */
    private void loadFolders() {
        Cursor cursor = getContentResolver().query(mediaUri, new String[]{MediaStore.MediaColumns.DATA},
                null, null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                String folder = new File(path).getParent();
                if (!folders.containsKey(folder)) {
                    folders.put(folder, new ArrayList<String>());
                }
                folders.get(folder).add(path);
            }
            cursor.close();
        }
        folderPaths = new ArrayList<>(folders.keySet());
        showFolder(null);
    }

    private void showFolder(String folder) {
        files = folder == null ? null : folders.get(folder);
        selected.clear();
        btnImport.setVisibility(folder == null ? View.GONE : View.VISIBLE);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        if (files != null) {
            showFolder(null);
        } else {
            super.onBackPressed();
        }
    }

    private void loadThumbnail(final String path, final ImageView imageView) {
        imageView.setTag(path);
        imageView.setImageResource(R.drawable.default_gray);
        final int width = getResources().getDimensionPixelOffset(R.dimen.vault_pic_width);
        final int height = getResources().getDimensionPixelOffset(R.dimen.vault_pic_height);
        new SerialAsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                if (type == 0) {
                    return BitmapUtils.decodeRotated(path, width, height);
                }
                return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && path.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.executeSerial();
    }

    /**
     * Copies the file into the vault, encoding it, then records it and removes the original.
     */
    private void importFile(String path) throws Exception {
        File source = new File(path);
        File dir = AppUtils.getAppDir();
        File target = new File(dir, source.getName());
        for (int i = 1; target.exists(); i++) {
            target = new File(dir, i + "_" + source.getName());
        }
        if (!AppUtils.copyUri(appContext, Uri.fromFile(source), Uri.fromFile(target))) {
            return;
        }
        VaultItem item = new VaultItem();
        item.path = target.getPath();
        item.originalPath = path;
        item.type = type;
        item.folderName = "";
        item.createTime = System.currentTimeMillis();
        DBAdapter.instance(appContext).insertVaultItem(item);
        source.delete();
        VaultFolderFragment.pendingPaths.add(item.path);
        getContentResolver().delete(mediaUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
    }

    class ImportTask extends SerialAsyncTask<Void, Integer, Void> {
        private ProgressDialog progressDialog;
        private List<String> paths = new ArrayList<>(selected);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SelectPicsFolderActivity.this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(paths.size());
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < paths.size(); i++) {
                try {
                    importFile(paths.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                publishProgress(i + 1);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isActive) {
                progressDialog.dismiss();
                finish();
            }
        }
    }

    /**
     * Shows folder rows while no folder is chosen, then the chosen folder's files as checkable
     * cells.
     */
    class SelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return files == null ? folderPaths.size() : files.size();
        }

        @Override
        public int getItemViewType(int position) {
            return files == null ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view;
            if (viewType == 0) {
                view = getLayoutInflater().inflate(R.layout.vault_folder_item, parent, false);
            } else {
                view = new VaultItemView(SelectPicsFolderActivity.this);
                ((VaultItemView) view).setChoiceMode(true);
            }
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
            };
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (files == null) {
                        showFolder(folderPaths.get(position));
                    } else {
                        String path = files.get(position);
                        if (!selected.remove(path)) {
                            selected.add(path);
                        }
                        ((VaultItemView) v).setChecked(selected.contains(path));
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            View view = holder.itemView;
            ImageView imageView = view.findViewById(R.id.image);
            if (files == null) {
                List<String> paths = folders.get(folderPaths.get(position));
                ((TextView) view.findViewById(R.id.tvTitle)).setText(new File(folderPaths.get(position)).getName());
                ((TextView) view.findViewById(R.id.tvCount)).setText(String.valueOf(paths.size()));
                loadThumbnail(paths.get(0), imageView);
            } else {
                ((VaultItemView) view).setChecked(selected.contains(files.get(position)));
                loadThumbnail(files.get(position), imageView);
            }
        }
    }
}
