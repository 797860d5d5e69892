// Stand-in for the app builder's runtime: only the members that the components call.
package com.google.appinventor.components.annotations;

public @interface DesignerProperty {
    String editorType();
    String defaultValue() default "";
}
