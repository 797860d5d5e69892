// Stand-in for the app builder's runtime: only the members that the components call.
package com.google.appinventor.components.runtime.collect;

import java.util.HashMap;

public final class Maps {
    private Maps() {
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>();
    }
}
