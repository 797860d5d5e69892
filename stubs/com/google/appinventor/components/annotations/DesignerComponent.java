// Stand-in for the app builder's runtime: only the members that the components call.
package com.google.appinventor.components.annotations;

import com.google.appinventor.components.common.ComponentCategory;

public @interface DesignerComponent {
    ComponentCategory category();
    String description();
    String iconName();
    boolean nonVisible();
    int version();
}
