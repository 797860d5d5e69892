// Stand-in for the app builder's runtime: only the members that the components call.
package com.google.appinventor.components.runtime;

public final class EventDispatcher {
    private EventDispatcher() {
    }

    /** Hands the event to the component's screen; returns whether a handler took it. */
    public static boolean dispatchEvent(Component component, String eventName, Object... args) {
        return component.$form().dispatchEvent(component, eventName, args);
    }
}
