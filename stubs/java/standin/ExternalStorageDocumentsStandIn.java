/*
 * ExternalStorageDocumentsStandIn -- a host stand-in for the device's external-storage documents
 * provider (authority "com.android.externalstorage.documents", the provider behind the system
 * folder picker, ACTION_OPEN_DOCUMENT_TREE). Robolectric has none. It serves the primary volume
 * (Environment.getExternalStorageDirectory()) with Android's document ids "primary:<relative path>":
 *
 *   content://com.android.externalstorage.documents/tree/<treeId>/document/<docId>            one row
 *   content://com.android.externalstorage.documents/tree/<treeId>/document/<docId>/children   its files
 *   content://com.android.externalstorage.documents/document/<docId>                          one row
 *
 * query (columns document_id, _display_name, mime_type, _size, last_modified, flags, or the
 * projection asked for) and openFile (read only) are served; nothing is written.
 *
 * Tests: ExternalStorageDocumentsStandIn.register(); the picker's answer for a folder is
 * ExternalStorageDocumentsStandIn.treeUri("projectorinfo").
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public class ExternalStorageDocumentsStandIn extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT = "primary:";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            OpenableColumns.DISPLAY_NAME, Document.COLUMN_MIME_TYPE, OpenableColumns.SIZE,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS};

    /** Creates the provider and registers it for its authority in the current test. */
    public static ExternalStorageDocumentsStandIn register() {
        return Robolectric.setupContentProvider(ExternalStorageDocumentsStandIn.class, AUTHORITY);
    }

    /** The tree URI the picker hands back for a folder of the primary volume. */
    public static Uri treeUri(String relativePath) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT + relativePath);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The file of a document id "primary:<relative path>". */
    private static File fileOf(String documentId) throws FileNotFoundException {
        if (documentId == null || !documentId.startsWith(ROOT)) {
            throw new FileNotFoundException("No document " + documentId);
        }
        return new File(Environment.getExternalStorageDirectory(), documentId.substring(ROOT.length()));
    }

    /** The document id in a tree or document URI. */
    private static String documentIdOf(Uri uri) {
        List<String> s = uri.getPathSegments();
        int at = s.indexOf("document");
        return at >= 0 && at + 1 < s.size() ? s.get(at + 1) : null;
    }

    private static Object value(String column, String documentId, File f) {
        switch (column) {
            case Document.COLUMN_DOCUMENT_ID: return documentId;
            case OpenableColumns.DISPLAY_NAME: return f.getName();
            case Document.COLUMN_MIME_TYPE:
                return f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
            case OpenableColumns.SIZE: return f.length();
            case Document.COLUMN_LAST_MODIFIED: return f.lastModified();
            case Document.COLUMN_FLAGS: return 0;
            default: return null;
        }
    }

    private static void addRow(MatrixCursor c, String[] columns, String documentId, File f) {
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            row[i] = value(columns[i], documentId, f);
        }
        c.addRow(row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor c = new MatrixCursor(columns);
        String documentId = documentIdOf(uri);
        File f;
        try {
            f = fileOf(documentId);
        } catch (FileNotFoundException e) {
            return c;
        }
        if ("children".equals(uri.getLastPathSegment())) {
            File[] children = f.listFiles();
            if (children != null) {
                Arrays.sort(children);
                for (File child : children) {
                    addRow(c, columns, documentId + "/" + child.getName(), child);
                }
            }
        } else if (f.exists()) {
            addRow(c, columns, documentId, f);
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(documentIdOf(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
