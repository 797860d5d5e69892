/*
 * A non-visible component that sends a picture to an OCR web service, reads the first recognised
 * line as a quadratic equation, and reports its coefficients a, b and c. SendRequest encodes the
 * picture on the caller's thread. A background thread then gets an access token if none is held
 * yet, posts the picture, and parses the reply. strSplit cuts the text into signed terms, and
 * findCoefficients sorts each term by where its x stands. The outcome reaches blocks through
 * GotResult on the UI thread, and network or JSON failures arrive through the form's error event.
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
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The version given here is the designer component version. The VERSION field below is a separate
 * value.
 */
@DesignerComponent(
        category = ComponentCategory.EMBARKAID,
        nonVisible = true,
        iconName = "images/embarkTool.png",
        description = "有方AI系数识别模块",
        version = 2
)

@SimpleObject
// 系数识别
public class CoefficientRecognition extends AndroidNonvisibleComponent
        implements Component {
    private static final String LOG_TAG = "CoefficientRecognitionExtended";
    public static final int VERSION = 1;
    // 令牌
    private String Token = "";
    /**
     * Kept so the background thread can post GotResult back to the UI thread.
     */
    private final Activity activity;
    private ComponentContainer container;
    private static final String DEFAULT_URL = "https://aip.baidubce.com/rest/2.0/ocr/v1/accurate_basic";
    /**
     * The constructor sets this to DEFAULT_URL and SetUrl replaces it. SendRequest reads it when
     * it is called, so a later change does not affect requests already started.
     */
    private String serverUrl = "";

    public CoefficientRecognition(ComponentContainer container) {
        super(container.$form());
        this.container = container;
        activity = container.$context();
        // Going through the setter gives the same starting value that the designer default names.
        SetUrl(DEFAULT_URL);
        Log.d(LOG_TAG, "CoefficientRecognition Created");
    }

    /**
     * Example for x2-3x+2=0, whose terms are [x2, -3x, 2, 0]. In x2 the x is not last, so a
     * becomes 1. In -3x the x is last, so b becomes -3. The terms 2 and 0 have no x and are summed
     * into c, giving 2. The map returned has the keys a, b and c.
     */
    private Map<String, String> findCoefficients(List<String> terms) {
        Map<String, String> coefficients = new HashMap<String, String>();
        // 初始化
        // axx+bx+c=0
        coefficients.put("a", "0");
        coefficients.put("b", "0");
        coefficients.put("c", "0");
        for (String term : terms) {
            // Each term is scanned from its last character toward its first, and the first x met
            // decides the term's role. A term with no x is handled only when the scan reaches
            // index 0. An empty term skips the loop entirely.
            int i = term.length() - 1;
            // 向右匹配
            for (; i >= 0; i--) {
                // An x as the last character marks the linear term, as in -3x, whose prefix -3
                // becomes b. A bare x gives 1 and -x gives -1.
                if (isX(term.charAt(i)) && i == term.length() - 1) {
                    String b = term.substring(0, i);
                    if (b.equals("")) {
                        b = "1";
                    } else if (b.equals("-")) {
                        b = "-1";
                    }
                    coefficients.put("b", b);
                    break;
                } else if (isX(term.charAt(i))) {
                    String a = term.substring(0, i);
                    if (a.equals("")) {
                        a = "1";
                    } else if (a.equals("-")) {
                        a = "-1";
                    }
                    coefficients.put("a", a);
                    break;
                } else {
                    // 单独匹配
                    if (i == 0) {
                        if (isNumeric(term) && isNumeric(coefficients.get("c"))) {
                            int constant = Integer.parseInt(term);
                            int storedC = Integer.parseInt(coefficients.get("c"));
                            coefficients.put("c", String.valueOf(storedC + constant));
                        } else {
                            // When the term or the stored c is not numeric, the term is put in
                            // front of the stored c as text. For example, a term y with a stored 0
                            // gives y0.
                            coefficients.put("c", term + coefficients.get("c"));
                        }

                    }
                }

            }
        }
        return coefficients;
    }

    /**
     * BigDecimal rejects text such as x, empty text or null. The pattern then checks the
     * normalised form. For example, 12, -3.5 and +5 pass, but 1E+3 keeps its E after toString and
     * fails.
     */
    private static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");
        try {
            str = new BigDecimal(str).toString();
        } catch (Exception e) {
            return false;
        }
        return pattern.matcher(str).matches();
    }

    private boolean isX(char charStr) {

        return (charStr == 'x' || charStr == 'X');
    }

    /**
     * Removes every character that is not a letter, a digit, +, - or =, so spaces vanish. It then
     * cuts the text before each +, - or =. For example, x2 - 3x + 2 = 0 gives [x2, -3x, 2, 0].
     * Empty input gives no terms.
     */
    private List<String> strSplit(String inputStr) {
        // 先去除字符串中除数字、字母和+-=以外的字符
        inputStr = inputStr.replaceAll("[^0-9a-zA-Z+\\-=]+", "");
        // 数组
        List<String> terms = new ArrayList<>();
        // 标记初始位置
        int start = 0;
        for (int i = 0; i < inputStr.length(); i++) {
            if (inputStr.charAt(i) == '+' || inputStr.charAt(i) == '-' || inputStr.charAt(i) == '=') {
                // Only a leading + or = is dropped. A - stays on the term as its sign, so
                // findCoefficients reads -3x as b = -3.
                if (inputStr.charAt(start) == '=' || inputStr.charAt(start) == '+') {
                    start += 1;
                }
                //从标记位到当前位加入数组
                terms.add(inputStr.substring(start, i));
                //将标记位设置为当前位
                start = i;
            } else if (i == inputStr.length() - 1) {
                if (inputStr.charAt(start) == '=' || inputStr.charAt(start) == '+') {
                    start += 1;
                }
                terms.add(inputStr.substring(start, i + 1));
            }
        }
        // 返回字符数组
        return terms;
    }

    /**
     * 功能：获取URL地址
     */
    @SimpleProperty(
            category = PropertyCategory.BEHAVIOR,
            description = "网络请求的地址"
    )
    public String GetUrl() {
        return serverUrl;
    }

    /**
     * 功能：获取到结果后,进行反馈
     */
    @SimpleEvent
    public void GotResult(String result) {
        // Blocks receive the JSON text built in SendRequest, on the UI thread.
        EventDispatcher.dispatchEvent(this, "GotResult", result);
    }

    /**
     * 功能：设置URL地址
     */
    @DesignerProperty(
            editorType = "string",
            defaultValue = DEFAULT_URL
    )
    @SimpleProperty(
            description = "获取URL地址"
    )
    public void SetUrl(String serverUrl) {
        // Takes effect for the next SendRequest call.
        this.serverUrl = serverUrl;
    }

    /**
     * 功能：传入图片地址,进行请求
     */

    @SimpleFunction(
            description = "输入图片地址,进行API调用"
    )
    public void SendRequest(String Path) throws IOException {
        // 转码
        String imgStr = URLEncoder.encode(AgentSolicitation.CodeImage(container.$form(), Path), "UTF-8");
        // URL
        URL url = new URL(serverUrl);

        // 新建异步线程
        AsynchUtil.runAsynchronously(new Runnable() {
            // Runs on a background thread. The URL was built before this thread started, so a
            // malformed serverUrl throws MalformedURLException from SendRequest itself and raises
            // no error event.
            public void run() {
                HttpURLConnection conn = null;
                // Each request keeps its result in a local, so concurrent requests don't mix them.
                String result;
                try {
                    // The token is fetched once, on this thread, and reused by later requests.
                    if (Token.equals("")) {
                        // 如果token为空那么进行获取
                        Token = AgentSolicitation.GetToken();
                    }
                    // Each request opens a connection of its own.
                    conn = (HttpURLConnection) url.openConnection();
                    conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // The image value was URL-encoded in SendRequest, because Base64 can contain
                    // +, / and =, which would otherwise break the form body.
                    String sendParam = "access_token=" + Token + "&image=" + imgStr;
                    byte[] postData = sendParam.getBytes("UTF-8");

                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(postData.length);

                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                            conn.getOutputStream()
                    );

                    try {
                        bufferedOutputStream.write(postData, 0, postData.length);
                        bufferedOutputStream.flush();
                    } finally {
                        bufferedOutputStream.close();
                    }

                    // Holds only the first recognised line, so the loop below runs once.
                    List<String> equations = new ArrayList<String>();
                    // 获取信息
                    String responseContent = AgentSolicitation.getResponseContent(conn);
                    JSONObject JSONObj = new JSONObject(responseContent);

                    // 取出数组
                    JSONArray JArr = JSONObj.optJSONArray("words_result");

                    // An error reply has no words_result, and a picture without text gives none.
                    if (JArr == null || JArr.length() == 0) {
                        result = "{\"status\":false,\"words\":\"没有识别出方程式\"}";
                    } else {

                        // 只取第一行识别结果
                        String onlyText = JArr.getJSONObject(0).getString("words");
                        equations.add(onlyText);
                        Map<String, String> coefficients = new HashMap<String, String>();
                        // 遍历equations内方程式
                        for (String equation : equations) {
                            // 分词
                            List<String> terms = strSplit(equation);
                            // 合并系数
                            coefficients = findCoefficients(terms);
                        }
                        // 拼接结果并输出
                        result = "{\"status\":true,\"original_words\":" + JSONObject.quote(onlyText) + ",\"words\":" + "{\"c1\":\"" + coefficients.get("a") + "\",\"c2\":\"" + coefficients.get("b") + "\",\"c3\":\"" + coefficients.get("c") + "\"}}";
                    }
                    // The result has the shape
                    // {"status":true,"original_words":"x2-3x+2=0","words":{"c1":"1","c2":"-3","c3":"2"}},
                    // with c1 to c3 holding a, b and c as strings.
                    // Events are raised on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            GotResult(result);
                        }
                    });
                } catch (UnsupportedEncodingException e) {
                    // This catch must stay before the IOException one, because
                    // UnsupportedEncodingException is a subclass of IOException. It only prints
                    // the trace, so no event is raised.
                    e.printStackTrace();
                } catch (IOException e) {
                    // 1101: 无法获取响应
                    form.dispatchErrorOccurredEvent(CoefficientRecognition.this, "SendRequest", 1101, url.toString());
                } catch (JSONException e) {
                    // 1105: JSON解析失败
                    form.dispatchErrorOccurredEvent(CoefficientRecognition.this, "SendRequest", 1105, e.getMessage());
                } finally {
                    // A failed token fetch also ends in the IOException branch with error 1101. In
                    // that case conn is still null, so there is nothing to disconnect.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }
}
