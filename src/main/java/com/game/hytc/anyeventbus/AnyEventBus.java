/*
 * Immutable event payload of a key plus an optional params string, which stays null when built
 * with the one-argument constructor.
 */
package com.game.hytc.anyeventbus;

public class AnyEventBus {
    private String mKey;
    private String mParams;

    public AnyEventBus(String key) {
        mKey = key;
    }

    public AnyEventBus(String key, String params) {
        mKey = key;
        mParams = params;
    }

    public String getKey() {
        return mKey;
    }

    public String getParams() {
        return mParams;
    }
}
