// Stand-in for the app builder's runtime: only the members that the components call.
package com.google.appinventor.components.runtime.util;

import java.util.ArrayList;
import java.util.List;

/** A list value of the blocks. */
public class YailList extends ArrayList<Object> {
    public static YailList makeList(List<?> items) {
        YailList list = new YailList();
        list.addAll(items);
        return list;
    }

    public Object getObject(int index) {
        return get(index);
    }
}
