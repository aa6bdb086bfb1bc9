package com.obrovio.core.exceptions;

/**
 * The session token was refused by the server, or there is no session to get one from.
 */
public class TokenException extends Exception {

    public TokenException(String message) {
        // Carries only a message, with no cause attached.
        super(message);
    }
}
