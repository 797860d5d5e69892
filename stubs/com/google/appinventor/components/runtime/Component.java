// Stand-in for the app builder's runtime: only the members that the components call.
package com.google.appinventor.components.runtime;

public interface Component {
    /** The screen whose handlers receive this component's events. */
    Form $form();
}
