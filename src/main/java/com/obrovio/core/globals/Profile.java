package com.obrovio.core.globals;

/**
 * Perfil del usuario guardado en el dispositivo (FilesManager).
 */
public class Profile {

    /**
     * Stored as given; nothing checks its format.
     */
    String locale;

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
