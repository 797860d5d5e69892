package com.google.appinventor.components.runtime.embark;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** The screen as the user's blocks make it: its event handlers keep each event they get. */
public class UserScreen extends Form {
    private final List<Object[]> events = new ArrayList<>();
    /** Where the example prints each event; tests leave it null. */
    PrintStream log;

    static UserScreen create() {
        return Robolectric.buildActivity(UserScreen.class).setup().get();
    }

    @Override
    public boolean dispatchEvent(Component component, String eventName, Object[] args) {
        events.add(new Object[] {component, eventName, args});
        if (log != null) {
            StringBuilder line = new StringBuilder("event " + component.getClass().getSimpleName() + "." + eventName);
            for (Object arg : args) {
                line.append(" | ").append(arg instanceof Component ? arg.getClass().getSimpleName() : arg);
            }
            log.println(line);
        }
        return true;
    }

    /** Idles the main looper until the component raises the event; its arguments, or null after 30 s. */
    Object[] await(Component component, String eventName) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] event : events) {
                if (event[0] == component && event[1].equals(eventName)) {
                    events.remove(event);
                    return (Object[]) event[2];
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** A picture whose every pixel differs from the others. */
    static Bitmap picture(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                picture.setPixel(x, y, Color.rgb(x * 30, y * 40, 200));
            }
        }
        return picture;
    }

    /** Saves the picture as a PNG file and returns its path. */
    static String save(Bitmap picture) throws IOException {
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
