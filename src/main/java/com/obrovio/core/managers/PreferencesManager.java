package com.obrovio.core.managers;

public final class PreferencesManager {

    private PreferencesManager() {
    }
}
