/*
 * Wraps one SQLite database shared across the app through instance(). onCreate builds both tables
 * at version 1. A break-in row moves through two flags: new starts at 1 and is cleared by
 * setAllBreakInItemsSeen, while uploaded starts at 0 and setBreakInItemsUpload sets it for a whole
 * id range. Vault rows are matched by path, not by id, for updates and deletes, and a folder_name
 * of NULL or "" both mean the default folder. Reads map cursor rows to BreakInItem or VaultItem
 * and close the cursor even when the mapping throws.
 */
package com.syvavan.applockandvault.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database "data.db": break-in records (table breakin) and vault files (table vault).
 */
public class DBAdapter extends SQLiteOpenHelper {
    private static final String DB_NAME = "data.db";
    private static final int DB_VERSION = 1;
    private static DBAdapter instance;

    /**
     * Synchronized so two threads cannot create two helpers. The application context is kept, so
     * the static field holds no activity.
     */
    public static synchronized DBAdapter instance(Context context) {
        if (instance == null) {
            instance = new DBAdapter(context.getApplicationContext());
        }
        return instance;
    }

    private DBAdapter(Context context) {
        // The cursor factory is null, so the default one is used. The file is opened, or created
        // through onCreate, on the first getReadableDatabase or getWritableDatabase call.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // uploaded and new get their defaults here, and insertBreakInItem does not set them, so
        // each inserted record starts as not uploaded and new.
        db.execSQL("CREATE TABLE breakin (id INTEGER PRIMARY KEY AUTOINCREMENT, start_time INTEGER, end_time INTEGER, "
                + "app_name TEXT, unlock INTEGER, failed_count INTEGER, pic_file TEXT, uploaded INTEGER DEFAULT 0, new INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE vault (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, original_path TEXT, type INTEGER, "
                + "folder_name TEXT, thumbnail TEXT, state INTEGER, duration INTEGER, width INTEGER, height INTEGER, create_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- breakin ----

    public void insertBreakInItem(BreakInItem item) {
        ContentValues values = new ContentValues();
        values.put("start_time", item.startTime);
        values.put("end_time", item.endTime);
        values.put("app_name", item.appName);
        values.put("unlock", item.unlock);
        values.put("failed_count", item.failedCount);
        values.put("pic_file", item.picFile);
        // The row id that insert returns is dropped, so item.id stays unset. AUTOINCREMENT gives
        // each later record a larger id.
        getWritableDatabase().insert("breakin", null, values);
    }

    /**
     * Newest first, so the first item's id bounds the whole batch (see setBreakInItemsUpload).
     */
    public List<BreakInItem> getAllNeedUploadBreakInItems() {
        // The "0" argument is text, but the INTEGER affinity of the column makes the comparison
        // numeric.
        return queryBreakInItems("SELECT * FROM breakin WHERE uploaded=? ORDER BY id DESC", new String[]{"0"});
    }

    public long getAllNeedUploadBreakInItemsCount() {
        return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM breakin WHERE uploaded=?", new String[]{"0"});
    }

    /**
     * Marks as sent every record up to the given id, i.e. the whole batch one mail carried.
     */
    public void setBreakInItemsUpload(long firstId) {
        ContentValues values = new ContentValues();
        values.put("uploaded", 1);
        // Example: with unsent ids 7, 5 and 4, passing 7 marks all three. Older rows that were
        // already sent are just set to 1 again.
        getWritableDatabase().update("breakin", values, "id<=?", new String[]{String.valueOf(firstId)});
    }

    public long getNewBreakInItemCount() {
        // Counts the records not yet shown in BreakInAlertActivity.
        return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM breakin WHERE new=?", new String[]{"1"});
    }

    public List<BreakInItem> getAllBreakInItems() {
        return queryBreakInItems("SELECT * FROM breakin ORDER BY id DESC", null);
    }

    public void setAllBreakInItemsSeen() {
        ContentValues values = new ContentValues();
        values.put("new", 0);
        // Only rows that are still new are touched.
        getWritableDatabase().update("breakin", values, "new=?", new String[]{"1"});
    }

    private List<BreakInItem> queryBreakInItems(String sql, String[] args) {
        List<BreakInItem> items = new ArrayList<>();
        // rawQuery accepts null args when the SQL has no placeholders, as in getAllBreakInItems.
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                BreakInItem item = new BreakInItem();
                // getColumnIndexOrThrow throws if a column is absent. The uploaded and new columns
                // are not mapped into BreakInItem.
                item.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                item.startTime = cursor.getLong(cursor.getColumnIndexOrThrow("start_time"));
                item.endTime = cursor.getLong(cursor.getColumnIndexOrThrow("end_time"));
                item.appName = cursor.getString(cursor.getColumnIndexOrThrow("app_name"));
                item.unlock = cursor.getInt(cursor.getColumnIndexOrThrow("unlock"));
                item.failedCount = cursor.getInt(cursor.getColumnIndexOrThrow("failed_count"));
                item.picFile = cursor.getString(cursor.getColumnIndexOrThrow("pic_file"));
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    // ---- vault ----

    public long getAllVaultItemCount() {
        // Counts every vault row, across all types and folders.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "vault");
    }

    public void insertVaultItems(List<VaultItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction covers the batch, so an exception before setTransactionSuccessful rolls
        // back every insert. insert reports a failed row by returning -1 without throwing, which
        // leaves the batch committed.
        db.beginTransaction();
        try {
            for (VaultItem item : items) {
                db.insert("vault", null, toValues(item));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void insertVaultItem(VaultItem item) {
        getWritableDatabase().insert("vault", null, toValues(item));
    }

    public void updateVaultItem(VaultItem item) {
        // Every column, path included, is rewritten from the item, and all rows with that path are
        // updated. An item whose path has changed no longer matches its old row.
        getWritableDatabase().update("vault", toValues(item), "path=?", new String[]{item.path});
    }

    public void deleteVaultItem(VaultItem item) {
        // Removes every row with this path.
        getWritableDatabase().delete("vault", "path=?", new String[]{item.path});
    }

    /**
     * An empty or null folder name means the default folder (folder_name NULL or "").
     */
    public List<VaultItem> getAllVaultItems(int type, String folderName) {
        // The default folder passes "" as the second argument so both NULL and empty names match.
        // For example, type 0 with folderName null lists the photos whose folder_name is NULL or
        // "".
        if (folderName == null || folderName.length() == 0) {
            return queryVaultItems("SELECT * FROM vault WHERE type=? AND (folder_name IS NULL OR folder_name=?) ORDER BY id",
                    new String[]{String.valueOf(type), ""});
        }
        // A named folder needs an exact, case-sensitive match.
        return queryVaultItems("SELECT * FROM vault WHERE type=? AND folder_name=? ORDER BY id",
                new String[]{String.valueOf(type), folderName});
    }

    public ArrayList<VaultItem> getAllVaultItems(int type) {
        // Lists items of this type from all folders, in insertion order.
        return queryVaultItems("SELECT * FROM vault WHERE type=? ORDER BY id", new String[]{String.valueOf(type)});
    }

    /**
     * One item per distinct folder name, with only folderName set ("" for the default folder).
     */
    public List<VaultItem> getFolderNames(int type) {
        List<VaultItem> items = new ArrayList<>();
        // IFNULL turns NULL into "" before DISTINCT, so the default folder yields one entry rather
        // than two. No ORDER BY is given, so the order is not fixed.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT IFNULL(folder_name, '') FROM vault WHERE type=?",
                new String[]{String.valueOf(type)});
        try {
            while (cursor.moveToNext()) {
                VaultItem item = new VaultItem();
                item.folderName = cursor.getString(0);
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * id is left out, so an insert takes a new AUTOINCREMENT id and an update keeps the row's id.
     * selected and exifInterface are never written.
     */
    private ContentValues toValues(VaultItem item) {
        ContentValues values = new ContentValues();
        values.put("path", item.path);
        values.put("original_path", item.originalPath);
        values.put("type", item.type);
        values.put("folder_name", item.folderName);
        values.put("thumbnail", item.thumbnail);
        values.put("state", item.state);
        values.put("duration", item.duration);
        values.put("width", item.width);
        values.put("height", item.height);
        values.put("create_time", item.createTime);
        return values;
    }

    /**
     * id is not read back, because callers identify vault items by path.
     */
    private ArrayList<VaultItem> queryVaultItems(String sql, String[] args) {
        ArrayList<VaultItem> items = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                VaultItem item = new VaultItem();
                item.path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
                item.originalPath = cursor.getString(cursor.getColumnIndexOrThrow("original_path"));
                item.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                item.folderName = cursor.getString(cursor.getColumnIndexOrThrow("folder_name"));
                item.thumbnail = cursor.getString(cursor.getColumnIndexOrThrow("thumbnail"));
                item.state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
                item.duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
                item.width = cursor.getInt(cursor.getColumnIndexOrThrow("width"));
                item.height = cursor.getInt(cursor.getColumnIndexOrThrow("height"));
                item.createTime = cursor.getLong(cursor.getColumnIndexOrThrow("create_time"));
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
