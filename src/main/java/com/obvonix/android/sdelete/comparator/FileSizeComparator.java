/*
 * Orders file names by the byte size of the files they name in one directory. compare casts both
 * arguments to String, and compareBySize joins each name to the directory and compares lengths in
 * ascending order.
 */
package com.obvonix.android.sdelete.comparator;

import java.io.File;
import java.util.Comparator;

/*
 * A comparator that sorts by the size of the file
 */
public class FileSizeComparator implements Comparator {
    String directory;

    public FileSizeComparator( String directory )
    {
        this.directory = directory;
    }

    public int compareBySize( String o1, String o2 ) {
        File file1 = new File(directory + File.separator + o1);
        File file2 = new File(directory + File.separator + o2);
        return Long.valueOf(file1.length()).compareTo( file2.length() );
    }

    public int compare(Object o1, Object o2) {
        return compareBySize((String) o1, (String) o2);
    }
}
