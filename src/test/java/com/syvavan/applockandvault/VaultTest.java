/*
 * Robolectric tests of the vault driven through the UI, covering import, viewing, moving,
 * deleting, exporting and rebuilding the table from disk. setUp writes two PNGs into external
 * DCIM/Camera and a byte file named clip.mp4 into Movies, lists them in MediaProvider, and
 * registers that provider under the "media" authority so the pickers find them. importAll goes
 * from the main screen to the vault, imports through both pickers and returns the vault
 * controller, and most tests start from it. The app hands work to background executors, so steps
 * poll with waitUntil. NATIVE graphics mode gives real PNG encoding and decoding, which the pixel
 * checks need.
 */
package com.syvavan.applockandvault;

import static com.syvavan.applockandvault.TestSupport.cell;
import static com.syvavan.applockandvault.TestSupport.grantStorage;
import static com.syvavan.applockandvault.TestSupport.idle;
import static com.syvavan.applockandvault.TestSupport.layout;
import static com.syvavan.applockandvault.TestSupport.resetSingletons;
import static com.syvavan.applockandvault.TestSupport.runAction;
import static com.syvavan.applockandvault.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.syvavan.applockandvault.db.DBAdapter;
import com.syvavan.applockandvault.db.VaultItem;
import com.syvavan.applockandvault.util.AppUtils;
import com.syvavan.applockandvault.util.SerialAsyncTask;
import com.syvavan.applockandvault.vault.PlayActivity;
import com.syvavan.applockandvault.vault.SelectPicsFolderActivity;
import com.syvavan.applockandvault.vault.SelectVideoActivity;
import com.syvavan.applockandvault.vault.VaultActivity;
import com.syvavan.applockandvault.vault.VaultFolderActivity;
import com.syvavan.applockandvault.vault.VaultFolderFragment;
import com.syvavan.applockandvault.vault.VaultFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

