/*
 * IOException that wraps a cause, with or without a message.
 */
package net.exception;

import java.io.IOException;

public class WrappedException extends IOException {

    public WrappedException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrappedException(Throwable cause) {
        super(cause);
    }
}
