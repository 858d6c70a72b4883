/*
 * Supplies the request to send and receives the response text.
 */
package com.evrarel.frame.http;

public interface HttpCallback {
	void onResponse(String resultJson);
    HttpRequest getRequest();   //获取请求参数
}
