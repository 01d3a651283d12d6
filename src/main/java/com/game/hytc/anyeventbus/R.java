package com.game.hytc.anyeventbus;

public final class R {

    private R() {
    }
}
