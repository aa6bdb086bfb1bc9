package com.obrovio.core.globals;

public final class Path {

    private Path() {
    }
}
