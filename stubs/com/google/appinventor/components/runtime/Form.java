// Stand-in for the app builder's runtime: only the members that the components call.
package com.google.appinventor.components.runtime;

import android.app.Activity;
import android.text.TextUtils;

/**
 * The screen: an Activity that contains the components. The user's event blocks are the
 * handlers of a screen subclass, which overrides dispatchEvent.
 */
public class Form extends Activity implements Component, ComponentContainer {
    @Override
    public Form $form() {
        return this;
    }

    @Override
    public Activity $context() {
        return this;
    }

    /** Runs the handler for the event, if the screen has one, and returns whether it had. */
    public boolean dispatchEvent(Component component, String eventName, Object[] args) {
        return false;
    }

    /** Raises the screen's ErrorOccurred(component, functionName, errorNumber, message) on the UI thread. */
    public void dispatchErrorOccurredEvent(final Component component, final String functionName,
            final int errorNumber, Object... messageArgs) {
        final String message = TextUtils.join(" ", messageArgs);
        runOnUiThread(new Runnable() {
            public void run() {
                // If no handler takes the event, this stub does nothing more, whereas App
                // Inventor's Form then shows the error message to the user in an alert.
                EventDispatcher.dispatchEvent(Form.this, "ErrorOccurred", component, functionName,
                        errorNumber, message);
            }
        });
    }
}
