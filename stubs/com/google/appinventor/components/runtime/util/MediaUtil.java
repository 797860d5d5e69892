// Stand-in for the app builder's runtime: only the members that the components call.
package com.google.appinventor.components.runtime.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.google.appinventor.components.runtime.Form;

import java.io.IOException;

public final class MediaUtil {
    private MediaUtil() {
    }

    /** Loads the picture file at the path; throws IOException when it can't. */
    public static BitmapDrawable getBitmapDrawable(Form form, String mediaPath) throws IOException {
        // This stub reads only a file path, while App Inventor's MediaUtil also resolves asset
        // names, web URLs and content URIs.
        Bitmap bitmap = BitmapFactory.decodeFile(mediaPath);
        if (bitmap == null) {
            throw new IOException("Unable to load " + mediaPath);
        }
        return new BitmapDrawable(form.getResources(), bitmap);
    }
}
