// Stand-in for the app builder's runtime: only the members that the components call.
package com.google.appinventor.components.runtime.collect;

import java.util.ArrayList;

public final class Lists {
    private Lists() {
    }

    public static <E> ArrayList<E> newArrayList() {
        return new ArrayList<E>();
    }
}
