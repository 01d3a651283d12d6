package com.lorvefen.soundtouch;

public final class R {

    private R() {
    }
}
