package com.obrovio.data.services.token;

/**
 * Session token given by a login; sent as it is in the REST Authorization header.
 */
public class SecurityToken {

    /**
     * Set once in the constructor and never changed, because there is no setter.
     */
    private String token;

    public SecurityToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
