/*
 * Sends an image to a vehicle-recognition web service and reports the JSON reply through the
 * GotResult event. SendRequest encodes the image text and parses the URL on the calling thread. A
 * background thread from AsynchUtil then fetches an access token if none is held, posts the token
 * and image as a form body and reads the reply. The reply is parsed as JSON and handed to the UI
 * thread to raise GotResult, while I/O and parse failures raise errors 1101 and 1105 instead. The
 * URL starts as DEFAULT_URL in the constructor and can be changed with SetUrl.
 */
package com.google.appinventor.components.runtime.embark;

import android.app.Activity;
import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.util.AsynchUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

@DesignerComponent(version = 2,
        description = "有方AI车型识别模块",
        iconName = "images/embarkTool.png",
        category = ComponentCategory.EMBARKAID,
        nonVisible = true)
@SimpleObject





public class VehicleRecognition extends AndroidNonvisibleComponent implements Component {
    public static final int VERSION = 1;
    private ComponentContainer container;
    /**
     * Used both as the starting serverUrl and as the designer default for SetUrl.
     */
    private static final String DEFAULT_URL = "https://aip.baidubce.com/rest/2.0/image-classify/v1/car";
    private static final String LOG_TAG = "VehicleRecognitionExtended";

    /**
     * Empty until the upload thread of SendRequest fetches a token before its first upload. After
     * that it is reused and not fetched again.
     */
    private String serverToken = "";                //Access token obtained from the server

    /**
     * Read when each SendRequest call starts, so a change affects only later requests.
     */
    public String serverUrl = "";

    /**
     * Used to post GotResult back to the UI thread from the network thread.
     */
    private final Activity activity;


    /**
     * Calls SetUrl with DEFAULT_URL so that requests have an address before any property is set.
     */
    public VehicleRecognition(ComponentContainer container) {
        super(container.$form());
        this.container = container;
        this.activity = container.$context();

        // Default values for properties
        SetUrl(DEFAULT_URL);

        Log.d(LOG_TAG, "VehicleRecognition Created");
    }

    //Given a method (getter) to get value
    @SimpleProperty (
            category = PropertyCategory.BEHAVIOR,
            description = "网络请求的地址")
    public String GetUrl() { return this.serverUrl; }


    /**
     * Raised on the UI thread with the reply text as JSONObject re-serialized it.
     */
    @SimpleEvent
    public void GotResult(String response){
        EventDispatcher.dispatchEvent(this, "GotResult", response);
    }

    //Request analyze image an gave result
    @SimpleFunction(description = "输入图片地址,进行API调用")
    public void SendRequest(String imgPath){
        URL finalUrl = null;
        String finalImg = null;
        try {
            //Read image as encoded text and URL-encode it as UTF-8
            finalImg = URLEncoder.encode(AgentSolicitation.CodeImage(this.container.$form(), imgPath), "UTF-8");
            // The URL is parsed before any thread starts, so a malformed address raises error 1109
            // with that string and sends nothing.
            finalUrl = new URL(this.serverUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            // 1109: 无效的URL
            form.dispatchErrorOccurredEvent(this, "SendRequest", 1109, serverUrl);
            return;
        }

        // Copies into final locals so the anonymous Runnable can capture them.
        final URL finalUrl2 = finalUrl;
        final String finalImg2 = finalImg;
        // Network I/O runs off the UI thread, which Android does not allow to open connections.
        AsynchUtil.runAsynchronously(new Runnable() {
            @Override
            public void run() {
                try {
                    // openConnection only prepares the request; the connection is made when the
                    // output stream is requested below.
                    HttpURLConnection connection = (HttpURLConnection)finalUrl2.openConnection();
                    connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Before upload analyze image, must get the serverToken
                    if (serverToken.equals("")) {
                        //Use util to get token
                        serverToken = AgentSolicitation.GetToken();
                    }
                    //Send image and token to server
                    byte[] bytes = ("access_token=" + serverToken + "&image="+ finalImg2).getBytes("UTF-8");
                    connection.setDoOutput(true);
                    // The body is sent with a Content-Length equal to its byte count, so exactly
                    // that many bytes must be written.
                    connection.setFixedLengthStreamingMode(bytes.length);
                    BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
                    try {
                        out.write(bytes, 0, bytes.length);
                        out.flush();
                    } finally {
                        // Closing in finally releases the stream even when write or flush throws.
                        out.close();
                    }
                    //Get response from server
                    final String s = AgentSolicitation.getResponseContent(connection);

                    // Parsing rejects a non-JSON response with JSONException, which raises error
                    // 1105 instead of GotResult. Re-serializing may reorder the keys.
                    final String results = new JSONObject(s).toString();

                    //Run on UI thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        //Give the result to user's event
                        GotResult(results);
                        }
                    });

                } catch (UnsupportedEncodingException e) {
                    // An encoding failure is only printed and raises no event.
                    e.printStackTrace();
                } catch (IOException e) {
                    // 1101: 无法获取响应
                    form.dispatchErrorOccurredEvent(VehicleRecognition.this, "SendRequest", 1101, finalUrl2.toString());
                } catch (JSONException e) {
                    // 1105: JSON解析失败
                    form.dispatchErrorOccurredEvent(VehicleRecognition.this, "SendRequest", 1105, e.getMessage());
                }
            }
        });
    }

    /**
     * Stores the string as given, and it is only checked when SendRequest parses it.
     */
    @DesignerProperty(
            editorType = "string",
            defaultValue = DEFAULT_URL)
    @SimpleProperty(
            description = "获取URL地址")
    public void SetUrl(String url) {this.serverUrl = url; }
}
