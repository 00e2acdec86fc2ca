/*
 * WrappedException that CallTask throws when body decoding fails.
 */
package net.exception;

public class ParseException extends WrappedException {

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
