package com.obrovio.core.managers;

public final class LanguageManager {

    private LanguageManager() {
    }
}
