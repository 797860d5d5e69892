/*
 * Provides a non-visible App Inventor component that loads an image from a path and then reports
 * its size, crops it, re-encodes it at a chosen quality, or decodes it subsampled. Loading goes
 * through AgentSolicitation.ImageToBitmap, except in imageSizeCompress, which reads the path
 * directly with BitmapFactory. Crop and subsample pass the new bitmap to
 * AgentSolicitation.bitmapToImage and return its string. Quality compression writes bytes to a new
 * file on external storage and returns that path. getImageWandH returns nothing and answers
 * through the GetImageInfo event or error 1114.
 */
package com.google.appinventor.components.runtime.embark;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@DesignerComponent(version = 1,
                   description = "图片处理工具",
                   iconName = "images/embarkTool.png",
                   category = ComponentCategory.EMBARKAID,
                   nonVisible = true)

@SimpleObject
@UsesPermissions(permissionNames = "android.permission.WRITE_EXTERNAL_STORAGE,android.permission.READ_EXTERNAL_STORAGE")

public class ImageTools extends AndroidNonvisibleComponent{

    /**
     * Kept so each call can pass its form to the image loader.
     */
    private ComponentContainer container;
    /**
     * Used to post the GetImageInfo event onto the UI thread.
     */
    private Activity activity;
    public ImageTools(ComponentContainer container) {
        super(container.$form());
        this.container = container;
        this.activity = container.$context();
    }
    /**
     * Raised by getImageWandH with the loaded bitmap's pixel width and height.
     */
    @SimpleEvent
    public void GetImageInfo(int width, int height){EventDispatcher.dispatchEvent(this, "GetImageInfo", width, height);}

    @SimpleFunction(description="获取图片长宽信息")
    public void getImageWandH(String imgPath){
        //Call util to get bitmap
        Bitmap bitmap = AgentSolicitation.ImageToBitmap(this.container.$form(), imgPath);
        // 1114: 图片无法加载
        if (bitmap == null) {
            // Error 1114 carries the failing path, and no event follows because the method returns
            // here.
            form.dispatchErrorOccurredEvent(this, "getImageWandH", 1114, imgPath);
            return;
        }

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        // Width and height are final locals so the Runnable can capture them, and the event is
        // raised on the UI thread even if this method runs on another thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                GetImageInfo(width, height);
            }
        });
    }
    //Crop the image from top left
    @SimpleFunction(description = "输入图片路径,对图片进行裁剪")
    public String imageCrop(String imgPath, int left, int top, int width, int height ){
        //Call util to get bitmap
        Bitmap OldBitmap = AgentSolicitation.ImageToBitmap(this.container.$form(), imgPath);
        // A load failure returns the same message as an empty crop, so the result alone does not
        // show which one happened.
        if (OldBitmap == null) return "Image Crop false";

        // Left and top are clamped to [0, width] and [0, height]. For a 100-pixel-wide image,
        // left 150 becomes 100 and -5 becomes 0. Width and height are then cut at the picture's
        // edge, and a crop with nothing left in the picture gives "Image Crop false".
        final int Owidth = OldBitmap.getWidth();
        final int Oheight = OldBitmap.getHeight();

        //Judge to ensure it is in the picture
        if (left < 0 || left > Owidth) left = (left > Owidth) ? Owidth : 0;
        if (top < 0 || top > Oheight) top = (top > Oheight) ? Oheight : 0;
        // With a 100-pixel-wide image, left 70 and width 50 give min(50, 30) = 30, while a left
        // clamped to 100 leaves 0 and fails below.
        width = Math.min(width, Owidth - left);
        height = Math.min(height, Oheight - top);
        // Zero or negative sizes would make Bitmap.createBitmap throw IllegalArgumentException, so
        // they end here instead.
        if (width <= 0 || height <= 0) return "Image Crop false";

        //Create new bitmap
        OldBitmap = Bitmap.createBitmap(OldBitmap, left, top, width, height);

        return AgentSolicitation.bitmapToImage(OldBitmap);
    }

    @SimpleFunction(description= "图片格式填“PNG”或“JPEG”,其它默认“JPEG”,输入图片路径,图片质量1-100,对图片进行质量压缩（此方法不改变图片的尺寸但会降低bytes大小,png图片是无损的，不能进行压缩）,此方法适合去传递二进制的图片数据")
    public String imageQualityCompress(String imgPath, String format, int quality){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap.CompressFormat cf;

        Bitmap OldBitmap = AgentSolicitation.ImageToBitmap(this.container.$form(), imgPath);
        // On a failed load or write this returns a message string instead of a path, so callers
        // must tell the two apart.
        if (OldBitmap == null) return "Image Quality Compress false";

        // Only the exact string "PNG" selects PNG, so "png" or "WEBP" fall to JPEG, and PNG
        // ignores the quality value.
        cf = format.equals("PNG") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        //格式、质量、目标
        OldBitmap.compress(cf, quality, baos);

        // The name is the current time in milliseconds followed by "image.png", whichever format
        // was chosen.
        String output = Environment.getExternalStorageDirectory() + "/" + System.currentTimeMillis() + "image.png";
        File file = new File(output);
        try {
            // The whole compressed buffer is written in one call, and failing to open the file
            // returns the failure message.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(baos.toByteArray());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "Image Quality Compress false";
        } catch (IOException e) {
            e.printStackTrace();
            return "Image Quality Compress false";
        }

        return file.getAbsolutePath();
    }

    @SimpleFunction(description = "输入图片路径,对图片进行尺寸压缩（相当于是像素上的压缩）设置inSampleSize的值(int类型)后,假如设为2,则宽和高都为原来的1/2,宽高都减少了,自然内存也降低了。")
    public String imageSizeCompress(String imgPath, int  inSampleSize){
        //option object
        BitmapFactory.Options options = new BitmapFactory.Options();

        // BitmapFactory decodes at 1/inSampleSize of each side, treats values below 1 as 1 and may
        // round down to a power of two, so 2 turns 400x300 into 200x150.
        options.inSampleSize = inSampleSize;

        // Unlike the other methods, this reads imgPath as a plain file path rather than through
        // ImageToBitmap.
        Bitmap OldBitmap = BitmapFactory.decodeFile(imgPath, options);
        if (OldBitmap == null) return "Image Size Compress false";

        return AgentSolicitation.bitmapToImage(OldBitmap);
    }
}
