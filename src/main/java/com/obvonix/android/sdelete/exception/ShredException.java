/*
 * Checked exception that carries a user-facing hint next to the detail message; getDetail returns
 * the message text.
 */
package com.obvonix.android.sdelete.exception;

public class ShredException extends Exception {
    String message, hint;

    public ShredException( String hint, String message )
    {
        super(message);
        this.message = message;
        this.hint = hint;
    }

    public String getHint() { return hint; }
    public String getDetail() { return message; }
}
