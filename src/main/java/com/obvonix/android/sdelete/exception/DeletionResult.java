/*
 * Carries an error flag, a message through Exception, and a hint. MainActivity shows the hint as
 * the dialog title and the message as the text. The one-argument form leaves both null.
 */
package com.obvonix.android.sdelete.exception;

/**
 * Outcome of a shredding run: thrown on the first failure, returned plain on success.
 */
public class DeletionResult extends Exception {
    boolean error;
    String hint;

    public DeletionResult( boolean error )
    {
        this( error, null, null );
    }

    public DeletionResult( boolean error, String message, String hint )
    {
        super(message);
        this.error = error;
        this.hint = hint;
    }

    public boolean isError() { return error; }
    public String getHint() { return hint; }
}
