package com.obrovio.data.services.users;

/**
 * A user of the device: client, contract and login.
 */
public class UserContract {

    /**
     * All three values are fixed in the constructor. Null is stored as given.
     */
    private String client;
    private String contract;
    private String login;

    public UserContract(String client, String contract, String login) {
        this.client = client;
        this.contract = contract;
        this.login = login;
    }

    public String getClient() {
        return client;
    }

    public String getContract() {
        return contract;
    }

    public String getLogin() {
        return login;
    }
}
