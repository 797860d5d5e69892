// Stand-in for the app builder's runtime: only the members that the components call.
package com.google.appinventor.components.runtime.util;

public final class AsynchUtil {
    private AsynchUtil() {
    }

    public static void runAsynchronously(Runnable call) {
        new Thread(call).start();
    }
}
