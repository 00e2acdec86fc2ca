/*
 * WrappedException that pairs a message with a cause.
 */
package net.exception;

public class CryptoException extends WrappedException {

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
