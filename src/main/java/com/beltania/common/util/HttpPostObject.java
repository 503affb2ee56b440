package com.beltania.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One form POST: its URL, its parameters, the callback for the reply and a request code that
 * tells the callback which request answered.
 */
public class HttpPostObject {

    public interface HttpResponseCallback {
        void onHttpResponse(HttpPostObject postObject, String response, int code);
    }

    private final String url;
    private final HttpResponseCallback callback;
    private final String requestCode;
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public HttpPostObject(String url, HttpResponseCallback callback, String requestCode) {
        this.url = url;
        this.callback = callback;
        this.requestCode = requestCode;
    }

    public void putParam(String key, String value) {
        params.put(key, value);
    }

    public String getParam(String key) {
        return params.get(key);
    }

    public String getRequestCode() {
        return requestCode;
    }

    String getUrl() {
        return url;
    }

    Map<String, String> getParams() {
        return params;
    }

    HttpResponseCallback getCallback() {
        return callback;
    }
}
