/*
 * NetException that pairs a message with a cause.
 */
package net.exception;

public class TransportException extends NetException {

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
