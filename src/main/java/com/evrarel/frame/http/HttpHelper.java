package com.evrarel.frame.http;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;

public class HttpHelper {
    private static CookieManager cookieManager;//cookie管理器
    public static String lastResponse = null;

    /**
     * Installs one process-wide CookieManager on the first call, so cookies set by one response
     * are sent with later requests.
     */
    public static final String execute(HttpRequest httpRequest){
        if (cookieManager == null) {
            cookieManager = new CookieManager();
            CookieHandler.setDefault(cookieManager);
        }
        return HttpSender.post(httpRequest.context, httpRequest.url, httpRequest.params, httpRequest.encoding);
    }

    /**
     * Reads the whole stream as text in the given encoding (the platform default when it is
     * empty) with line breaks dropped. A null stream or a read error yields an empty string.
     */
    public static String readStream(InputStream inputStream, String encode) {
        try {
            if (inputStream != null) {
                BufferedReader in = new BufferedReader(TextUtils.isEmpty(encode) ? new InputStreamReader(inputStream) : new InputStreamReader(inputStream, encode));
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = in.readLine()) != null) {
                    buffer.append(line);
                }
                return buffer.toString();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }
}
