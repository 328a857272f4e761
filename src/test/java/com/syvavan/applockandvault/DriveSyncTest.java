/*
 * Drives the vault's Drive sync through real screens against a local DriveServer. setUp starts a
 * fresh server for each test and writes its root URL to the default shared preferences under
 * drive_root_url, and tearDown stops it. The main test seeds both sides, signs in through the
 * chooser result and checks the folder list. It then syncs and inspects Drive, the vault database
 * and files on disk. Helpers build XOR-encoded JPEG bytes, insert vault rows, list names on each
 * side and lay out the list so rows exist. waitUntil covers background loading and syncing.
 */
package com.syvavan.applockandvault;

import static com.syvavan.applockandvault.TestSupport.grantStorage;
import static com.syvavan.applockandvault.TestSupport.idle;
import static com.syvavan.applockandvault.TestSupport.layout;
import static com.syvavan.applockandvault.TestSupport.resetSingletons;
import static com.syvavan.applockandvault.TestSupport.runAction;
import static com.syvavan.applockandvault.TestSupport.text;
import static com.syvavan.applockandvault.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.syvavan.applockandvault.db.DBAdapter;
import com.syvavan.applockandvault.db.VaultItem;
import com.syvavan.applockandvault.stubs.DriveServer;
import com.syvavan.applockandvault.util.AppUtils;
import com.syvavan.applockandvault.vault.VaultActivity;
import com.syvavan.applockandvault.vault.VaultFolderActivity;
import com.syvavan.applockandvault.vault.cloud.GoogleDriveUploadActivity;
import com.syvavan.applockandvault.vault.cloud.GoogleDriveUploadFragment;

