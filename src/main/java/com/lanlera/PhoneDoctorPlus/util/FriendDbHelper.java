package com.lanlera.PhoneDoctorPlus.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;

/**
 * Access to the app's databases under the data directory (databases/&lt;name&gt;), the file
 * LoadActivity.createDB copies from the asset of the same name. One connection per file is kept
 * open and shared, so cursors stay valid. Nothing here throws: a failed statement is logged, and a
 * failed query returns null.
 */
public class FriendDbHelper {

    private static final String TAG = "FriendDbHelper";
    private static final Map<String, SQLiteDatabase> databases = new HashMap<>();
    /** The identity of the file each connection was opened on, to notice a file copied over a deleted one. */
    private static final Map<String, Object> fileKeys = new HashMap<>();
    private static FriendDbHelper instance;

    private final Context context;
    private final String dbName;

    private FriendDbHelper(Context context, String dbName) {
        this.context = context;
        this.dbName = dbName;
    }

    /**
     * The factory and version are accepted for the callers' SQLiteOpenHelper-shaped call; the
     * schema comes with the asset.
     */
    public static synchronized FriendDbHelper getInstance(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int version) {
        if (instance == null || !instance.dbName.equals(dbName)) {
            instance = new FriendDbHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context, dbName);
        }
        open(instance.context, dbName);
        return instance;
    }

    /**
     * Opens (or reuses) the database. When the file is missing the asset copy is put in place
     * first, so a service that runs before LoadActivity still finds the tables.
     */
    private static synchronized SQLiteDatabase open(Context context, String dbName) {
        try {
            File file = context.getDatabasePath(dbName);
            String path = file.getAbsolutePath();
            SQLiteDatabase db = databases.get(path);
            if (db != null && db.isOpen() && file.exists() && sameFile(path, fileKeys.get(path))) {
                return db;
            }
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                }
                databases.remove(path);
            }
            if (!file.exists()) {
                copyFromAssets(context, dbName, file);
            }
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
            // A plain rollback journal: LoadActivity.createDB may copy a fresh file over this one.
            db.disableWriteAheadLogging();
            databases.put(path, db);
            fileKeys.put(path, fileKey(path));
            return db;
        } catch (Exception e) {
            Log.e(TAG, "cannot open " + dbName, e);
            return null;
        }
    }

    private static Object fileKey(String path) {
        try {
            return Files.readAttributes(Paths.get(path), BasicFileAttributes.class).fileKey();
        } catch (Throwable e) {
            return null;
        }
    }

    /** Where the platform gives no file identity, the file is taken to be the same. */
    private static boolean sameFile(String path, Object key) {
        Object now = fileKey(path);
        return key == null || now == null || key.equals(now);
    }

    private static void copyFromAssets(Context context, String dbName, File file) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(dbName);
            File dir = file.getParentFile();
            if (dir != null) dir.mkdirs();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Log.e(TAG, "no asset " + dbName, e);
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
            try {
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }
    }

    public static void execSQL(Context context, String dbName, String sql) {
        SQLiteDatabase db = open(context, dbName);
        if (db == null) return;
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            Log.e(TAG, "execSQL failed: " + sql, e);
        }
    }

    public static Cursor rawQuery(Context context, String dbName, String sql, String[] args) {
        SQLiteDatabase db = open(context, dbName);
        if (db == null) return null;
        try {
            return db.rawQuery(sql, args);
        } catch (Exception e) {
            Log.e(TAG, "rawQuery failed: " + sql, e);
            return null;
        }
    }
}
