package com.valtelin.jp.gum.common.Utils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's shared library class Maps (collection factory).
 */
public class Maps {
    public static <K, V> ConcurrentHashMap<K, V> newEmptyConcurrentHashMap() {
        return new ConcurrentHashMap<K, V>();
    }
}
