/*
 * Sends one HTTP request and returns the response body, or a status string when it fails. post
 * opens the connection and, for HTTPS with a context, installs a TLS context that trusts only a
 * certificate bundled in the app assets. It sends the parameters as a form body when there are any
 * and reads the body through HttpHelper.readStream. A non-200 status comes back as "404" and any
 * exception as "500".
 */
package com.evrarel.frame.http;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class HttpSender {

    public static String post(Context context, String urlStr, ArrayList<NameValuePair> params, String encode){
        URL url;
        HttpURLConnection conn = null;
        java.io.DataOutputStream outputStream = null;
        java.io.InputStream inputStream = null;

        try{
            url = new URL(urlStr);
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setConnectTimeout(20 * 1000);

            // Pinning applies only when a context is given; with a null context HTTPS uses the
            // platform's default trust. If createSslContext returns null, the next line throws and
            // post returns "500".
            if (context != null && conn instanceof HttpsURLConnection) {
                SSLContext sslContext = createSslContext(context);
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
                ((HttpsURLConnection) conn).setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            }

            // With no parameters the method stays at HttpURLConnection's default GET and no body
            // is written.
            if(params == null || params.size() <= 0){
                conn.setDoInput(true);
                conn.connect();
            }else {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                outputStream = new java.io.DataOutputStream(conn.getOutputStream());
                StringBuilder buffer = new StringBuilder();
                int size = params.size();
                for(int i = 0; i < size; i ++){
                    NameValuePair data = params.get(i);
                    buffer.append(data.getName()).append("=").append(data.getValue()).append("&");
                }
                // Drops the trailing '&': params a=1 and b=2 build "a=1&b=2&" and send "a=1&b=2".
                // Names and values are written as given, without URL encoding.
                buffer.deleteCharAt(buffer.length() - 1);
                // A null encoding falls back to UTF-8 for the body bytes.
                if (null == encode) encode = "UTF-8";
                outputStream.write(buffer.toString().getBytes(encode));
                conn.connect();
                outputStream.flush();
            }

            // getResponseCode completes the exchange; every status other than 200 is returned as
            // "404".
            if(conn.getResponseCode() != HttpURLConnection.HTTP_OK){
                return "404";
            }

            inputStream = conn.getInputStream();
            // Decoded with the encoding when one was given, or when params were posted, since the
            // branch above sets UTF-8 when encode is null.
            return HttpHelper.readStream(inputStream, encode);
        } catch (Exception e){
            // Any exception ends here as "500", such as a malformed URL, a connect timeout, an
            // unreadable certificate asset or an unknown encoding.
            return "500";
        }finally{
            // The streams and the connection are released in finally on every path, and each close
            // failure is ignored so the remaining steps still run.
            if(inputStream != null){
                try{
                    inputStream.close();
                }catch (Exception ex){

                }
            }
            if(outputStream != null){
                try{
                    outputStream.close();
                }catch (Exception ex){

                }
            }
            if(conn != null){
                conn.disconnect();
            }
        }
    }


    /**
     * Builds a TLS context whose only trust anchor is the X.509 certificate read from the app
     * assets; any failure is printed and yields null.
     */
    private static SSLContext createSslContext(Context context){

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            InputStream cert = new BufferedInputStream(context.getAssets().open("evrarel_ltd.cer"));
            Certificate ca;
            try {
                ca = cf.generateCertificate(cert);
            } finally {
                cert.close();
            }

            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null initializes an empty key store, which must happen before entries
            // can be added.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext mSslContext = SSLContext.getInstance("TLS");
            SecureRandom random = new SecureRandom();
            mSslContext.init(null, tmf.getTrustManagers(), random);
        
            return mSslContext;
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
