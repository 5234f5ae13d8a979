/*
 * Plain stand-in for the app's native core, a library that is not part of this source: it only keeps each
 * script result that a web view hands back, by view id and callback id.
 */
package com.ixrimex.pocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Rust {

    public static final Map<String, Map<Integer, String>> evalResults = new ConcurrentHashMap<>();

    private Rust() {
    }

    public static void onEval(String id, int callbackId, String result) {
        evalResults.computeIfAbsent(id, key -> new ConcurrentHashMap<>()).put(callbackId, result);
    }
}
