/*
 * Stand-in for the device's external-storage documents provider, which Robolectric lacks: it serves
 * one folder as a volume, with document ids "<volume>:<path in the folder>" and tree URIs
 * content://AUTHORITY/tree/<volume>%3A. Tests register it under AUTHORITY and call serve().
 */
package stub.documents;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FolderDocumentsProvider extends DocumentsProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private static final String[] DOCUMENT_COLUMNS = { Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED };

    private String volume;
    private File folder;

    /** Serves folder as the volume named volume. */
    public void serve(String volume, File folder) {
        this.volume = volume;
        this.folder = folder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                : new String[] { Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID });
        cursor.newRow().add(Root.COLUMN_ROOT_ID, volume).add(Root.COLUMN_DOCUMENT_ID, volume + ":");
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(cursor, documentId);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        String[] names = toFile(parentId).list();
        if (names != null) {
            for (String name : names) {
                addRow(cursor, childId(parentId, name));
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(toFile(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File file = new File(toFile(parentId), displayName);
        try {
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile()) {
                return childId(parentId, displayName);
            }
        } catch (IOException e) {
            // Reported below
        }
        throw new FileNotFoundException("Cannot create " + file);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File file = toFile(documentId);
        if (!file.renameTo(new File(file.getParentFile(), displayName))) {
            throw new FileNotFoundException("Cannot rename " + file);
        }
        int slash = documentId.lastIndexOf('/');
        String parentId = slash < 0 ? volume + ":" : documentId.substring(0, slash);
        return childId(parentId, displayName);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!toFile(documentId).delete()) {
            throw new FileNotFoundException("Cannot delete " + documentId);
        }
    }

    @Override
    public boolean isChildDocument(String parentId, String documentId) {
        return documentId.startsWith(parentId.endsWith(":") ? parentId : parentId + "/");
    }

    private void addRow(MatrixCursor cursor, String documentId) throws FileNotFoundException {
        File file = toFile(documentId);
        if (!file.exists()) {
            throw new FileNotFoundException(documentId);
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
        return new File(folder, documentId.substring(documentId.indexOf(':') + 1));
    }

    private String childId(String parentId, String name) {
        return parentId.endsWith(":") ? parentId + name : parentId + "/" + name;
    }
}
