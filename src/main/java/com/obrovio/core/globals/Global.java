package com.obrovio.core.globals;

public final class Global {

    private Global() {
    }
}
