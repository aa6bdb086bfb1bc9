package com.obrovio.core.exceptions;

/**
 * Pending data that could not be sent.
 */
public class SendDataException extends Exception {

    public SendDataException(String message) {
        // Carries only a message, with no cause attached.
        super(message);
    }
}
