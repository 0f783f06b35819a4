/*
 * MediaProviderStandIn -- a host stand-in for the device's media store (the ContentProvider of
 * authority "media", MediaStore). Robolectric has none. This is a small working provider backed by
 * an in-memory SQLite database with one "files" table (every file, as MediaStore.Files) and an
 * "images" view (media_type = 1, as MediaStore.Images.Media). The app's selections, projections
 * (including "DISTINCT bucket_id") and sort orders run on it as the code writes them.
 *
 *   content://media/<volume>/images/media[/<id>]   images view
 *   content://media/<volume>/file[/<id>]           files table
 *
 * query, insert (new row, content://media/external/images/media/<id>, notifies observers), update,
 * delete, getType, and openFile (the row's _data file; "w" creates it and its folder) are served.
 * Rows are made as Android makes them: bucket_id = the folder path lower-cased .hashCode(),
 * bucket_display_name = the folder name, datetaken in ms and date_added/date_modified in s from the
 * file time, mime_type from the extension, _size = file length.
 *
 * Tests and the start command: MediaProviderStandIn media = MediaProviderStandIn.register();
 * media.addFolder(dir) adds the image (and PDF) files directly in dir.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaProviderStandIn extends ContentProvider {

    public static final String AUTHORITY = "media";
    public static final Uri IMAGES_URI = Uri.parse("content://media/external/images/media");
    public static final Uri FILES_URI = Uri.parse("content://media/external/file");

    private static final int MEDIA_TYPE_NONE = 0;
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_DOCUMENT = 6;

    private SQLiteDatabase db;

    /** Creates the provider and registers it for authority "media" in the current test. */
    public static MediaProviderStandIn register() {
        return Robolectric.setupContentProvider(MediaProviderStandIn.class, AUTHORITY);
    }

    /** Android's bucket id of a folder: its path lower-cased, hashCode. */
    public static int bucketId(File dir) {
        return dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                + " _display_name TEXT, title TEXT, mime_type TEXT, media_type INTEGER,"
                + " bucket_id INTEGER, bucket_display_name TEXT, relative_path TEXT,"
                + " datetaken INTEGER, date_added INTEGER, date_modified INTEGER, _size INTEGER)");
        db.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type = " + MEDIA_TYPE_IMAGE);
        return true;
    }

    // ---- for tests and the start command ----

    /** Adds every image and PDF file directly in dir (not its sub-folders); returns how many. */
    public int addFolder(File dir) {
        File[] files = dir.listFiles();
        int n = 0;
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isFile() && mimeOf(f.getName()) != null && addFile(f) != null) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Adds one file (image or PDF) as the media scanner would; returns its content URI, or null
     * for another kind of file. A file already present keeps its row.
     */
    public Uri addFile(File f) {
        String mime = mimeOf(f.getName());
        if (mime == null) {
            return null;
        }
        String path = f.getAbsolutePath();
        boolean image = mime.startsWith("image/");
        Uri base = image ? IMAGES_URI : FILES_URI;
        try (Cursor c = db.query("files", new String[]{"_id"}, "_data = ?", new String[]{path},
                null, null, null)) {
            if (c.moveToFirst()) {
                return ContentUris.withAppendedId(base, c.getLong(0));
            }
        }
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("_display_name", f.getName());
        int dot = f.getName().lastIndexOf('.');
        v.put("title", dot > 0 ? f.getName().substring(0, dot) : f.getName());
        v.put("mime_type", mime);
        v.put("media_type", image ? MEDIA_TYPE_IMAGE : MEDIA_TYPE_DOCUMENT);
        v.put("datetaken", f.lastModified());
        v.put("date_added", f.lastModified() / 1000);
        v.put("date_modified", f.lastModified() / 1000);
        v.put("_size", f.length());
        return insertRow(base, v);
    }

    // ---- ContentProvider ----

    /** "images" or "files", from content://media/<volume>/images/media[/id] or .../file[/id]. */
    private static String tableOf(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() >= 3 && s.get(1).equals("images") && s.get(2).equals("media")) {
            return "images";
        }
        if (s.size() >= 2 && s.get(1).equals("file")) {
            return "files";
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /** The row id at the end of an item URI, or -1 for a table URI. */
    private static long idOf(Uri uri) {
        List<String> s = uri.getPathSegments();
        int idPos = "images".equals(tableOf(uri)) ? 3 : 2;
        return s.size() > idPos ? Long.parseLong(s.get(idPos)) : -1;
    }

    private static String withId(Uri uri, String selection) {
        long id = idOf(uri);
        if (id < 0) {
            return selection;
        }
        return selection == null || selection.isEmpty()
                ? "_id = " + id : "_id = " + id + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // SQLiteDatabase.query writes the projection as given, so "DISTINCT bucket_id" works.
        Cursor c = db.query(tableOf(uri), projection, withId(uri, selection), selectionArgs,
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        String table = tableOf(uri);
        if (idOf(uri) < 0) {
            return table.equals("images") ? "vnd.android.cursor.dir/image" : "vnd.android.cursor.dir/file";
        }
        try (Cursor c = db.query("files", new String[]{"mime_type"}, withId(uri, null), null,
                null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = tableOf(uri);
        ContentValues v = new ContentValues(values);
        String path = v.getAsString("_data");
        if (path == null) {
            // Newer callers give relative_path + _display_name instead of a path.
            String rel = v.containsKey("relative_path") ? v.getAsString("relative_path")
                    : Environment.DIRECTORY_PICTURES + "/";
            path = new File(new File(Environment.getExternalStorageDirectory(), rel),
                    String.valueOf(v.getAsString("_display_name"))).getAbsolutePath();
            v.put("_data", path);
        }
        String mime = v.containsKey("mime_type") ? v.getAsString("mime_type") : mimeOf(path);
        if (mime != null) {
            v.put("mime_type", mime);
        }
        if (!v.containsKey("media_type")) {
            v.put("media_type", table.equals("images") || (mime != null && mime.startsWith("image/"))
                    ? MEDIA_TYPE_IMAGE : mime != null ? MEDIA_TYPE_DOCUMENT : MEDIA_TYPE_NONE);
        }
        if (!v.containsKey("_display_name")) {
            v.put("_display_name", new File(path).getName());
        }
        return insertRow(table.equals("images") ? IMAGES_URI : FILES_URI, v);
    }

    private Uri insertRow(Uri base, ContentValues v) {
        File dir = new File(v.getAsString("_data")).getParentFile();
        if (dir != null) {
            v.put("bucket_id", bucketId(dir));
            v.put("bucket_display_name", dir.getName());
        }
        long id = db.insert("files", null, v);
        if (id < 0) {
            return null;
        }
        Uri item = ContentUris.withAppendedId(base, id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        tableOf(uri);
        int n = db.update("files", values, withId(uri, selection), selectionArgs);
        if (n > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = withId(uri, selection);
        if (tableOf(uri).equals("images")) {
            where = "media_type = " + MEDIA_TYPE_IMAGE + (where == null ? "" : " AND (" + where + ")");
        }
        int n = db.delete("files", where, selectionArgs);
        if (n > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return n;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (idOf(uri) < 0) {
            throw new FileNotFoundException("No item at " + uri);
        }
        String path = null;
        try (Cursor c = db.query(tableOf(uri), new String[]{"_data"}, withId(uri, null), null,
                null, null, null)) {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
        }
        if (path == null) {
            throw new FileNotFoundException("No item at " + uri);
        }
        File f = new File(path);
        if (mode.contains("w")) {
            File dir = f.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try {
                f.createNewFile();
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    private static String mimeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".bmp")) return "image/bmp";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".pdf")) return "application/pdf";
        return null;
    }
}
