/*
 * Overwrites and then removes a list of files in the background, reporting progress to
 * MainActivity. doInBackground takes each path either as a DocumentFile from the activity's SD
 * card map or as a plain File. The entry is overwritten with the passes of the DeletionMode read
 * at construction, with image and video thumbnails shredded first when that preference is set. The
 * entry is renamed and deleted only when simple deletion is on. The first DeletionResult thrown
 * ends the run and goes to onDeletionFinished.
 */
package com.obvonix.android.sdelete.task;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;

import com.obvonix.android.sdelete.activity.MainActivity;
import com.obvonix.android.sdelete.constants.DeletionMode;
import com.obvonix.android.sdelete.exception.DeletionResult;
import com.obvonix.android.sdelete.util.PreferenceUtils;
import com.obvonix.android.sdelete.util.StorageUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShredFilesTask extends AsyncTask<Object, Object, Object>{
    private enum OverwritePattern { ZEROS, ONES, RANDOM }

    private final MainActivity activity;
    private DeletionMode shredMode;

    /**
     * Set once any handled path has an image or video MIME type, and passed to onDeletionFinished
     * with the result.
     */
    private boolean mediaFound = false;

    // Progress Monitoring
    private float progressStep = 100, progress;
    /**
     * passes divides each file's progress share, progressStep, across the overwrite passes;
     * fileIndex counts from 1.
     */
    private int passes = 1, fileIndex, fileCount;
    private String currentName = "";
    /**
     * While true, overwrites skip updateProgress, so shredding thumbnails does not move the bar.
     */
    private boolean suppressProgress = false;

    /**
     * Mode and pass count are read once here, so a preference change during the task has no effect
     * on it.
     */
    public ShredFilesTask(MainActivity activity) {
        progress = 0;
        fileIndex = 1;
        fileCount = 0;
        this.activity = activity;
        shredMode = PreferenceUtils.getDeletionMode(activity);
        passes = shredMode.getPasses();
    }

    /**
     * The activity receives these values in this order: file index, file count, file name, whole
     * percent.
     */
    private void reportProgress() {
        // Send progress update to the activity
        publishProgress(fileIndex, fileCount, currentName, Math.round(progress));
    }

    /**
     * Called before each write, so each step counts the write about to happen. Example: 4 files
     * give progressStep 25. For a 1,200,000-byte file, writes at offsets 0, 500000 and 1,000,000
     * add 500000, 500000 and 200000 out of 1,200,000 times 25, which sums to 25. With passes 3,
     * each pass adds a third of that.
     */
    private void updateProgress( long position, long size ) {
        // How much data is left
        float remaining = size - position;

        // A single write covers at most one 500 kB buffer
        if ( remaining >= 500000 ) {
            remaining = 500000;
        }

        // This write's share of the current file's part of the total progress
        float individualStep = remaining / size * progressStep;

        // Increase progress, spread over all passes
        progress += (individualStep / passes);
        if (progress > 100) { progress = 100; }

        reportProgress();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP) private void shredDocument( DocumentFile documentFile ) throws DeletionResult {
        // Chooses the overwrite sequence: zeros, ones and random; zeros and ones; or one pattern.
        // A mode not listed here writes nothing.
        switch (shredMode)
        {
            case US_DOD_5220_22_M:
                overwriteDocument( documentFile, OverwritePattern.ZEROS );
                overwriteDocument( documentFile, OverwritePattern.ONES );
                overwriteDocument( documentFile, OverwritePattern.RANDOM );
                break;
            case NIST_800_88:
                overwriteDocument( documentFile, OverwritePattern.ZEROS );
                overwriteDocument( documentFile, OverwritePattern.ONES );
                break;
            case CUSTOM_ZERO:
                overwriteDocument( documentFile, OverwritePattern.ZEROS );
                break;
            case CUSTOM_ONE:
                overwriteDocument( documentFile, OverwritePattern.ONES );
                break;
            case CUSTOM_RANDOM:
                overwriteDocument( documentFile, OverwritePattern.RANDOM );
                break;
        }
    }

    /**
     * Overwrites the document in place from offset 0 up to its reported length, through a
     * read-write descriptor obtained from the ContentResolver.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP) private void overwriteDocument( DocumentFile documentFile, OverwritePattern pattern ) throws DeletionResult {
        ParcelFileDescriptor pfd = null;

        try {
            // Open the document for writing
            pfd = activity.getContentResolver().openFileDescriptor( documentFile.getUri(), "rw" );
            // A null descriptor becomes an IOException, so it gets the generic failure result.
            if ( pfd == null ) { throw new IOException(); }

            // Create the file output stream
            FileDescriptor fd = pfd.getFileDescriptor();
            FileOutputStream fos = new FileOutputStream( fd );

            FileChannel channel = fos.getChannel();
            channel.position( 0 );
            byte[] bytes = patternBytes( pattern );
            long byteLength = bytes.length;
            ByteBuffer buffer;

            // Overwrite data
            long size = documentFile.length(), pos = 0;
            int bytesWritten;
            while ( pos < size ) {
                if ( !suppressProgress )
                    updateProgress( pos, size );
                buffer = ByteBuffer.wrap( bytes );
                // The last, shorter piece is limited to the bytes left, so nothing is written past
                // the length. For example, 1,200,000 bytes leave 200000 for the third write.
                if ( ( size - pos ) < byteLength ) {
                    buffer.position( 0 );
                    buffer.limit( (int) (size - pos) );
                }

                // A write may be partial, so the loop continues from the channel's actual
                // position. A zero-byte write is treated as failure so that the loop cannot spin
                // forever.
                bytesWritten = channel.write( buffer );
                if ( bytesWritten == 0 ) {
                    throw new IOException();
                }
                pos = channel.position();
            }

            try {
                // Failures of force are ignored. A failing fd.sync still throws an IOException and
                // aborts with the generic error.
                channel.force( true );
            } catch (Exception e) { }

            fd.sync();
        } catch ( FileNotFoundException ffe ) {
            // A document that cannot be opened is reported as a permission problem; every other
            // error gets the generic message.
            throw new DeletionResult( true, "Operation failed due to permission error.", "Ensure that SD card has write permissions." );
        } catch ( IOException ioe ) {
            throw new DeletionResult( true, "Operation failed. Unknown error occurred while shredding data.", "Please close all apps and retry." );
        } catch ( Exception e ) {
            throw new DeletionResult( true, "Operation failed. Unknown error occurred while shredding data.", "Please close all apps and retry." );
        } finally {
            // Close errors are ignored so that they cannot replace the result already decided.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch ( IOException ioe ) { }
            }
        }
    }

    /**
     * Handles one SD card document. The document is classified by the MIME type of its path and
     * overwritten if it is a file. Only when simple deletion is enabled is it renamed, deleted
     * through DocumentsContract and its MediaStore row dropped. Directories skip the overwrite but
     * still reach the delete step.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP) private void deleteDocumentEntry( DocumentFile documentFile, String filename ) throws DeletionResult {
        String mimeType = StorageUtils.getMimeType( filename );
        boolean isImage = false, isVideo = false;
        if ( mimeType != null ) {
            // Only image/ and video/ types count as media. They decide whether thumbnails are
            // shredded and which MediaStore table is cleaned.
            if ( mimeType.startsWith( "image/" ) ) {
                isImage = true;
            } else if ( mimeType.startsWith( "video/" )) {
                isVideo = true;
            }
            if ( isImage || isVideo ) {
                mediaFound = true;
            }
        }

        // Check to shred the data of the file
        if ( documentFile.isFile() ) {
            // Shred the file's data
            if ( PreferenceUtils.shouldDeleteThumbnails( activity ) ) {
                // Thumbnails are shredded before the file itself, with progress suppressed so that
                // only the main overwrite moves the bar.
                suppressProgress = true;
                if ( isImage ) {
                    shredMediaItem( filename, true );
                } else if ( isVideo ) {
                    shredMediaItem( filename, false );
                }
                suppressProgress = false;
            }
            shredDocument( documentFile );
        }

        // Delete file
        if ( PreferenceUtils.isSimpleDeletion( activity ) ) {
            // Deletion uses the URI returned by the last successful rename, or the original URI if
            // no rename succeeded.
            DocumentFile finalFile = renameDocumentRandomly( documentFile );
            boolean deleted = false;
            try {
                deleted = DocumentsContract.deleteDocument( activity.getContentResolver(), finalFile.getUri() );
            } catch ( Exception e ) { }

            if ( !deleted ) {
                throw new DeletionResult( true, "Operation failed. Unknown error occurred while deletion.", "Please close all apps and retry." );
            } else if ( isImage || isVideo ) {
                try {
                    Uri contentUri = isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    // The row is matched on DATA equal to the full path. Errors are ignored
                    // because the file is already gone.
                    activity.getContentResolver().delete( contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{ filename } );
                } catch ( Exception e ) { }
            }
        }
    }

    private void shredFile( File file ) throws DeletionResult {
        // Same sequence as shredDocument, written through a RandomAccessFile.
        switch (shredMode)
        {
            case US_DOD_5220_22_M:
                overwriteFile( file, OverwritePattern.ZEROS );
                overwriteFile( file, OverwritePattern.ONES );
                overwriteFile( file, OverwritePattern.RANDOM );
                break;
            case NIST_800_88:
                overwriteFile( file, OverwritePattern.ZEROS );
                overwriteFile( file, OverwritePattern.ONES );
                break;
            case CUSTOM_ZERO:
                overwriteFile( file, OverwritePattern.ZEROS );
                break;
            case CUSTOM_ONE:
                overwriteFile( file, OverwritePattern.ONES );
                break;
            case CUSTOM_RANDOM:
                overwriteFile( file, OverwritePattern.RANDOM );
                break;
        }
    }

    /**
     * Opens the file in rws mode so that each write reaches the device synchronously. The pattern
     * is written from offset 0 up to the length measured before opening, and the last piece is cut
     * to the bytes left, so the file does not grow.
     */
    private void overwriteFile( File file, OverwritePattern pattern ) throws DeletionResult {
        long size = file.length();
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile( file, "rws" );
            f.seek(0);
            byte[] bytes = patternBytes( pattern );
            long byteLength = bytes.length;
            while ( f.getFilePointer() < size ) {
                if (!suppressProgress)
                    updateProgress( f.getFilePointer(), size );
                if ((size - f.getFilePointer()) < byteLength) {
                    f.write(bytes, 0, (int) (size - f.getFilePointer()));
                } else {
                    f.write(bytes);
                }
            }
            f.close();
        } catch ( FileNotFoundException ffe ) {
            // A failure to open names the file in the message, unlike the generic error for
            // failures while writing.
            throw new DeletionResult( true, MessageFormat.format( "Operation failed. No write permission to shred the file contents.\n({0})", file.getName() ), "Ensure that SD card has write permissions." );
        } catch ( IOException ioe ) {
            throw new DeletionResult( true, "Operation failed. Unknown error occurred while shredding data.", "Please close all apps and retry." );
        } finally {
            // The file is closed on every path; close errors are ignored.
            if (f != null) {
                try {
                    f.close();
                } catch ( IOException ioe ) { }
            }
        }
    }

    /**
     * Plain-file counterpart of deleteDocumentEntry, with the same classification, thumbnail step
     * and overwrite. Renaming and deletion use java.io.File, and a false return from delete
     * signals failure.
     */
    private void deleteFileEntry( File file, String filename ) throws DeletionResult {
        String mimeType = StorageUtils.getMimeType( filename );
        boolean isImage = false, isVideo = false;
        if ( mimeType != null ) {
            if ( mimeType.startsWith( "image/" ) ) {
                isImage = true;
            } else if ( mimeType.startsWith( "video/" )) {
                isVideo = true;
            }
            if ( isImage || isVideo ) {
                mediaFound = true;
            }
        }

        // Check to shred the data of the file
        if ( file.isFile() ) {
            // Shred the data
            if ( PreferenceUtils.shouldDeleteThumbnails( activity ) ) {
                suppressProgress = true;
                if ( isImage ) {
                    shredMediaItem( filename, true );
                } else if ( isVideo ) {
                    shredMediaItem( filename, false );
                }
                suppressProgress = false;
            }
            shredFile( file );
        }

        // Delete the file entry
        if ( PreferenceUtils.isSimpleDeletion( activity ) ) {
            File finalFile = renameFileRandomly( file );
            boolean deleted = finalFile.delete();

            if ( !deleted ) {
                throw new DeletionResult( true, "Operation failed. Unknown error occurred while deletion.", "Please close all apps and retry." );
            } else if ( isImage || isVideo ) {
                try {
                    Uri contentUri = isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    activity.getContentResolver().delete( contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{ filename } );
                } catch ( Exception e ) { }
            }
        }
    }


    /**
     * A media ID of -1 means no MediaStore row, and nothing is done. Otherwise each thumbnail path
     * is overwritten with the full pass sequence, but the file is not removed here. The thumbnail
     * rows linked to the ID are then deleted, and errors are ignored.
     */
    private void shredMediaItem( final String filename, boolean isImage ) throws DeletionResult {
        // Get the media ID
        long mediaId = StorageUtils.findMediaId( activity, filename, isImage );

        // Shred the thumbnails
        if ( mediaId != -1 ) {
            List<String> paths = StorageUtils.getMediaPaths( activity, mediaId, isImage );

            // Shred each thumbnail
            if ( paths.size() > 0 ) {
                for( String thumbnailPath : paths )
                {
                    File thumbnailFile = new File( thumbnailPath );
                    shredFile( thumbnailFile );
                }
            }

            // Delete thumbnail entries from MediaStores
            if ( mediaId != -1 ) {
                try {
                    Uri contentUri;
                    String colName;
                    if ( isImage ) {
                        contentUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
                        colName = MediaStore.Images.Thumbnails.IMAGE_ID;
                    } else {
                        contentUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
                        colName = MediaStore.Video.Thumbnails.VIDEO_ID;
                    }
                    activity.getContentResolver().delete( contentUri, colName + "=" + mediaId, null );
                } catch ( Exception e ) { }
            }
        }

    }

    /**
     * Builds a new 500000-byte buffer on each call. The overwrite loops reuse it for every piece
     * of one pass, so a random pass repeats one block across a file, while the next random pass
     * gets fresh bytes.
     */
    private byte[] patternBytes( OverwritePattern pattern ) {
        int byteCount = 500000; // 500kb

        byte[] bytes = new byte[byteCount];

        switch ( pattern ) {
            // Zeros pass
            case ZEROS:
                Arrays.fill( bytes, (byte) 0 );
                break;

            // Ones pass
            case ONES:
                // Each byte becomes 0xFF, all bits set.
                Arrays.fill( bytes, (byte) 0xFF );
                break;

            case RANDOM:
                SecureRandom r = new SecureRandom();
                r.nextBytes( bytes );
                break;
        }

        return bytes;
    }

    /**
     * A success breaks only the inner loop, so the document can be renamed up to five times in a
     * row, each time with a new name generated for the original name's length. An exception stops
     * the renaming and returns the last successful document. If every attempt fails, the original
     * is returned.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP) private DocumentFile renameDocumentRandomly( DocumentFile documentFile ) {
        // Rename the document to random names of the same length before it is deleted
        String name = documentFile.getName();
        DocumentFile finalFile = documentFile;

        if (name != null) {

            int length = name.length();

            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 5; j++) {
                    name = StorageUtils.generateRandomName(length);
                    Uri renamedUri;
                    try {
                        renamedUri = DocumentsContract.renameDocument(activity.getContentResolver(), finalFile.getUri(), name);
                    } catch ( Exception e ) {
                        return finalFile;
                    }
                    if (renamedUri != null) {
                        // Later renames and the final delete use the URI returned by this rename.
                        finalFile = DocumentFile.fromSingleUri(activity, renamedUri);
                        break;
                    }
                }
            }

        }

        return finalFile;
    }

    /**
     * Uses the same five-by-five loop with File.renameTo in the parent directory. A failed rename
     * just tries another name. The method returns the last name that took effect, or the original
     * file if none did.
     */
    private File renameFileRandomly( File file ) {
        // Rename the file to random names of the same length before it is deleted
        File finalFile = file;
        String parent = file.getParent();

        for ( int i = 0; i < 5; i++ ) {
            for ( int j = 0; j < 5; j++ ) {
                String name = StorageUtils.generateRandomName( finalFile.getName().length() );
                File newFile = new File( parent + File.separator + name );

                if ( finalFile.renameTo(newFile) ) {
                    finalFile = newFile;
                    break;
                }
            }
        }

        return finalFile;
    }

    /**
     * Shreds and deletes the given files in the background
     */
    @Override
    protected Object doInBackground(Object[] params) {
        DeletionResult result = new DeletionResult( false );

        // params[0] must be a list of path strings; the same strings are the keys of the
        // activity's SD card map.
        List<String> files = (ArrayList<String>) params[0];
        fileCount = files.size();
        // Each file gets an equal share of 100 whatever its size. With no files the share is
        // infinite, but nothing uses it.
        progressStep = 100f / fileCount;

        // We should do some operations only if we have files to delete
        if ( fileCount > 0 ) {
            File file;

            for (String filename : files) {
                file = new File(filename);
                currentName = file.getName();
                reportProgress();

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Try to get the associated Document
                        DocumentFile documentFile = activity.getSdCardUris().get(filename);
                        // The entry is removed as soon as it is read, even if the deletion later
                        // fails.
                        activity.getSdCardUris().remove(filename);

                        // If we didn't find the document, try with legacy file
                        if (documentFile == null) {
                            // With no document for the path, the File route is taken without the
                            // canWrite check applied on older versions.
                            deleteFileEntry( file, file.getAbsolutePath() );
                        } else {
                            if (documentFile.canWrite()) {
                                deleteDocumentEntry( documentFile, filename );
                            } else {
                                // A document without write access ends the whole run, and later
                                // files are left untouched.
                                return new DeletionResult( true, MessageFormat.format("Operation failed. No write permission to delete the file.\n({0})", file.getName()), "Ensure that SD card has write permissions.");
                            }
                        }
                    } else {
                        if ( file.canWrite() )
                        {
                            deleteFileEntry( file, file.getAbsolutePath() );
                        } else {
                            return new DeletionResult( true, MessageFormat.format("Operation failed. No write permission to delete the file.\n({0})", file.getName()), "Ensure that SD card has write permissions.");
                        }
                    }
                } catch ( DeletionResult ex ) {
                    // The first failure thrown for any file stops the loop and becomes the task's
                    // result.
                    return ex;
                }
                // Advanced only after a file completes, so progress shows the current file as
                // fileIndex of fileCount.
                fileIndex++;
            }
        }

        return result;
    }

    /**
     * On Task completion
     */
    @Override
    protected void onPostExecute(Object result) {
        // Every path in doInBackground returns a DeletionResult, so this cast holds.
        activity.onDeletionFinished( (DeletionResult) result, mediaFound );
    }

    /**
     * On Progress update
     */
    @Override
    protected void onProgressUpdate(Object[] values) {
        activity.onDeletionProgress( values );
    }
}
