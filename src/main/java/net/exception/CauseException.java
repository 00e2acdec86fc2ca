/*
 * IOException that only wraps a cause.
 */
package net.exception;

import java.io.IOException;

public class CauseException extends IOException {
    public CauseException(Throwable throwable) {
        super(throwable);
    }
}
