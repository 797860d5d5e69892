package com.google.appinventor.components.runtime.embark;

import android.app.Activity;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.PropertyCategory;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesLibraries;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;
import com.google.appinventor.components.runtime.collect.Lists;
import com.google.appinventor.components.runtime.collect.Maps;
import com.google.appinventor.components.runtime.util.AsynchUtil;
import com.google.appinventor.components.runtime.util.YailList;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DesignerComponent(description = "网络API调用工具,此工具仅用于调用网络api",
		category = ComponentCategory.EMBARKAID,	nonVisible = true, 
		iconName = "images/embarkTool.png", version =1)
@SimpleObject
@UsesLibraries(libraries = "json.jar")
@UsesPermissions(permissionNames = "android.permission.INTERNET,"
		+ "android.permission.WRITE_EXTERNAL_STORAGE,"
		+ "android.permission.READ_EXTERNAL_STORAGE")
	//声明Web对象
	 public class WebAPI extends AndroidNonvisibleComponent 
	 implements Component{
	private String urlString="";//网址
	private YailList body;//请求内容(键值对列表)
	private YailList template;//返回值(json格式)模板
   
    private static class InvalidRequestHeadersException extends Exception {
	    /**
	     * Error code for form.dispatchErrorOccurredEvent and the 1-based position of the bad row.
	     */
	    final int errorNumber;
	    final int index;
	
	    InvalidRequestHeadersException(int errorNumber, int index) {
	      this.errorNumber = errorNumber;
	      this.index = index;
	    }
  }
	static class BuildRequestDataException extends Exception {
	    final int errorNumber;
	    final int index;
	
	    BuildRequestDataException(int errorNumber, int index) {
	      this.errorNumber = errorNumber;
	      this.index = index;
	    }
  }
     
	/**
	  * 声明URL对象
	  */
	private URL url;
	/**
	  * 声明Activity对象
	  */
	private final Activity activity;
	private ComponentContainer container;
   
	/**
	 * 构造函数将Web组件的容器作为参数接收,该参数指定组件所在的容器
	 * @param container 容器对象
	 */
	public  WebAPI(ComponentContainer container){
		// The form passed up is the one used for error events via form.dispatchErrorOccurredEvent.
		super(container.$form());
		this.activity = container.$context();
		this.container= container;
	}
	/**
	  * 用来从Web实例中获得属性值的组合类
	  *
	  */
	private static class CapturedProperties {
		  /**
		   * 捕获URL
		   */
		  final String urlString;
	      /**
	       * 将url字符串解析为URL类型
	       */
		  final URL url;
		  /**
		   * 捕获请求内容
		   */
		  final YailList body;
		  /**
		   * 捕获返回值模板
		   */
		  final YailList template;   
		  CapturedProperties(WebAPI web) throws MalformedURLException {
		      // Parsing happens in the constructor, so a CapturedProperties only exists with a
		      // valid URL. The body and template fields hold the same list objects the component
		      // had at call time.
		      this.urlString = web.urlString;
		      this.url = new URL(this.urlString);
		      this.body=web.body;//捕获请求内容
		      this.template=web.template;//捕获返回值模板
		   }
	}
	 /**
	   * 当属性值未被捕获时,捕获该值并返回该属性对象
	   * @param functionName 方法名
	   * @return 捕获的属性对象,或由于无效URL而得到null对象
	   */
	  private CapturedProperties capturePropertyValues(String functionName) {
		  CapturedProperties webProperties = null;
		  try {
		        webProperties = new CapturedProperties(this);
		      } catch (MalformedURLException e) {
		    	  // 1109: 无效的URL
		    	  form.dispatchErrorOccurredEvent(this, functionName, 1109, urlString);
		      }
		  return webProperties;
	  }
	  
	  private static InputStream getConnectionStream(HttpURLConnection connection) throws IOException {
		    InputStream stream;
		    try {
		      // getInputStream throws for an HTTP error status, so the error body is read instead
		      // and still reaches GotResult with its response code. With no error body, as when the
		      // host can't be reached, the exception is rethrown.
		      stream = connection.getInputStream();
		    } catch (IOException e) {
		     
		      stream = connection.getErrorStream();
		      if (stream == null) throw e;
		    }
		    return stream;
		  }
	  
	   /**
	     * 执行web请求,流程如下:
	     * 获得状态并打开连接
	     * 将数据写入连接
	     * 建立表示响应和其他信息的对象
	     * 安排事件将调用响应对象的属性
	     * @param requestprops 捕获的属性对象
	     * @param postData 编码POST数据
	     * @param method 请求方法
	     * @param functionName 报错时的方法名
	     */
	  private void performRequest(CapturedProperties requestprops,byte[] postData, String method, String functionName) throws IOException {
		    HttpURLConnection connection = openConnection(requestprops,method);
		    if (connection != null) {
		      try {
		        // 写请求数据到打开的连接中
		        if (postData != null && !method.equals("GET")) {
		          writeRequestData(connection, postData);
		        }
		         //返回请求数据
		    
		        YailList template=requestprops.template;
		        String content = getResponseContent(connection);
		        
		        // The response must be a JSON object. Otherwise, or when a template key is absent,
		        // a JSONException lands in the catch below, which raises error 1105 instead of GotResult.
		        JSONObject jsonObj = new JSONObject(content);
		        if(template!=null && template.size()>0)
		        {
		        	String selected ="";
		        	// Each plain template entry copies one key with its value as a quoted string,
		        	// e.g. template ["name","age"] on {"name":"Li","age":3,"x":1} gives
		        	// {"name":"Li","age":"3"}. A list entry such as ["x"] copies the array under its
		        	// first item's key. Keys not in the template are dropped.
		        	for(int i=0;i<template.size();i++)
		        	{
		        		Object entry = template.getObject(i);
		        		if(entry instanceof YailList)
		        		{
		        			YailList entryList =(YailList)entry;
		        			String key = entryList.getObject(0).toString();
		        			JSONArray dataJson =jsonObj.getJSONArray(key);
		        			if(selected.equals(""))
		        			{
		        				selected +=JSONObject.quote(key)+":"+dataJson.toString();
		        			}else
		        			{
		        				selected +=","+JSONObject.quote(key)+":"+dataJson.toString();
		        			}
		        			
		        		}else
		        		{
		        			if(selected.equals(""))
		        			{
		        				selected +=JSONObject.quote(entry.toString())+":"+JSONObject.quote(jsonObj.getString(entry.toString()));
		        			}else
		        				selected +=","+JSONObject.quote(entry.toString())+":"+JSONObject.quote(jsonObj.getString(entry.toString()));
		        		}
		        		
		        	}
		        	content= "{"+selected+"}";
		        }
		       
		       
		        // Code, type and body are read into finals here because the UI Runnable runs after
		        // the finally block has disconnected.
		        final String responseContent = content;
		        final int responseCode = connection.getResponseCode();
		        final String responseType = AgentSolicitation.getResponseType(connection);
		        // performRequest runs on the background thread started in requestTextImpl, so the
		        // event is handed to the UI thread.
		        activity.runOnUiThread(new Runnable() {
		            public void run() {
		            	/**
		            	 * 跳转方法返回
		            	 * @param content 返回请求数据 JSON 文本
		            	 * @param responseCode 服务器的响应代码
		            	 * @param responseType服务器在响应头信息中发送的 MIME 类型
		            	 */	    
		            	GotResult(responseContent,responseCode, responseType);
		            }
		          });
		      }
		       catch (JSONException e) {
		    	// 1105: JSON解析失败
		    	form.dispatchErrorOccurredEvent(WebAPI.this, functionName, 1105, e.getMessage());
		       } 
		      finally {
		        // Runs on success and on JSON failure, after the response has been fully read.
		        connection.disconnect();
		      }
		    }
	  }
	  /**
	   * 获得URL链接
	   * @return 返回URL链接
	   */
	  @SimpleProperty(
		      category = PropertyCategory.BEHAVIOR,
		      description = "获取网络请求的地址")
	  public String GetUrl() {
		    return urlString;
	  }
	  /**
	   * 设置URL属性向Web对象
	   * @param url 链接
	   */
	  @SimpleProperty(
		      description = "设置网络请求地址")
	  @DesignerProperty(editorType = "string")
	  	public void SetUrl(String url) {
		    urlString = url;
  	}
	  /**
	   * 事件将调用响应对象的属性
	     * @param content 返回请求数据 JSON 文本
	     * @param responseCode 服务器的响应代码
	     * @param responseType服务器在响应头信息中发送的 MIME 类型
	     */
	  @SimpleEvent
	  public void GotResult(String content, int responseCode, String responseType) {
	       EventDispatcher.dispatchEvent(this, "GotResult", content, responseCode, responseType);
	 }
	   
	  /**
	   * 将from中的键值对编码为URL表单格式
	   * @return 返回编码后的请求字符串
	   */
	  String buildRequestData(YailList from) throws BuildRequestDataException {
		    StringBuilder result = new StringBuilder();
		    String separator = "";

		    // Rows join as key=value with & between them, each part URL-encoded, e.g.
		    // [["a","1"],["b","x y"]] gives a=1&b=x+y. A list never set gives an empty string.
		    for (int i = 0; from != null && i < from.size(); i++) {
		      Object row = from.getObject(i);
		      if (!(row instanceof YailList)) {
		        // 1112: 元素不是列表
		        throw new BuildRequestDataException(1112, ++i);
		      }
		      YailList member = (YailList) row;
		      if (member.size() != 2) {
		        // 1113: 元素不是两项
		        throw new BuildRequestDataException(1113, ++i);
		      }
		      String key = member.getObject(0).toString();
		      String value = member.getObject(1).toString();
		      result.append(separator).append(UriEncode(key)).append('=').append(UriEncode(value));
		      separator = "&";
		    }
		    return result.toString();
		  }
	  
	  /**
	   * 将字符串中非法字符替换成字符编码
	   * @param text URL字符串
	   * @return 返回经该函数处理之后的URL字符串
	   */
	  public String UriEncode (String text)
	  {
		  String s="";
		  try {
			// UTF-8 is a charset every Java platform must support, so the empty-string fallback is
			// not reached in practice.
			s = URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		  return s;
	  }
	  
	  @SimpleFunction(description = "进行GET请求")
	  public void doGetRequest() {
	    requestTextImpl("UTF-8", "doGetRequest", "GET");
	  }
	  
	  @SimpleFunction(description = "进行POST请求")
	  public void doPostRequest() {
	    requestTextImpl("UTF-8", "doPostRequest", "POST");
	  }
	  
	  private void requestTextImpl(final String encoding, final String functionName, final String method) {
		  // Properties are captured on the calling thread before any background work, so a bad URL
		  // is reported at once and later property changes do not affect this request.
		  final CapturedProperties webProps = capturePropertyValues(functionName);
		    if (webProps == null) {
		      return;
		    }
		    // Both callers pass UTF-8 as the charset of the body bytes; null or empty also falls
		    // back to UTF-8.
		    // Build the request data and perform the request on a background thread.
	
		    AsynchUtil.runAsynchronously(new Runnable () {
		      @Override
		      public void run() {
		        String postData;
		        try {
		          postData = buildRequestData(webProps.body);
		        } catch (BuildRequestDataException e) {
		          // Computation failed: error 1112 or 1113 names the bad row; postData remains null
		          form.dispatchErrorOccurredEvent(WebAPI.this, functionName, e.errorNumber, e.index);
		          postData = null;
		        }
	
		        // postData is null only when the body list had a bad row; after the error the request
		        // goes out with no body. An empty body list gives an empty string, which a POST still
		        // writes and a GET never does.
		        if (postData != null) {
		          // On success, perform request
	
		          // Convert the request data string into bytes of the given encoding,
		          // falling back to UTF-8.
		          byte[] encodedData;
		          try {
		            if ((encoding == null) || (encoding.length() == 0)) {
		              encodedData = postData.getBytes("UTF-8");
		            } else {
		              encodedData = postData.getBytes(encoding);
		            }
	
		            performRequest(webProps,encodedData, method, functionName);
		          } catch (UnsupportedEncodingException e) {
		            // 1102: 不支持的编码
		            form.dispatchErrorOccurredEvent(WebAPI.this, functionName,
		                1102, encoding);
		          } catch (IOException e) {
		            // 1101: 无法获取响应
		            form.dispatchErrorOccurredEvent(WebAPI.this, functionName, 1101, webProps.urlString);
		          }
		        }
		        else
		        {
		        	try {
			          performRequest(webProps,null , method, functionName);
			        } catch (IOException e) {
			          form.dispatchErrorOccurredEvent(WebAPI.this, functionName, 1101, webProps.urlString);
			        }
		        }
		      }
		    });
	  }
	  
	  private static void writeRequestData(HttpURLConnection connection, byte[] postData) throws IOException {
		    connection.setDoOutput(true);
	
		    // Set fixed length for output stream before opening it, to fix the content length.
		    connection.setFixedLengthStreamingMode(postData.length);
	
		    // Write our post body using the output stream.
		    BufferedOutputStream output = new BufferedOutputStream(connection.getOutputStream());
		    try {
		      output.write(postData, 0, postData.length);
		      output.flush();
		    } finally {
		     
		      // Closed in finally so the stream is released even if the write fails.
		      output.close();
		    }
	  }
	  /**
	   * @return 返回Json模板
	   */
	  @SimpleProperty(description = "获取请求内容")
	  public YailList getResultTemplate() {
		  return template;
	  }
	  /**
	   * 设置返回值模板
	   * @param value Json格式模板
	   */
	  @SimpleProperty(description = "设置请求内容")
	  public void setResultTemplate(YailList value) {
	    template=value;
	  }
	  
	  /**
	   * @return 返回请求内容
	   */
	  @SimpleProperty(description = "获取请求内容")
	  public YailList getRequestbody() {
		  return body;
	  }
	  /**
	   * 设置请求内容的数据
	   *@param value 键值对列表
	   */
	  @SimpleProperty(description = "设置请求内容")
	  public void setRequestbody(YailList value) {
		  body=value;
	  }
	  
	  @SuppressWarnings({"PMD.CloseResource", "PMD.AssignmentInOperand"})//禁用警告
	  private static String getResponseContent(HttpURLConnection connection) throws IOException {
		    String encoding = connection.getContentEncoding();
		    if (encoding == null) {
		      encoding = "UTF-8";
		    }
		    InputStreamReader in = new InputStreamReader(getConnectionStream(connection), encoding);
		    try {
		      int contentLength = connection.getContentLength();
		      // Content length is -1 when the server gives none; the builder then grows as it
		      // reads 1024-char chunks.
		      StringBuilder sb = (contentLength != -1)
		          ?  new StringBuilder(contentLength)
		          : new StringBuilder();
		      char[] buf = new char[1024];
		      int read;
		      while ((read = in.read(buf)) != -1) {
		        sb.append(buf, 0, read);
		      }
		      return sb.toString();
		    } finally {
		      in.close();
		    }
	  }
	  private static HttpURLConnection openConnection(CapturedProperties webProps,String method) 
			  throws IOException, ClassCastException {
		    HttpURLConnection connection;
		      connection = (HttpURLConnection) webProps.url.openConnection();
	
		    // Setting request method, so a POST without a body stays a POST
		    connection.setRequestMethod(method);
		    // Adding default content-type header
		    connection.addRequestProperty("Content-Type",
		        "application/x-www-form-urlencoded");
		    return connection;
    }
	  
	  /**
	   * 将请求头列表转换为名称到值列表的映射
	   * @param list 每项为 [名称, 值] 或 [名称, 值列表]
	   * @return 请求头映射
	   */
	  private static Map<String, List<String>> processRequestHeaders(YailList list)
			  throws InvalidRequestHeadersException {
		    Map<String, List<String>> requestHeadersMap = Maps.newHashMap();
		    // Each row is [name, value] or [name, list of values]; a single value becomes a
		    // one-item list, e.g. ["Accept", ["a","b"]] maps Accept to [a, b].
		    for (int i = 0; i < list.size(); i++) {
		      Object item = list.getObject(i);
		      if (!(item instanceof YailList)) {
		        // 1110: 元素不是列表
		        throw new InvalidRequestHeadersException(1110, ++i);
		      }
		      YailList sublist = (YailList) item;
		      if (sublist.size() != 2) {
		        // 1111: 元素不是两项
		        throw new InvalidRequestHeadersException(1111, ++i);
		      }
		      String fieldName = sublist.getObject(0).toString();
		      Object fieldValues = sublist.getObject(1);
		      List<String> values = Lists.newArrayList();
		      if (fieldValues instanceof YailList) {
		        YailList multipleFieldValues = (YailList) fieldValues;
		        for (int j = 0; j < multipleFieldValues.size(); j++) {
		          values.add(multipleFieldValues.getObject(j).toString());
		        }
		      } else {
		        values.add(fieldValues.toString());
		      }
		      // A repeated header name replaces the earlier entry.
		      requestHeadersMap.put(fieldName, values);
		    }
		    return requestHeadersMap;
	  }
}
