/*
 * Runs an HttpCallback's request off the main thread and hands the response text back on the main
 * thread. sendRequest stores the result in the result field, and deliver then reads that field, so
 * each task serves one call.
 */
package com.evrarel.frame.http;

import android.os.AsyncTask;

import com.evrarel.frame.util.KeyboardUtils;

public class HttpTask extends AsyncTask<HttpCallback, Integer, HttpCallback> {

    String result = "";

    @Override
    protected void onPreExecute() {

    }

	@Override
	protected HttpCallback doInBackground(HttpCallback... params) {
        return sendRequest(params);
	}

    @Override
    protected void onPostExecute(HttpCallback httpcallback) {
        deliver(httpcallback);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    protected HttpCallback sendRequest(HttpCallback... params){
        // Only the first callback is used; an empty argument array throws.
        HttpCallback httpCallback = params[0];
        HttpRequest httpRequest = httpCallback.getRequest();
        String query = "";
        // The query string is built only for logging; the request itself is sent from the params
        // list.
        for(NameValuePair pair : httpRequest.params) {
            query = KeyboardUtils.concat(query, "&", pair.getName(),"=", pair.getValue());
        }
        KeyboardUtils.log(httpRequest.url, query);
        result = HttpHelper.execute(httpRequest);

        return httpCallback;
    }

    protected void deliver(HttpCallback httpcallback){
        KeyboardUtils.log(result);
        httpcallback.onResponse(result);
    }

    protected void reportProgress(Integer... values){
        System.out.println("" + values[0]);
    }
}
