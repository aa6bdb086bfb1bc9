package com.obrovio.data.services.token;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * Login credentials; stored in the configuration XML as Login and Password properties.
 */
public class Credentials implements ISerializable, Cloneable {

    private String login;
    private String password;

    public Credentials() {
    }

    public Credentials(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
        serializer.initData(isRoot ? "Credentials" : "");
        serializer.addProperty("Login", login);
        serializer.addProperty("Password", password);
        serializer.endData(isRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        // A null list leaves login and password as they were.
        if (nodes == null)
            return;

        // Names must match "Login" and "Password" exactly, as serialize writes them. Any other
        // node is skipped.
        for (Serializer.SerializedNode node : nodes) {
            if ("Login".equals(node.name)) {
                login = node.value;
            } else if ("Password".equals(node.name)) {
                password = node.value;
            }
        }
    }

    @Override
    public Credentials clone() {
        try {
            // A shallow copy. The clone shares the two String references, which are immutable.
            return (Credentials) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reached, because the class implements Cloneable. The catch exists only so the
            // override declares no checked exception.
            return this;
        }
    }
}
