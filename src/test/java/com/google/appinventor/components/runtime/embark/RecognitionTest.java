package com.google.appinventor.components.runtime.embark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import cloud.AiCloudService;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs against the cloud service replacement, which the hosts file puts on this machine. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {
    private static AiCloudService service;
    private final UserScreen screen = UserScreen.create();

    @BeforeClass
    public static void startService() throws Exception {
        service = new AiCloudService(System.getProperty("javax.net.ssl.trustStore"), "changeit", 443);
        service.start();
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @Test
    public void coefficientsOfAnEquationPictureWithTheTokenReused() throws Exception {
        CoefficientRecognition recognition = new CoefficientRecognition(screen);
        int tokens = service.tokensIssued();
        recognition.SendRequest("src/test/resources/equation.png");
        String expected = "{\"status\":true,\"original_words\":\"2x2+5x-3=0\",\"words\":{\"c1\":\"2\",\"c2\":\"5\",\"c3\":\"-3\"}}";
        assertEquals(expected, screen.await(recognition, "GotResult")[0]);
        recognition.SendRequest("src/test/resources/equation.png");
        assertEquals(expected, screen.await(recognition, "GotResult")[0]);
        assertEquals(tokens + 1, service.tokensIssued());
    }

    @Test
    public void bareAndMinusTermsGiveOneAndConstantsAreSummed() throws Exception {
        CoefficientRecognition recognition = new CoefficientRecognition(screen);
        recognition.SendRequest("src/test/resources/equation-signs.png");
        assertEquals("{\"status\":true,\"original_words\":\"-x2+x-4+1=0\",\"words\":{\"c1\":\"-1\",\"c2\":\"1\",\"c3\":\"-3\"}}",
                screen.await(recognition, "GotResult")[0]);
    }

    @Test
    public void noEquationOrNoServiceIsReported() throws Exception {
        CoefficientRecognition recognition = new CoefficientRecognition(screen);
        recognition.SendRequest(UserScreen.save(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        assertEquals("{\"status\":false,\"words\":\"没有识别出方程式\"}", screen.await(recognition, "GotResult")[0]);
        recognition.SetUrl("https://127.0.0.1:1/ocr");
        recognition.SendRequest("src/test/resources/equation.png");
        assertArrayEquals(new Object[] {recognition, "SendRequest", 1101, "https://127.0.0.1:1/ocr"}, screen.await(screen, "ErrorOccurred"));
    }

    @Test
    public void vehicleClassificationOnTheFirstRequestAndUrlErrors() throws Exception {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(210, 20, 20));
        VehicleRecognition recognition = new VehicleRecognition(screen);
        recognition.SendRequest(UserScreen.save(picture));
        JSONObject result = new JSONObject((String) screen.await(recognition, "GotResult")[0]);
        assertEquals("红色", result.getString("color_result"));
        assertEquals(40, result.getJSONObject("location_result").getInt("width"));
        assertEquals(30, result.getJSONObject("location_result").getInt("height"));

        recognition.SetUrl("not a url");
        recognition.SendRequest(UserScreen.save(picture));
        assertArrayEquals(new Object[] {recognition, "SendRequest", 1109, "not a url"}, screen.await(screen, "ErrorOccurred"));
        recognition.SetUrl("https://127.0.0.1:1/car");
        recognition.SendRequest(UserScreen.save(picture));
        assertArrayEquals(new Object[] {recognition, "SendRequest", 1101, "https://127.0.0.1:1/car"}, screen.await(screen, "ErrorOccurred"));
    }
}
