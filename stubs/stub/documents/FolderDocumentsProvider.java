/*
 * Stand-in for the device's external-storage documents provider, which Robolectric lacks: it serves
 * folders as volumes, with document ids "<volume>:<path in the folder>" and tree URIs
 * content://AUTHORITY/tree/<volume>%3A. Tests register it under AUTHORITY and call serve() for
 * each volume.
 * Robolectric hands queries to a provider's pre-Android-O query(), which DocumentsProvider refuses,
 * so this answers the documents contract's queries and calls itself, for what the app uses:
 * document, children, create, open, rename and delete.
 */
package stub.documents;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FolderDocumentsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    // The documents contract's call methods and the key of their document URI
    private static final String EXTRA_URI = "uri";
    private static final String METHOD_CREATE = "android:createDocument";
    private static final String METHOD_RENAME = "android:renameDocument";
    private static final String METHOD_DELETE = "android:deleteDocument";

    private static final String[] DOCUMENT_COLUMNS = { Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED };

    private final Map<String, File> volumes = new HashMap<>();

    /** Serves folder as the volume named volume. */
    public void serve(String volume, File folder) {
        volumes.put(volume, folder);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A document's row, or its children's rows for a .../children URI. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String documentId = DocumentsContract.getDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        if ("children".equals(uri.getLastPathSegment())) {
            String[] names = toFile(documentId).list();
            if (names != null) {
                for (String name : names) {
                    addRow(cursor, childId(documentId, name));
                }
            }
        } else {
            addRow(cursor, documentId);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(toFile(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /** Create, rename and delete; a failure throws, which DocumentsContract reports as null or false. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(EXTRA_URI);
        String documentId = DocumentsContract.getDocumentId(uri);
        File file = toFile(documentId);
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        Bundle out = new Bundle();
        boolean done;
        try {
            if (METHOD_CREATE.equals(method)) {
                File created = new File(file, name);
                // Here an existing name fails and throws; the platform's external storage provider
                // picks a unique name such as "a (1).txt" instead.
                done = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? created.mkdir() : created.createNewFile();
                out.putParcelable(EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, childId(documentId, name)));
            } else if (METHOD_RENAME.equals(method)) {
                done = file.renameTo(new File(file.getParentFile(), name));
                int slash = documentId.lastIndexOf('/');
                String parentId = slash < 0 ? documentId.substring(0, documentId.indexOf(':') + 1) : documentId.substring(0, slash);
                out.putParcelable(EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, childId(parentId, name)));
            } else {
                // A folder that holds files makes delete() fail here, while the platform provider
                // deletes its contents first.
                done = METHOD_DELETE.equals(method) && file.delete();
            }
        } catch (IOException e) {
            done = false;
        }
        if (!done) {
            throw new IllegalStateException(method + " failed for " + documentId);
        }
        return out;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null here; DocumentsProvider answers with the document's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns null, where DocumentsProvider throws UnsupportedOperationException; delete and
        // update here likewise return 0 instead of throwing.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    private void addRow(MatrixCursor cursor, String documentId) {
        File file = toFile(documentId);
        if (!file.exists()) {
            // A missing file gives an empty cursor here; the platform provider throws
            // FileNotFoundException instead.
            return;
        }
        int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    private File toFile(String documentId) {
        int colon = documentId.indexOf(':');
        return new File(volumes.get(documentId.substring(0, colon)), documentId.substring(colon + 1));
    }

    private String childId(String parentId, String name) {
        return parentId.endsWith(":") ? parentId + name : parentId + "/" + name;
    }
}
