/*
 * Orders file names by the last-modified time of the files they name in one directory. compare
 * casts both arguments to String, and compareByModified joins each name to the directory and
 * compares times in ascending order.
 */
package com.obvonix.android.sdelete.comparator;

import java.io.File;
import java.util.Comparator;

/*
 * A comparator that sorts by date modified
 */
public class ModifiedTimeComparator implements Comparator {
    String directory;

    public ModifiedTimeComparator(  String directory )
    {
        this.directory = directory;
    }

    public int compareByModified( String o1, String o2 ) {
        File file1 = new File(directory + File.separator + o1);
        File file2 = new File(directory + File.separator + o2);
        return Long.valueOf(file1.lastModified()).compareTo( file2.lastModified() );
    }

    public int compare(Object o1, Object o2) {
        return compareByModified( (String) o1, (String) o2 );
    }
}
