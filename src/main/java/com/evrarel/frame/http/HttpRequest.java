/*
 * Holds the URL, parameter list, encoding and context that HttpSender uses for one request;
 * toString appends each parameter to the URL as "&name=value".
 */
package com.evrarel.frame.http;

import android.content.Context;

import java.util.ArrayList;

public class HttpRequest {
    public String url;
    public String method = "POST";
    public ArrayList<NameValuePair> params;
    public String encoding;
    public  Context context;
    public HttpRequest(String url, String encode){
        this.url = url;
        encoding = encode;
        // The parameter list starts empty rather than null.
        params = new ArrayList<NameValuePair>();
    }

    @Override
    public String toString(){
        String url = this.url;
        for(int i = 0; i < params.size(); i ++){
            url += "&" + params.get(i).getName() + "=" + params.get(i).getValue();
        }
        return url;
    }
}
