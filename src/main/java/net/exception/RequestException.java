/*
 * NetException that pairs a message with a cause.
 */
package net.exception;

public class RequestException extends NetException {

    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
