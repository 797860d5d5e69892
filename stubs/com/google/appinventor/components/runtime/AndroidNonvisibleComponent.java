// Stand-in for the app builder's runtime: only the members that the components call.
package com.google.appinventor.components.runtime;

public abstract class AndroidNonvisibleComponent implements Component {
    protected final Form form;

    protected AndroidNonvisibleComponent(Form form) {
        this.form = form;
    }

    @Override
    public Form $form() {
        return form;
    }
}
