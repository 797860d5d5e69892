// Stand-in for the app builder's runtime: only the members that the components call.
package com.google.appinventor.components.runtime;

import android.app.Activity;

public interface ComponentContainer {
    Form $form();

    Activity $context();
}
