package com.google.appinventor.components.runtime.embark;

import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.util.YailList;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example, doing the host's part: a screen creates the five components with itself as
 * container, calls every job on the inputs given on the command line and prints each result and
 * each event. Kept out of the plain test run; README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final UserScreen screen = UserScreen.create();

    @Test
    public void run() throws Exception {
        String image = System.getProperty("image");
        String text = System.getProperty("text", "42");
        screen.log = System.out;

        CommonTools common = new CommonTools(screen);
        String base64 = common.ImageToBase64(image);
        print("CommonTools.ImageToBase64", base64.length() + " characters: " + base64.substring(0, 32) + "...");
        print("CommonTools.Base64ToCode", common.Base64ToCode(base64));
        print("CommonTools.JsonTextDecode", common.JsonTextDecode(System.getProperty("json", "{\"a\":[1,2]}")));
        print("CommonTools.isNum", common.isNum(text));
        try {
            print("CommonTools.StringToInt", common.StringToInt(text));
        } catch (NumberFormatException e) {
            print("CommonTools.StringToInt", e);
        }
        print("CommonTools.toMD5", common.toMD5(text));

        ImageTools images = new ImageTools(screen);
        images.getImageWandH(image);
        Object[] size = waitFor(images, "GetImageInfo");
        print("ImageTools.imageCrop", images.imageCrop(image, 0, 0, (int) size[0] / 2, (int) size[1] / 2));
        print("ImageTools.imageQualityCompress", images.imageQualityCompress(image, "JPEG", 50));
        print("ImageTools.imageSizeCompress", images.imageSizeCompress(image, 2));

        CoefficientRecognition coefficients = new CoefficientRecognition(screen);
        try {
            coefficients.SendRequest(System.getProperty("equation"));
            waitFor(coefficients, "GotResult");
        } catch (Exception e) {
            print("CoefficientRecognition.SendRequest", e);
        }
        VehicleRecognition vehicle = new VehicleRecognition(screen);
        vehicle.SendRequest(image);
        waitFor(vehicle, "GotResult");

        WebAPI web = new WebAPI(screen);
        web.SetUrl(System.getProperty("url"));
        web.setRequestbody(YailList.makeList(Arrays.asList(YailList.makeList(Arrays.asList("text", text)))));
        web.doPostRequest();
        waitFor(web, "GotResult");
        web.doGetRequest();
        waitFor(web, "GotResult");
        print("WebAPI.UriEncode", web.UriEncode(text));
    }

    private static void print(String job, Object result) {
        System.out.println(job + " -> " + result);
    }

    private Object[] waitFor(Component component, String eventName) throws InterruptedException {
        Object[] args = screen.await(component, eventName);
        if (args == null) {
            System.out.println("no " + component.getClass().getSimpleName() + "." + eventName + " within 30 s");
        }
        return args;
    }
}
