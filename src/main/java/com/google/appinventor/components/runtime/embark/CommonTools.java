/*
 * A non-visible component that gives blocks small helpers. It converts a picture to Base64 text
 * and back through AgentSolicitation, decodes JSON text and raises an error event on bad input,
 * converts text to an int, tests whether text is a number, and makes an uppercase hexadecimal MD5
 * digest. Each helper works only from its argument, plus the form reached through the container.
 */
package com.google.appinventor.components.runtime.embark;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.util.JsonUtil;
import com.google.appinventor.components.runtime.util.YailList;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.regex.Pattern;

import org.json.JSONException;

// 主要用作拓展安卓的功能
@DesignerComponent(category = ComponentCategory.EMBARKAID,
        description = "常用扩展工具包",
        iconName = "images/embarkTool.png",
        nonVisible = true,
        version = 1)
@SimpleObject
@UsesPermissions(permissionNames = "android.permission.INTERNET," +
        "android.permission.WRITE_EXTERNAL_STORAGE," +
        "android.permission.READ_EXTERNAL_STORAGE")

@UsesLibraries(libraries = "json.jar")

public class CommonTools extends AndroidNonvisibleComponent {
    // 获取body的结果
    private YailList body;
    /**
     * Used to hand the form to AgentSolicitation.CodeImage, which needs it to load a picture by
     * path.
     */
    private ComponentContainer container;


    public CommonTools(ComponentContainer container) {
        super(container.$form());
        this.container = container;
    }
    /**
     * Decodes the given text into an Object.
     * Throws IllegalArgumentException if the text is not valid JSON for JSON decoding.
     *
     * @param jsonText the JSON string to decode
     * @return an Object derived by decoding the given text
     * @throws IllegalArgumentException if the text is not valid for JSON decoding
     */
    private static Object decodeJsonText(String jsonText)
            throws IllegalArgumentException {
        // A JSONException from JsonUtil becomes an IllegalArgumentException, and JsonTextDecode
        // catches it.
        try {
            return JsonUtil.getObjectFromJson(jsonText);
        } catch (JSONException e) {
            throw new IllegalArgumentException("jsonText is not a legal JSON value");
        }
    }
    /**
     * This is the same test as in CoefficientRecognition. For example, 12 and -3.5 pass, while 3x,
     * empty text and null fail.
     */
    private boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");
        try {
            str = new BigDecimal(str).toString();
        } catch (Exception e) {
            return false;
        }
        return pattern.matcher(str).matches();
    }

    /*
    * 转码相关
    */

    // 输入base64编码，此方法会将编码转为图片并返回
    @SimpleFunction(
            description = "输入base64编码,此方法会将编码转为图片并返回图片地址"
    )
    public String Base64ToCode(String CodeText) {
        // base64转图片
        return AgentSolicitation.DecodeImage(CodeText);
    }

    // 输入图片路径，此方法会将图片转码为base64格式的字符串
    @SimpleFunction(
            description = "输入图片路径,此方法会将图片转码为base64格式的字符串"
    )
    public String ImageToBase64(String imagePath) {
        // 图片转base64
        return AgentSolicitation.CodeImage(container.$form(),imagePath);
    }
    // 取值字典
    @SimpleFunction
    public Object JsonTextDecode(String jsonText) {
        // Invalid JSON raises the error event with number 1105 and the offending text, and the
        // block then returns empty text instead of a decoded value.
        try {
            return decodeJsonText(jsonText);
        } catch (IllegalArgumentException ex) {
            form.dispatchErrorOccurredEvent(this, "JsonTextDecode",
                    1105, jsonText);
            return "";
        }
    }
    // 字符串转整形
    @SimpleFunction(
            description = "输入字符数字，可以自动转换为整形数字"
    )
    public int StringToInt(String str) {
        // 取出字符串
        return Integer.parseInt(str);
    }

    /**
     * Returns the isNumeric result, for example true for -3.5 and false for 3x.
     */
    @SimpleFunction(
            description = "输入字符，可以判断是否为数字"
    )
    public boolean isNum(String str) {
        // 取出字符串
        return isNumeric(str);
    }
    /**
     * Digests the bytes of str in the platform default charset and returns 32 uppercase
     * hexadecimal characters. Any exception, including one from a null str, gives null.
     */
    @SimpleFunction
    public String toMD5(String str){
        // 新建字符串String
        StringBuffer buf = new StringBuffer();
        String revalue = null;
        try{
            // String对象实例化一个MessageDigest对象
            MessageDigest md = MessageDigest.getInstance("MD5");

            // 将要转换的字符串对象编码加入到资源摘要中
            md.update(str.getBytes());

            //返回摘要结构
            byte[] byteData = md.digest();
            // 此空间用字节类型数组表示
            // 将摘要转为十六进制字符串
            for(int i=0; i< byteData.length; i++){
                // Java bytes are signed, so a negative byte has 256 added to it. For example, -1
                // becomes 255, written as ff.
                int unsignedByte = byteData[i];
                if(unsignedByte < 0)
                    unsignedByte += 256;
                // A value below 16 gets a leading zero so that every byte gives two digits. For
                // example, 10 becomes 0a.
                if(unsignedByte < 16) buf.append("0");
                buf.append(Integer.toHexString(unsignedByte));
            }
            // Uppercasing turns a digest such as 0a…ff into 0A…FF.
            revalue = buf.toString().toUpperCase();
        } catch (Exception e) {
            return null;
        }
        return revalue;
    }
}
