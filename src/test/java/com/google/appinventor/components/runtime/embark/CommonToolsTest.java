package com.google.appinventor.components.runtime.embark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonToolsTest {
    private final UserScreen screen = UserScreen.create();
    private final CommonTools tools = new CommonTools(screen);

    @Test
    public void picturesGoToBase64AndBack() throws Exception {
        Bitmap picture = UserScreen.picture(5, 3);
        String path = UserScreen.save(picture);
        String text = tools.ImageToBase64(path);
        assertFalse(text.contains("\n"));
        byte[] png = Base64.decode(text, Base64.DEFAULT);
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));

        Bitmap saved = BitmapFactory.decodeFile(tools.Base64ToCode(text));
        assertTrue(picture.sameAs(saved));
        assertEquals("code false", tools.ImageToBase64(path + ".missing"));
    }

    @Test
    public void jsonTextDecodesToListsOrRaisesError1105() throws Exception {
        assertEquals(Arrays.asList(Arrays.asList("a", 1), Arrays.asList("b", Arrays.asList("x", true))),
                tools.JsonTextDecode("{\"a\":1,\"b\":[\"x\",true]}"));
        assertEquals(Arrays.asList(1, "two"), tools.JsonTextDecode("[1,\"two\"]"));

        assertEquals("", tools.JsonTextDecode("{not json"));
        Object[] error = screen.await(screen, "ErrorOccurred");
        assertSame(tools, error[0]);
        assertEquals(1105, error[2]);
    }

    @Test
    public void numberHelpers() {
        assertEquals(-42, tools.StringToInt("-42"));
        assertTrue(tools.isNum("+5"));
        assertTrue(tools.isNum("2.50"));
        assertFalse(tools.isNum("1e3"));
        assertFalse(tools.isNum("abc"));
    }

    @Test
    public void md5IsUpperCaseHex() {
        assertEquals("900150983CD24FB0D6963F7D28E17F72", tools.toMD5("abc"));
    }
}
