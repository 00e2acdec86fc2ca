/*
 * NetException that pairs a message with a cause.
 */
package net.exception;

public class ResponseException extends NetException {

    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