import org.junit.After;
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
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Vault sync with Google Drive, from the vault's menu, against the Drive stand-in of
 * stubs/ on a free loopback port. Robolectric's account manager stands in for sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriveSyncTest {
    /**
     * The server accepts requests carrying this token. The test registers the same value in the
     * account manager so signed requests pass.
     */
    private static final String TOKEN = "drive-token-1";

    private Application app;
    private DriveServer server;

    @Before
    public void setUp() throws Exception {
        // Runs first so no singleton keeps an account or rows from an earlier test.
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        grantStorage(app);

        server = new DriveServer(TOKEN);
        server.start();
        // commit writes synchronously, so the URL is stored before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("drive_root_url", server.getRootUrl()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void syncOfFolderUploadsTwoAndDownloadsOne() throws Exception {
        Account account = new Account("owner@gmail.com", "com.google");
        AccountManager accountManager = AccountManager.get(app);
        shadowOf(accountManager).addAccount(account);
        // Uses the same scope string getCredential asks for, so blockingGetAuthToken returns TOKEN
        // for this account.
        accountManager.setAuthToken(account, "oauth2:" + DriveScopes.DRIVE_FILE, TOKEN);

        // Vault: folder "Trip" with two photos, stored XOR-encoded as the vault stores them.
        byte[] photoA = vaultBytes(Color.RED), photoB = vaultBytes(Color.GREEN), photoC = vaultBytes(Color.BLUE);
        // Both photos exist only locally, so Drive lacks two items.
        addVaultPhoto("Trip", "a.jpg", photoA);
        addVaultPhoto("Trip", "b.jpg", photoB);
        // Drive: the photo root holds folder "Trip" with one other photo.
        String photoRoot = server.addFolder("root", "Vault Photos");
        // Drive's Trip holds only c.jpg, which the vault lacks. Together with the two local
        // photos, these give the 2 and 1 in sync_info below.
        String trip = server.addFolder(photoRoot, "Trip");
        server.addFile(trip, "c.jpg", photoC);
        System.out.println("before: vault Trip " + vaultNames() + ", Drive Trip " + driveNames(trip));

        // The vault's upload menu opens the Drive screen.
        VaultActivity vault = Robolectric.buildActivity(VaultActivity.class).setup().get();
        shadowOf(vault).clickMenuItem(R.id.menu_upload);
        Intent uploadIntent = shadowOf(vault).getNextStartedActivity();
        assertEquals(GoogleDriveUploadActivity.class.getName(), uploadIntent.getComponent().getClassName());
        ActivityController<GoogleDriveUploadActivity> controller =
                Robolectric.buildActivity(GoogleDriveUploadActivity.class, uploadIntent).setup();
        GoogleDriveUploadActivity upload = controller.get();
        idle();

        // No account yet: the Drive dialog's OK opens the system's chooser of Google accounts.
        AlertDialog driveDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        driveDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // peek leaves the intent queued. Its allowableAccountTypes extra shows the chooser offers
        // only Google accounts.
        ShadowActivity.IntentForResult chooser = shadowOf(upload).peekNextStartedActivityForResult();
        assertNotNull(chooser);
        assertEquals(Arrays.asList("com.google"), Arrays.asList(chooser.intent.getStringArrayExtra("allowableAccountTypes")));

        // The chooser returns the account; the screen resumes and loads both sides.
        controller.pause();
        shadowOf(upload).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type));
        controller.resume();
        assertEquals(account.name, AppPreferences.getInstance(app).getAccountName());
        // Later refreshes wait on this same dialog instance.
        final ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitUntil(() -> !loading.isShowing());

        RecyclerView recyclerView = upload.findViewById(R.id.recyclerView);
        assertEquals(1, recyclerView.getAdapter().getItemCount());
        View row = rowAt(recyclerView, 0);
        assertEquals("Trip", text(row, R.id.tvTitle));
        // One row, Trip, reporting 2 items to upload and 1 to download.
        assertEquals(app.getString(R.string.sync_info, 2, 1), text(row, R.id.tvSync));

        // Sync the folder.
        row.findViewById(R.id.imgSync).performClick();
        final GoogleDriveUploadFragment fragment = (GoogleDriveUploadFragment)
                upload.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // isSyncing is polled because transfers run in the background.
        waitUntil(() -> !fragment.isSyncing());
        assertEquals(app.getString(R.string.all_synchronize), text(rowAt(recyclerView, 0), R.id.tvSync));

        // Drive: one "Trip" folder holding all three, as the vault stores them.
        List<String> tripFolders = new ArrayList<>();
        for (File file : server.list(photoRoot)) {
            tripFolders.add(file.getName());
        }
        assertEquals(Arrays.asList("Trip"), tripFolders);
        // Drive still has one Trip folder, not a duplicate. The uploads hold the vault's bytes
        // unchanged, which means still XOR-encoded.
        assertEquals("[a.jpg, b.jpg, c.jpg]", driveNames(trip).toString());
        assertArrayEquals(photoA, server.getContent(driveId(trip, "a.jpg")));
        assertArrayEquals(photoB, server.getContent(driveId(trip, "b.jpg")));

        // Vault: the download is a new row of "Trip" with the Drive bytes.
        assertEquals("[a.jpg, b.jpg, c.jpg]", vaultNames().toString());
        // The download is stored under the app dir by its Drive name, with the bytes exactly as
        // received.
        java.io.File downloaded = new java.io.File(AppUtils.getAppDir(), "c.jpg");
        assertArrayEquals(photoC, Files.readAllBytes(downloaded.toPath()));
        System.out.println("after:  vault Trip " + vaultNames() + ", Drive Trip " + driveNames(trip));

        // ... and it is shown in the folder.
        Intent folderIntent = new Intent(app, VaultFolderActivity.class).putExtra("type", 0).putExtra("folder", "Trip");
        VaultFolderActivity folder = Robolectric.buildActivity(VaultFolderActivity.class, folderIntent).setup().get();
        idle();
        RecyclerView folderList = folder.findViewById(R.id.recyclerView);
        assertEquals(3, folderList.getAdapter().getItemCount());

        // Nothing pending: a refresh finds no folder to sync.
        shadowOf(upload).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> !loading.isShowing());
        assertEquals(0, recyclerView.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, upload.findViewById(R.id.llContainer).getVisibility());

        // Moved out of the vault, the download goes decoded to DCIM/EasyAppLock and its row is gone.
        runAction(folder, 2, R.id.action_unlock);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unlocking runs in the background. Trip is back to a.jpg and b.jpg once it ends.
        waitUntil(() -> vaultNames().size() == 2);
        assertEquals("[a.jpg, b.jpg]", vaultNames().toString());
        // XOR with the same key a second time decodes in place, so photoC now holds the plain JPEG
        // the unlock wrote out.
        AppUtils.xorBytes(photoC, 0, photoC.length);
        java.io.File outside = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "EasyAppLock/c.jpg");
        assertArrayEquals(photoC, Files.readAllBytes(outside.toPath()));

        // Drive's c.jpg is not written over a vault file of that name in another folder.
        byte[] photoD = vaultBytes(Color.YELLOW);
        // A Home photo named c.jpg now takes the app-dir path the Drive c.jpg would use, since
        // paths depend only on file names.
        addVaultPhoto("Home", "c.jpg", photoD);
        shadowOf(upload).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> !loading.isShowing());
        assertEquals("Trip", text(rowAt(recyclerView, 0), R.id.tvTitle));
        rowAt(recyclerView, 0).findViewById(R.id.imgSync).performClick();
        waitUntil(() -> !fragment.isSyncing());
        // The Home file keeps its bytes and Trip gains no row. A download whose path is taken is
        // therefore skipped, not written over.
        assertArrayEquals(photoD, Files.readAllBytes(new java.io.File(AppUtils.getAppDir(), "c.jpg").toPath()));
        assertEquals("[a.jpg, b.jpg]", vaultNames().toString());
    }

    @Test
    public void refreshWithNoAccountChosenLoadsNothing() throws Exception {
        // No account is stored, so the screen opens the Drive dialog at once.
        GoogleDriveUploadActivity upload = Robolectric.buildActivity(GoogleDriveUploadActivity.class).setup().get();
        idle();
        // The Drive dialog's OK opens the account chooser, which is left without an account.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // RESULT_CANCELED with null data stores nothing, and the name stays unset.
        shadowOf(upload).receiveResult(shadowOf(upload).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        shadowOf(upload).clickMenuItem(R.id.menu_refresh);
        final ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitUntil(() -> !loading.isShowing());
        // The refresh still shows and dismisses the loading dialog, then ends on the empty
        // container.
        assertEquals(View.VISIBLE, upload.findViewById(R.id.llContainer).getVisibility());
    }

    /** A small JPEG photo, XOR-encoded as the vault stores its files. */
    private static byte[] vaultBytes(int color) {
        // 8 by 8 is enough for a valid JPEG. The XOR pass turns the array into the vault's on-disk
        // form.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] bytes = out.toByteArray();
        AppUtils.xorBytes(bytes, 0, bytes.length);
        return bytes;
    }

    private void addVaultPhoto(String folder, String name, byte[] stored) throws Exception {
        // Each file goes straight into the app dir under its own name, so equal names in different
        // folders share one path.
        java.io.File file = new java.io.File(AppUtils.getAppDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(stored);
        }
        VaultItem item = new VaultItem();
        item.path = file.getAbsolutePath();
        item.type = 0;
        item.folderName = folder;
        item.createTime = System.currentTimeMillis();
        // Only path, type, folder and create time are set. Type 0 matches the getAllVaultItems(0,
        // ...) query in vaultNames.
        DBAdapter.instance(app).insertVaultItem(item);
    }

    private TreeSet<String> vaultNames() {
        TreeSet<String> names = new TreeSet<>();
        // Only folder Trip is listed. The TreeSet sorts the names, so the toString comparisons do
        // not depend on row order.
        for (VaultItem item : DBAdapter.instance(app).getAllVaultItems(0, "Trip")) {
            names.add(new java.io.File(item.path).getName());
        }
        return names;
    }

    private TreeSet<String> driveNames(String folderId) {
        TreeSet<String> names = new TreeSet<>();
        for (File file : server.list(folderId)) {
            names.add(file.getName());
        }
        return names;
    }

    private String driveId(String folderId, String name) {
        for (File file : server.list(folderId)) {
            if (file.getName().equals(name)) {
                return file.getId();
            }
        }
        // Returns null when the folder has no file of that name.
        return null;
    }

    private static View rowAt(RecyclerView recyclerView, int position) {
        // Lays the list out at 480 by 800 first, because an unmeasured RecyclerView has no view
        // holders. A position with no bound holder gives null.
        layout(recyclerView, 480, 800);
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }
}
