/*
 * Orders strings alphabetically ignoring case for untyped sorting: compare casts both objects to
 * String and passes them to compareIgnoreCase.
 */
package com.obvonix.android.sdelete.comparator;

import java.util.Comparator;

/*
 * Case-insensitive alphabetical comparator
 */
public class CaseInsensitiveComparator implements Comparator {
    public int compareIgnoreCase( String o1, String o2 ) {
        return o1.compareToIgnoreCase( o2 );
    }

    public int compare(Object o1, Object o2) {
        return compareIgnoreCase( (String) o1, (String) o2 );
    }
}
