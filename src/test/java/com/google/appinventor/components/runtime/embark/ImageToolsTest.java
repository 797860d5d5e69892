package com.google.appinventor.components.runtime.embark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageToolsTest {
    private final UserScreen screen = UserScreen.create();
    private final ImageTools tools = new ImageTools(screen);

    @Test
    public void getImageWandHRaisesGetImageInfoOrError1114() throws Exception {
        String path = UserScreen.save(UserScreen.picture(5, 3));
        tools.getImageWandH(path);
        assertArrayEquals(new Object[] {5, 3}, screen.await(tools, "GetImageInfo"));
        tools.getImageWandH(path + ".missing");
        assertArrayEquals(new Object[] {tools, "getImageWandH", 1114, path + ".missing"}, screen.await(screen, "ErrorOccurred"));
    }

    @Test
    public void imageCropSavesTheRegionClampedToThePicture() throws Exception {
        Bitmap picture = UserScreen.picture(6, 5);
        String path = UserScreen.save(picture);
        assertTrue(Bitmap.createBitmap(picture, 2, 1, 3, 2).sameAs(BitmapFactory.decodeFile(tools.imageCrop(path, 2, 1, 3, 2))));
        assertTrue(Bitmap.createBitmap(picture, 0, 0, 2, 2).sameAs(BitmapFactory.decodeFile(tools.imageCrop(path, -4, -1, 2, 2))));
        assertTrue(Bitmap.createBitmap(picture, 4, 3, 2, 2).sameAs(BitmapFactory.decodeFile(tools.imageCrop(path, 4, 3, 9, 9))));
        assertEquals("Image Crop false", tools.imageCrop(path, 8, 0, 2, 2));
        assertEquals("Image Crop false", tools.imageCrop(path + ".missing", 0, 0, 2, 2));
    }

    @Test
    public void imageQualityCompressWritesTheAskedFormat() throws Exception {
        String path = UserScreen.save(UserScreen.picture(6, 5));
        byte[] jpeg = Files.readAllBytes(Paths.get(tools.imageQualityCompress(path, "JPEG", 50)));
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        byte[] png = Files.readAllBytes(Paths.get(tools.imageQualityCompress(path, "PNG", 50)));
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        assertEquals(6, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

        assertEquals("Image Quality Compress false", tools.imageQualityCompress(path + ".missing", "PNG", 50));
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(path + ".missing"));
        assertEquals("Image Quality Compress false", tools.imageQualityCompress(path, "PNG", 50));
    }

    @Test
    public void imageSizeCompressDownSamples() throws Exception {
        String path = UserScreen.save(UserScreen.picture(8, 6));
        Bitmap small = BitmapFactory.decodeFile(tools.imageSizeCompress(path, 2));
        assertEquals(4, small.getWidth());
        assertEquals(3, small.getHeight());
        assertEquals("Image Size Compress false", tools.imageSizeCompress(path + ".missing", 2));
    }
}
