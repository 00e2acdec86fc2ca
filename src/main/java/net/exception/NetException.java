/*
 * IOException base for the network exceptions, with or without a cause.
 */
package net.exception;

import java.io.IOException;

public class NetException extends IOException {

    public NetException(String message) {
        super(message);
    }

    public NetException(String message, Throwable cause) {
        super(message, cause);
    }
}
