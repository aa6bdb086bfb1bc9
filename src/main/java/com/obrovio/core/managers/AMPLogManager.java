package com.obrovio.core.managers;

public final class AMPLogManager {

    private AMPLogManager() {
    }
}