/**
 * The vault through the app: two pictures and a video placed in the device's storage (and in
 * a MediaStore stand-in) are imported from the main screen's vault, then viewed, moved, deleted,
 * exported, and the table is rebuilt from the files on disk.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VaultTest {
    /**
     * The originals are kept with their bytes so the checks can compare hidden, shown and exported
     * data against exactly what was written.
     */
    private Application app;
    private File picture1, picture2, video;
    private byte[] picture1Bytes, picture2Bytes, videoBytes;

    /** The device's MediaStore: lists the placed files by kind, forgets deleted rows. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself. setUp clears and
         * refills the list, and the tests read it to see which rows were deleted.
         */
        static final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The only column is "_data", holding each file's absolute path.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            for (File file : files) {
                // A file is listed when its being an .mp4 matches whether the URI path contains
                // "video". A video URI lists only clip.mp4, and any other URI lists the two PNGs.
                if (file.getName().endsWith(".mp4") == uri.getPath().contains("video")) {
                    cursor.addRow(new Object[]{file.getPath()});
                }
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The row is matched by the path in args[0]. It returns 1 when that file was listed
            // and is now removed, and 0 otherwise.
            return files.remove(new File(args[0])) ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        // pendingPaths is static and outlives a test, so paths left by an earlier test are cleared
        // here.
        VaultFolderFragment.pendingPaths.clear();
        app = RuntimeEnvironment.getApplication();
        // Without the storage permissions the pickers could not read, and import could not move,
        // the files under external storage.
        grantStorage(app);

        // DCIM/Camera does not exist in a fresh sandbox, so both folders are created before the
        // files are written.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        camera.mkdirs();
        movies.mkdirs();
        // The two pictures have different sizes so they stay distinct. Only picture1 (40×30) has
        // its pixels sampled later.
        picture1Bytes = png(40, 30);
        picture2Bytes = png(20, 50);
        videoBytes = "not really a video, but bytes to hide".getBytes();
        picture1 = write(new File(camera, "red_blue.png"), picture1Bytes);
        picture2 = write(new File(camera, "tall.png"), picture2Bytes);
        video = write(new File(movies, "clip.mp4"), videoBytes);
        MediaProvider.files.clear();
        MediaProvider.files.add(picture1);
        MediaProvider.files.add(picture2);
        MediaProvider.files.add(video);
        // "media" is MediaStore's authority, so the app's MediaStore queries and deletes reach
        // this provider.
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
    }

    @Test
    public void importHidesTheFilesAndTheTabsShowTheFolderWithItsCount() throws Exception {
        ActivityController<VaultActivity> vault = importAll();

        // Type 0 holds the pictures and type 1 the video, matching the tab indexes used by
        // importAll.
        List<VaultItem> photos = DBAdapter.instance(app).getAllVaultItems(0);
        List<VaultItem> videos = DBAdapter.instance(app).getAllVaultItems(1);
        assertEquals(2, photos.size());
        assertEquals(1, videos.size());
        // Rows come back in import order, so the first photo row is picture1 and the second is
        // picture2.
        assertHidden(photos.get(0), picture1, picture1Bytes);
        assertHidden(photos.get(1), picture2, picture2Bytes);
        assertHidden(videos.get(0), video, videoBytes);
        // Each import deleted its file's row from the provider.
        assertTrue(MediaProvider.files.isEmpty());

        // Each tab shows a single default folder whose count cell matches the rows of that type.
        assertFolders(vault.get(), 0, "My Photos", "2");
        assertFolders(vault.get(), 1, "My Videos", "1");
    }

    @Test
    public void aPhotoOpensShowingTheOriginalPicture() throws Exception {
        VaultFolderActivity folder = openFolder(importAll().get(), 0, 0);
        cell(folder, 0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(folder).getNextStartedActivityForResult();
        // 123 is the request code the folder uses when opening PlayActivity for a result.
        assertEquals(123, started.requestCode);
        Intent intent = started.intent;
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());

        // Waits until SerialAsyncTask's pool has no running task, so background work started by
        // the tap has finished before PlayActivity is built.
        waitUntil(() -> ((ThreadPoolExecutor) SerialAsyncTask.executor).getActiveCount() == 0);
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) play.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        Bitmap original = BitmapFactory.decodeByteArray(picture1Bytes, 0, picture1Bytes.length);
        assertEquals(original.getWidth(), shown.getWidth());
        assertEquals(original.getHeight(), shown.getHeight());
        // In the 40-pixel-wide picture, columns 0–19 are red and 20–39 blue. Reading red at x=5
        // and blue at x=35 shows the real picture, not the coded file bytes.
        assertEquals(Color.RED, shown.getPixel(5, 15));
        assertEquals(Color.BLUE, shown.getPixel(35, 15));
        // Once shown, no vault file is left open.
        assertEquals(0, openVaultFiles());
    }

    @Test
    public void movingAPhotoToANewFolderShowsThatFolder() throws Exception {
        ActivityController<VaultActivity> vault = importAll();
        VaultFolderActivity folder = openFolder(vault.get(), 0, 0);
        // runAction long-presses cell 0 to select it, then runs the move item from the action
        // mode's menu.
        runAction(folder, 0, R.id.action_move_to);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The folder-name field is found by walking the dialog's views, so the test does not
        // depend on its id.
        editText(dialog.getWindow().getDecorView()).setText("Trips");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The move runs in the background, so the test waits until the new folder holds the one
        // photo.
        waitUntil(() -> DBAdapter.instance(app).getAllVaultItems(0, "Trips").size() == 1);

        // Pausing and resuming makes the vault reload its folder list, after which it shows the
        // default folder with one photo left and Trips with one.
        vault.pause().resume();
        idle();
        RecyclerView folders = grid(vault.get(), 0);
        assertEquals(2, folders.getAdapter().getItemCount());
        assertEquals("1", text(folders, 0, R.id.tvCount));
        assertEquals("Trips", text(folders, 1, R.id.tvTitle));
        assertEquals("1", text(folders, 1, R.id.tvCount));
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() throws Exception {
        VaultFolderActivity folder = openFolder(importAll().get(), 0, 0);
        // The row is read before the delete so its hidden path can still be checked afterwards.
        VaultItem item = DBAdapter.instance(app).getAllVaultItems(0).get(0);
        runAction(folder, 0, R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> DBAdapter.instance(app).getAllVaultItems(0).size() == 1);

        assertFalse(new File(item.path).exists());
        // The remaining row is a different file, so the deleted item's row was removed, not some
        // other row.
        assertFalse(item.path.equals(DBAdapter.instance(app).getAllVaultItems(0).get(0).path));
        // The open folder's grid also dropped to one cell without being reopened.
        assertEquals(1, grid(folder).getAdapter().getItemCount());
    }

    @Test
    public void exportPutsTheOriginalBytesBackAtTheOriginalPath() throws Exception {
        VaultFolderActivity folder = openFolder(importAll().get(), 0, 0);
        VaultItem item = DBAdapter.instance(app).getAllVaultItems(0).get(0);
        runAction(folder, 0, R.id.action_unlock);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> DBAdapter.instance(app).getAllVaultItems(0).size() == 1);

        // The exported bytes equal the original PNG exactly, so the stored coding was undone and
        // the file went back to originalPath.
        assertEquals(picture1.getPath(), item.originalPath);
        assertArrayEquals(picture1Bytes, Files.readAllBytes(picture1.toPath()));
        assertFalse(new File(item.path).exists());
    }

    @Test
    public void withTheTableEmptyOpeningTheVaultRebuildsIt() throws Exception {
        // The vault is fully closed before the rows are deleted, leaving the hidden files on disk
        // with no table entries.
        importAll().pause().stop().destroy();
        DBAdapter.instance(app).getWritableDatabase().delete("vault", null, null);
        assertEquals(0, DBAdapter.instance(app).getAllVaultItemCount());

        // Reopening the vault with an empty table starts the rebuild from the files, and waiting
        // for three rows covers both pictures and the video.
        ActivityController<VaultActivity> vault = openVault();
        waitUntil(() -> DBAdapter.instance(app).getAllVaultItemCount() == 3);
        List<VaultItem> photos = DBAdapter.instance(app).getAllVaultItems(0);
        assertEquals(2, photos.size());
        assertEquals(1, DBAdapter.instance(app).getAllVaultItems(1).size());
        // The rebuilt rows point at the existing hidden files, not at new copies.
        assertTrue(new File(photos.get(0).path).exists());
        assertFolders(vault.get(), 0, "My Photos", "2");
    }

    // ---- the app's own steps ----

    /** Main screen -> vault; imports both pictures on the photo tab and the video on the video tab. */
    private ActivityController<VaultActivity> importAll() throws Exception {
        ActivityController<VaultActivity> vault = openVault();
        importFrom(vault.get(), SelectPicsFolderActivity.class, 2);
        ((ViewPager) vault.get().findViewById(R.id.viewPager)).setCurrentItem(1);
        idle();
        importFrom(vault.get(), SelectVideoActivity.class, 1);
        ((ViewPager) vault.get().findViewById(R.id.viewPager)).setCurrentItem(0);
        // Back on the photo tab, pausing and resuming makes both tabs reload and show the new
        // items.
        vault.pause().resume();
        idle();
        return vault;
    }

    private ActivityController<VaultActivity> openVault() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.menu_vault));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(VaultActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VaultActivity> vault = Robolectric.buildActivity(VaultActivity.class, intent).setup();
        // The table rebuild from the files on disk runs behind a progress dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return vault;
    }

    /** The add button opens the picker; the first folder, then its first files, are imported. */
    private void importFrom(VaultActivity vault, Class<? extends Activity> picker, int count) throws Exception {
        // The intent is checked against the expected picker, which confirms the tab chose the
        // right picker.
        vault.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(vault).getNextStartedActivity();
        assertEquals(picker.getName(), intent.getComponent().getClassName());
        Activity select = Robolectric.buildActivity(picker, intent).setup().get();
        idle();
        RecyclerView list = select.findViewById(R.id.recyclerView);
        // The first click opens the first folder in the picker list. The same RecyclerView then
        // lists that folder's files, which are counted and clicked below.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // Two pictures are expected in the camera folder and one video in the video list.
        assertEquals(count, list.getAdapter().getItemCount());
        for (int i = 0; i < count; i++) {
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        select.findViewById(R.id.btnImport).performClick();
        // The picker finishes once the import is done, so isFinishing marks the end of the
        // background move.
        waitUntil(select::isFinishing);
    }

    /** A tap on a folder of a tab opens it. */
    private VaultFolderActivity openFolder(VaultActivity vault, int tab, int position) {
        // grid switches to the tab and lays it out before the cell is tapped.
        grid(vault, tab).findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(vault).getNextStartedActivity();
        assertEquals(VaultFolderActivity.class.getName(), intent.getComponent().getClassName());
        VaultFolderActivity folder = Robolectric.buildActivity(VaultFolderActivity.class, intent).setup().get();
        idle();
        return folder;
    }

    // ---- checks ----

    private void assertHidden(VaultItem item, File original, byte[] originalBytes) throws Exception {
        // The original path is kept and the original file is gone from the public folder.
        assertEquals(original.getPath(), item.originalPath);
        assertFalse(original.exists());
        File hidden = new File(item.path);
        // Hidden files sit directly in the app's vault directory.
        assertEquals(AppUtils.getAppDir(), hidden.getParentFile());
        byte[] encoded = Files.readAllBytes(hidden.toPath());
        // Applying AppUtils.xorBytes over the whole length of a clone of the original bytes must
        // give the file's exact contents. The clone leaves originalBytes unchanged for the caller.
        byte[] expected = originalBytes.clone();
        AppUtils.xorBytes(expected, 0, expected.length);
        assertArrayEquals(expected, encoded);
    }

    private static void assertFolders(VaultActivity vault, int tab, String title, String count) {
        RecyclerView folders = grid(vault, tab);
        // Exactly one folder, so the title and count below belong to the only cell.
        assertEquals(1, folders.getAdapter().getItemCount());
        assertEquals(title, text(folders, 0, R.id.tvTitle));
        assertEquals(count, text(folders, 0, R.id.tvCount));
    }

    private static RecyclerView grid(VaultActivity vault, int tab) {
        ViewPager pager = vault.findViewById(R.id.viewPager);
        // Selecting the tab and idling lets the pager attach that page's fragment so its view
        // exists.
        pager.setCurrentItem(tab);
        idle();
        // instantiateItem is used here to reach the fragment at that position from the pager's
        // adapter.
        VaultFragment fragment = (VaultFragment) pager.getAdapter().instantiateItem(pager, tab);
        RecyclerView grid = fragment.getView().findViewById(R.id.recyclerView);
        // Laying out at 480×800 makes the RecyclerView bind its visible holders; without a layout,
        // findViewHolderForAdapterPosition would find none.
        layout(grid, 480, 800);
        return grid;
    }

    private static RecyclerView grid(VaultFolderActivity folder) {
        // Same layout step for the folder screen's grid.
        RecyclerView grid = folder.findViewById(R.id.recyclerView);
        layout(grid, 480, 800);
        return grid;
    }

    private static String text(RecyclerView grid, int position, int id) {
        // Reads a TextView inside the bound cell at that position.
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    // ---- helpers ----

    private static EditText editText(View view) {
        // A depth-first search that returns the first EditText under the view, or null when there
        // is none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A PNG whose left half is red and right half blue. */
    private static byte[] png(int width, int height) {
        // Columns with x < width/2 are red and the rest blue. For a width of 40 that is columns
        // 0–19 red and 20–39 blue; for a width of 20 it is 0–9 red and 10–19 blue.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, x < width / 2 ? Color.RED : Color.BLUE);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so decoding gives back exactly the pixels
        // set above.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** How many of this process's open files (Linux's /proc/self/fd) lie in the vault's folder. */
    private static long openVaultFiles() {
        // Each entry in /proc/self/fd is a symbolic link to the open file. The vault path is made
        // canonical so it matches the resolved link targets.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            Path vault = AppUtils.getAppDir().getCanonicalFile().toPath();
            return fds.filter(fd -> {
                try {
                    // A descriptor that cannot be read, for example one that closed during the
                    // scan, is not counted.
                    return Files.readSymbolicLink(fd).startsWith(vault);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static File write(File file, byte[] bytes) throws Exception {
        // The stream is closed before returning, so the file holds all the bytes when the tests
        // read or list it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }
}
