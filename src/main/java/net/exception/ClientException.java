/*
 * NetException carrying only a message.
 */
package net.exception;

public class ClientException extends NetException {

    public ClientException(String message) {
        super(message);
    }

}
