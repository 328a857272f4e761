/*
 * Shows the vault as two tabs, photos and videos, each a VaultFragment, and adds items through a
 * floating button that opens a photo or video picker depending on the selected tab. When the
 * database file is missing or holds no vault items, LoadVaultItemsTask scans the app directory in
 * the background, reads video metadata and thumbnails, inserts the rows and then refreshes every
 * tab. Interstitial ads, the storage permission and the back key share the pendingAction field,
 * which records what to do once an ad closes or permission arrives. Below API 23 a local HTTP
 * server runs for the activity's lifetime to feed video files to the metadata reader.
 */
package com.syvavan.applockandvault.vault;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.syvavan.applockandvault.AnalyticsLogger;
import com.syvavan.applockandvault.AppPreferences;
import com.syvavan.applockandvault.BaseBannerAdActivity;
import com.syvavan.applockandvault.R;
import com.syvavan.applockandvault.ads.AdHandle;
import com.syvavan.applockandvault.ads.InterstitialAdListener;
import com.syvavan.applockandvault.db.DBAdapter;
import com.syvavan.applockandvault.db.VaultItem;
import com.syvavan.applockandvault.util.AppUtils;
import com.syvavan.applockandvault.util.FileNameUtils;
import com.syvavan.applockandvault.util.SerialAsyncTask;
import com.syvavan.applockandvault.vault.cloud.GoogleDriveUploadActivity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VaultActivity extends BaseBannerAdActivity {

    /**
     * Main-thread handler for the repeating interstitial load and the delayed upload-icon
     * animation; onDestroy removes adRunnable from it.
     */
    private Handler handler = new Handler();
    ViewPager viewPager;
    Toolbar toolbar;
    private TabLayout tabLayout;
    private FloatingActionButton fab;
    /**
     * Created only below API 23 and null otherwise, which is why onDestroy checks it before
     * stopping.
     */
    private LocalHttpServer server;
    /**
     * Kept so onDestroy can dismiss the task's progress dialog; replaced each time a new rebuild
     * starts.
     */
    private LoadVaultItemsTask loadVaultItemsTask;
    VaultPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppPreferences.getInstance(appContext).isDarkTheme()) {
            setTheme(R.style.AppBaseThemeDark_NoActionBar);
        }
        setContentView(R.layout.activity_vault);
        bannerContainer = findViewById(R.id.adContainer);
        // Tab to open first: 0 for photos, 1 for videos, matching the order set in setupViewPager.
        int index = getIntent().getIntExtra("index", 0);
        setTitle(R.string.vault);
        AppPreferences.getInstance(appContext).setEnterVault(true);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With permission, the picker opens at once unless an interstitial is shown, in
                // which case pendingAction 1 defers it to onAdClosed. Without permission, the same
                // flag makes onPermissionGranted open the picker after the grant.
                if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    if (adManager.showInterstitial(false)) {
                        pendingAction = 1;
                        return;
                    }
                    openPicker();
                } else {
                    requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    pendingAction = 1;
                }
            }
        });

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        viewPager = findViewById(R.id.viewPager);
        if (viewPager != null) {
            setupViewPager(viewPager);
        }

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(index);
        // The startup request clears pendingAction, so a grant here only reloads data and does not
        // open the picker.
        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pendingAction = 0;
        // Below API 23 vault videos are read through a local HTTP server
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // The port must match the URL built in extractVideoInfo; a failed start is only
            // logged.
            server = new LocalHttpServer("localhost", 61451);
            try {
                server.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Rebuild the vault table from files on disk when the database file is absent or empty;
        // onPermissionGranted repeats this check because the scan needs storage access.
        if (!getDatabasePath("data.db").exists() || DBAdapter.instance(appContext).getAllVaultItemCount() == 0L) {
            loadVaultItemsTask = new LoadVaultItemsTask();
            loadVaultItemsTask.executeSerial();
        }
        if (AppPreferences.getInstance(appContext).shouldShowAd()) {
            loadBanner(bannerContainer);
            // Posting queues the first interstitial load to run after onCreate returns.
            handler.post(adRunnable);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_upload, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (server != null) {
            server.stop();
        }
        adManager.destroy();
        handler.removeCallbacks(adRunnable);
        // The rebuild can outlive the activity; its dialog must not.
        if (loadVaultItemsTask != null && loadVaultItemsTask.progressDialog != null) {
            loadVaultItemsTask.progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_upload) {
            AppPreferences.getInstance(appContext).setClickUpload(true);
            AnalyticsLogger.getInstance(appContext).logEvent(AnalyticsLogger.clickUploadEvent);
            Intent intent = new Intent(this, GoogleDriveUploadActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An empty vault whose import button was never tapped gets the fab pulse; otherwise, until
        // upload has been tapped once, the upload menu item pulses instead.
        if (DBAdapter.instance(appContext).getAllVaultItemCount() == 0 && !AppPreferences.getInstance(appContext).isClickVaultImport()) {
            Animation anim = AnimationUtils.loadAnimation(appContext, R.anim.vault_anim);
            fab.startAnimation(anim);
        } else if (!AppPreferences.getInstance(appContext).isClickUpload()) {
            // The 600 ms delay gives the options menu time to appear in the toolbar; if the item
            // view is still missing, nothing is animated.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    View view = toolbar.findViewById(R.id.menu_upload);
                    if (view != null) {
                        Animation anim = AnimationUtils.loadAnimation(appContext, R.anim.vault_anim);
                        view.startAnimation(anim);
                    }
                }
            }, 600);
        }
    }

    /**
     * The type argument matches VaultItem.type as set by the scan: 0 for images, 1 for videos.
     */
    private VaultFragment createFragment(int type) {
        VaultFragment fragment = new VaultFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onPermissionGranted(String permission) {
        if (!getDatabasePath("data.db").exists() || DBAdapter.instance(appContext).getAllVaultItemCount() == 0L) {
            loadVaultItemsTask = new LoadVaultItemsTask();
            loadVaultItemsTask.executeSerial();
        }
        // Every tab refreshes so lists loaded while storage was unreadable are filled in.
        for (VaultFragment fragment : pagerAdapter.getFragments()) {
            fragment.refresh();
        }
        // Opens the picker when the grant followed a fab tap.
        if (pendingAction == 1) {
            openPicker();
        }
    }

    Runnable adRunnable = new Runnable() {
        @Override
        public void run() {
            // This runnable can be posted 20 seconds after an ad closes, so it skips loading once
            // the activity is destroyed.
            if (!isDestroyed()) {
                adManager.loadInterstitial(VaultActivity.this, adListener);
            }
        }
    };

    private void openPicker() {
        AppPreferences.getInstance(appContext).setClickVaultImport(true);
        // Tab 0 is the photo tab; any other position opens the video picker.
        if (tabLayout.getSelectedTabPosition() == 0) {
            AnalyticsLogger.getInstance(appContext).logEvent(AnalyticsLogger.clickAddPhotoEvent);
            startActivity(new Intent(this, SelectPicsFolderActivity.class));
        } else {
            AnalyticsLogger.getInstance(appContext).logEvent(AnalyticsLogger.clickAddVideoEvent);
            startActivity(new Intent(this, SelectVideoActivity.class));
        }
    }

    // 0: nothing pending, 1: open the picker, 2: finish the activity
    private int pendingAction = 0;

    private InterstitialAdListener adListener = new InterstitialAdListener() {

        @Override
        public void onAdOpened() {

        }

        @Override
        public void onAdClosed(AdHandle adHandle) {
            // The finished ad is destroyed before the pending action runs, and a new load is
            // scheduled 20000 ms later so another interstitial can be ready.
            if (adHandle != null) {
                adHandle.destroy();
            }
            // Only the picker action is cleared here; pendingAction 2 ends the activity, so it
            // needs no reset.
            if (pendingAction == 1) {
                pendingAction = 0;
                openPicker();
            } else if (pendingAction == 2) {
                finish();
            }
            handler.postDelayed(adRunnable, 20000);
        }
    };

    @Override
    public void onBackPressed() {
        // When an interstitial appears, leaving is deferred: pendingAction 2 makes onAdClosed call
        // finish.
        if (adManager.showInterstitial(false)) {
            pendingAction = 2;
        } else {
            super.onBackPressed();
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        pagerAdapter = new VaultPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(createFragment(0), getString(R.string.photo));
        pagerAdapter.addFragment(createFragment(1), getString(R.string.video));
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * fragments and titles are parallel lists filled only through addFragment, so index i in one
     * matches index i in the other; getFragments returns the live list.
     */
    static class VaultPagerAdapter extends FragmentPagerAdapter {
        private final List<VaultFragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public VaultPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        public void addFragment(VaultFragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        public List<VaultFragment> getFragments() {
            return fragments;
        }

        @Override
        public VaultFragment getItem(int i) {
            return fragments.get(i);
        }
    }

    @Override
    public String getMoPubAdUnitId() {
        return "YOUR_APP_TOKEN";
    }

    @Override
    public long getInMobiPlacementId() {
        return 1578538663029L;
    }

    @Override
    public String getNativeBannerPlacementId() {
        return "YOUR_PLACEMENT_ID";
    }

    /**
     * Started with executeSerial; shows a non-cancelable progress dialog while the app directory
     * is scanned and ends by refreshing every tab.
     */
    class LoadVaultItemsTask extends SerialAsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(VaultActivity.this);
                progressDialog.setMessage(appContext.getString(R.string.loading));
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ArrayList<VaultItem> items = new ArrayList<>();

            File file = AppUtils.getAppDir();
            File thumbnailDir = AppUtils.getThumbnailDir();
            File[] files = file.listFiles();
            // listFiles returns null when the directory is missing or unreadable, and then nothing
            // is inserted.
            if (files == null) {
                return null;
            }
            // originalPath for each item is a file of the same name inside a fixed folder under
            // the public DCIM directory.
            File originalDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).
                    getPath() + "/EasyAppLock");

            for (File tempFile : files) {
                // Subdirectories are skipped; only plain files become vault items.
                if (!tempFile.isDirectory()) {
                    try {
                        VaultItem item = new VaultItem();
                        String fileName = tempFile.getName();

                        item.path = tempFile.getPath();
                        item.originalPath = new File(originalDir, fileName).getPath();
                        // Example: "Clip.MP4" gives suffix "mp4" and MIME type video/mp4, so type
                        // 1; "pic.jpg" gives image/jpeg, so type 0. A name with no dot uses the
                        // whole name as its suffix, because lastIndexOf returns -1 and -1 + 1 is
                        // 0.
                        String suffix = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
                        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
                        if (type.startsWith("video")) {
                            item.type = 1;
                            String thumbnailName = FileNameUtils.getThumbnailName(fileName);
                            File thumbnailFile = new File(thumbnailDir, thumbnailName);
                            // An existing thumbnail is reused and only duration and size are read;
                            // otherwise a frame is also extracted and saved.
                            if (thumbnailFile.exists()) {
                                item.thumbnail = thumbnailFile.getPath();
                                extractVideoInfo(item, false);
                            } else {
                                extractVideoInfo(item, true);
                            }
                        } else {
                            item.type = 0;
                        }
                        items.add(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // All rows are written in one call after the loop, so a scan that returns early
            // inserts nothing.
            DBAdapter.instance(appContext).insertVaultItems(items);
            return null;
        }

        private void extractVideoInfo(VaultItem item, boolean saveThumbnail) throws IOException {
            // state is set to 1 before any metadata is read, so it stays set even if reading
            // fails.
            item.state = 1;

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // From API 23 the file is read directly through a random-access data source; older
                // versions fetch it by file name from the local HTTP server started in onCreate on
                // port 61451.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    retriever.setDataSource(new VaultFolderFragment.RandomAccessDataSource(new RandomAccessFile(item.path, "r")));
                } else {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Accept", "video/mp4");
                    retriever.setDataSource("http://localhost:61451/" + new File(item.path).getName(), headers);
                }
                // A missing metadata key makes the parse throw; the catch below then leaves the
                // remaining fields unset.
                item.duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                item.width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                item.height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                if (saveThumbnail) {
                    // A negative time lets the retriever return any frame it considers
                    // representative.
                    Bitmap bitmap = retriever.getFrameAtTime(-1);
                    if (bitmap != null) {
                        String fileName = new File(item.path).getName();
                        String thumbnailName = FileNameUtils.getThumbnailName(fileName);
                        File thumbnailFolder = AppUtils.getThumbnailDir();
                        File file = new File(thumbnailFolder, thumbnailName);
                        // thumbnail is set to the target path only when a frame was obtained, just
                        // before saving it.
                        item.thumbnail = file.getPath();
                        AppUtils.saveBitmap(appContext, bitmap, file);
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // release always runs, and a RuntimeException from it is swallowed so the item
                    // is still added by the scan.
                    retriever.release();
                } catch (RuntimeException ex) {
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // When isActive is false, the task leaves the dialog and tabs untouched.
            if (isActive) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    pagerAdapter.getItem(i).refresh();
                }
            }
        }
    }

}
