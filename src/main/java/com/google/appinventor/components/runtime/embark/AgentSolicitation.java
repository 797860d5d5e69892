/*
 * Helpers shared by the components in this package. They turn a picture at an app media path into
 * PNG Base64 text and back into a PNG file on external storage, and they fetch an OAuth access
 * token by posting client-credential form fields. CodeImage goes through ImageToBitmap, and
 * DecodeImage goes through bitmapToImage. GetToken writes the request body in full before it reads
 * the reply with getResponseContent, which uses getConnectionStream to fall back to the error
 * stream. The static helpers share no state between calls.
 */
package com.google.appinventor.components.runtime.embark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.google.appinventor.components.runtime.Form;
import com.google.appinventor.components.runtime.util.MediaUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

// 内部函数,不对外开放
class AgentSolicitation {

    // 令牌链接
    private final static String authorization_server_address = "https://aip.baidubce.com/oauth/2.0/token";
    // 授权Key
    private final static String client_id = "YOUR_CLIENT_ID";
    private final static String client_secret = "YOUR_CLIENT_SECRET";
    /**
     * GetToken joins these three values into the form body as they stand, without URL-encoding
     * them.
     */
    private static final String grant_type = "client_credentials";
    // 令牌
    private String Token = "";

    /*
     * 基础安卓只支持根据图片加载的bitmap对象来变为字符串，这个函数主要把bitmap图片转码为string base64编码
     */

    //图片转码
    static String CodeImage(Form form,String inputText) {
        // 空路径按空字符串处理
        if (inputText == null) {
            inputText = "";
        }
        // 加载到方法里面
        Bitmap bitmap = ImageToBitmap(form, inputText);
        // A picture that can't be loaded gives the marker text below instead of Base64.
        if (bitmap == null) return "code false";
        // The bitmap is re-encoded as PNG, so the Base64 text holds PNG bytes whatever format the
        // source file had. PNG is lossless, so the quality value 100 does not change the output.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bytes = baos.toByteArray();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // NO_WRAP keeps the Base64 text free of line breaks, so it can be sent as one form
            // value.
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
        return "code false";
    }

    //Base64解码成图片
    static String DecodeImage(String CodeText) {
        // This uses the same NO_WRAP flag as CodeImage, so text produced there decodes back to the
        // same PNG bytes.
        byte[] bytes = Base64.decode(CodeText, Base64.NO_WRAP);
        Bitmap bp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // 保存图片
        return bitmapToImage(bp);
    }

    // 获取令牌
    static String GetToken() throws IOException {
        // Gives a body such as grant_type=client_credentials&client_id=…&client_secret=…. The
        // UTF-8 byte length of this body sets the fixed streaming length below.
        String tokenParams = "grant_type=" + grant_type + "&client_id=" + client_id + "&client_secret=" + client_secret;
        byte[] bytes = tokenParams.getBytes("UTF-8"); // must be `UTF-8`
        URL url = new URL(authorization_server_address);
        // 初始化HttpURLConnection
        HttpURLConnection httpURLConnection = (HttpURLConnection) url
                .openConnection();
        try {
            httpURLConnection.setDoOutput(true);
            // A fixed length sends a Content-Length header instead of chunking. It must equal the
            // number of bytes written below.
            httpURLConnection.setFixedLengthStreamingMode(bytes.length);

            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                    httpURLConnection.getOutputStream()
            );

            try {
                bufferedOutputStream.write(bytes, 0, bytes.length);
                bufferedOutputStream.flush();
            } finally {
                // Closing the stream completes the request body, which must happen before any part
                // of the reply is read.
                bufferedOutputStream.close();
            }

            // Asking for the status code makes the request run. The code itself is not checked,
            // because an error status is still read through the error stream.
            httpURLConnection.getResponseCode();
            getResponseType(httpURLConnection);

            String responseContent = getResponseContent(httpURLConnection);
            // A reply without access_token throws JSONException. Every failure throws
            // IOException, so callers never keep an error text as the token.
            JSONObject jObject = new JSONObject(responseContent);
            String accesstokenString = jObject.getString("access_token");
            if (!accesstokenString.isEmpty()) {
                return accesstokenString;
            }
            // A reply whose access_token is present but empty is also treated as a failure.
            throw new IOException("获取assess_token出错");
        } catch (JSONException e) {
            throw new IOException("获取assess_token异常", e);
        } finally {
            // The connection is released after success and after every thrown exception.
            httpURLConnection.disconnect();
        }
    }

    /**
     * A null path is treated as empty text. An IOException from MediaUtil is logged and gives
     * null, which CodeImage turns into its marker text.
     */
    static Bitmap ImageToBitmap(Form form, String imagePath) {
        Bitmap loadedBitmap; // 待加载的图片
        // 使用全局函数加载图片文件获取Bitmap
        if (imagePath == null) {
            imagePath = "";
        }
        try {
            loadedBitmap = MediaUtil.getBitmapDrawable(form, imagePath)
                    .getBitmap();
        } catch (IOException ioe) {
            Log.e("Image", "Unable to load ");
            loadedBitmap = null; // An error occurred
        }
        return loadedBitmap;
    }

    // 将bitmap变为大小参数为在外置存储保存的png文件
    static String bitmapToImage(Bitmap bitmap) {
        // bitmap转byte[]
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG ignores the quality value, so 0 here still writes a lossless image.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
        // The file goes in the root of external storage, named by the current time in milliseconds
        // followed by image.png, for example 1234567image.png. A failed write gives an empty path.
        File datapath = new File(Environment.getExternalStorageDirectory()
                + "/" + System.currentTimeMillis() + "image.png");
        try {
            FileOutputStream outputStream = new FileOutputStream(datapath);
            outputStream.write(baos.toByteArray());
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        // On success, callers get the absolute path of the file just written.
        return datapath.getAbsolutePath();
    }

    /**
     * On an HTTP error status getInputStream throws, so the error body is read instead and the
     * server's JSON error can still be parsed. With no error body the exception is rethrown.
     */
    private static InputStream getConnectionStream(HttpURLConnection conn) throws IOException {
        InputStream is = null;
        try {
            is = conn.getInputStream();
        } catch (IOException e) {
            is = conn.getErrorStream();
            if (is == null) throw e;
        }

        return is;
    }

    /**
     * Reads the whole body as UTF-8 in chunks of 1024 chars, whatever charset the server declares.
     * On an HTTP error status it reads the error body instead.
     */
    static String getResponseContent(HttpURLConnection conn) throws IOException {
        String charset = "UTF-8";
        InputStreamReader isr = new InputStreamReader(getConnectionStream(conn), charset);

        try {
            StringBuilder result;

            // Content-Length counts bytes, not chars, so here it only presizes the builder. A
            // value of -1 means the length is unknown.
            int contentLength = conn.getContentLength();
            if (contentLength != -1) {
                result = new StringBuilder(contentLength);
            } else {
                result = new StringBuilder();
            }

            char[] buff = new char[1024];
            int read;

            while ((read = isr.read(buff)) != -1) {
                result.append(buff, 0, read);
            }

            return result.toString();
        } finally {
            // Closing the reader also closes the response stream it wraps.
            isr.close();
        }
    }

    /**
     * Returns the Content-Type header, or empty text when the reply has none.
     */
    static String getResponseType(HttpURLConnection conn) {
        String contentType = conn.getContentType();
        if (contentType == null) {
            return "";
        }


        return contentType;
    }

}
