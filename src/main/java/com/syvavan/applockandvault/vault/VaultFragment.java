/*
 * Lists the vault folders of one media type in a two-column grid and opens a folder on tap.
 * refresh rebuilds the whole folder list from the database on each resume and swaps it in. The
 * adapter reads that list for titles, counts, thumbnails and clicks. A thumbnail comes from the
 * inherited cache when present, or otherwise from loadImage, which calls decodeDrawable off the
 * main thread. Each folder's first item supplies the thumbnail path: the vault file itself for
 * photos, and the saved thumbnail for videos.
 */
package com.syvavan.applockandvault.vault;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvavan.applockandvault.R;
import com.syvavan.applockandvault.db.DBAdapter;
import com.syvavan.applockandvault.db.VaultItem;
import com.syvavan.applockandvault.util.BaseFragment;
import com.syvavan.applockandvault.util.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of the vault: the folders of one type (0 photos, 1 videos). The unnamed folder comes
 * first as "My Photos" or "My Videos", then each named folder, each with a thumbnail and a count.
 * A tap opens the folder in VaultFolderActivity.
 */
public class VaultFragment extends BaseFragment {
    private Context context;
    /**
     * This is read from the fragment arguments in onCreate; getInt gives 0, which means photos,
     * when the key is absent.
     */
    private int type = 0;
    private RecyclerView recyclerView;
    private FolderAdapter adapter;
    private List<Folder> folders = new ArrayList<>();

    static class Folder {
        String name;
        int count;
        String thumbnail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity().getApplicationContext();
        type = getArguments().getInt("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vault_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        adapter = new FolderAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Re-reads the folders from the database. Does nothing before the view exists.
     */
    public void refresh() {
        if (adapter == null) {
            return;
        }
        List<Folder> list = new ArrayList<>();
        // The unnamed folder is always listed first, even with no items; empty names from the
        // database are skipped below so it is not listed twice.
        list.add(loadFolder(""));
        for (VaultItem item : DBAdapter.instance(context).getFolderNames(type)) {
            if (!TextUtils.isEmpty(item.folderName)) {
                list.add(loadFolder(item.folderName));
            }
        }
        // A new list replaces the old one in one step, so the adapter never sees a half-built
        // list.
        folders = list;
        adapter.notifyDataSetChanged();
    }

    private Folder loadFolder(String name) {
        Folder folder = new Folder();
        folder.name = name;
        List<VaultItem> items = DBAdapter.instance(context).getAllVaultItems(type, name);
        // An empty folder keeps count 0 and a null thumbnail, which the adapter shows as the gray
        // placeholder.
        if (items != null && items.size() > 0) {
            folder.count = items.size();
            // A video whose first item has no saved thumbnail also ends up with null here.
            folder.thumbnail = type == 0 ? items.get(0).path : items.get(0).thumbnail;
        }
        return folder;
    }

    /**
     * Photos are decoded from the vault file, videos from their saved thumbnail; both are
     * XOR-encoded.
     */
    @Override
    public Drawable decodeDrawable(String path) {
        // A bare item wraps the path because the decoder takes a VaultItem; the target size is the
        // grid cell's dimensions.
        VaultItem item = new VaultItem();
        item.path = path;
        Bitmap bitmap = BitmapUtils.decodeVaultItem(item, getResources()
                .getDimensionPixelOffset(R.dimen.vault_pic_width), getResources()
                .getDimensionPixelOffset(R.dimen.vault_pic_height));
        // The fragment may be destroyed while decoding runs off the main thread, and the result is
        // then dropped.
        if (bitmap == null || destroyed) {
            return null;
        }
        return new BitmapDrawable(getResources(), bitmap);
    }

    class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderHolder> {

        @Override
        public int getItemCount() {
            return folders.size();
        }

        @Override
        public FolderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.vault_folder_item, parent, false);
            return new FolderHolder(view);
        }

        @Override
        public void onBindViewHolder(FolderHolder holder, int position) {
            // An empty name means the unnamed folder, which gets a title by type instead of a
            // stored name.
            Folder folder = folders.get(position);
            if (TextUtils.isEmpty(folder.name)) {
                holder.titleView.setText(type == 0 ? R.string.my_photos : R.string.my_videos);
            } else {
                holder.titleView.setText(folder.name);
            }
            holder.countView.setText(String.valueOf(folder.count));
            // The tag marks which thumbnail this recycled view now wants, so a late result for an
            // earlier folder is not drawn into it.
            holder.thumbnailView.setTag(folder.thumbnail);
            // The placeholder replaces the recycled view's previous image before any lookup.
            holder.thumbnailView.setImageResource(R.drawable.default_gray);
            if (folder.thumbnail == null) {
                return;
            }
            // A cached bitmap is shown at once; otherwise loadImage decodes the image and fills
            // the cache.
            if (bitmapCache.get(folder.thumbnail) != null) {
                holder.thumbnailView.setImageBitmap(bitmapCache.get(folder.thumbnail));
            } else {
                loadImage(folder.thumbnail, holder.thumbnailView);
            }
        }

        class FolderHolder extends RecyclerView.ViewHolder {
            ImageView thumbnailView;
            TextView titleView;
            TextView countView;

            FolderHolder(View itemView) {
                super(itemView);
                thumbnailView = itemView.findViewById(R.id.image);
                titleView = itemView.findViewById(R.id.tvTitle);
                countView = itemView.findViewById(R.id.tvCount);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), VaultFolderActivity.class);
                        intent.putExtra("type", type);
                        // The folder's stored name is passed, so the unnamed folder opens with an
                        // empty string.
                        intent.putExtra("folder", folders.get(getAdapterPosition()).name);
                        startActivity(intent);
                    }
                });
            }
        }
    }
}
