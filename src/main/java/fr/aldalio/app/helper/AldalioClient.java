/*
 * Sends the app's HTTP requests through one shared static AsyncHttpClient, so a setting changed on
 * it holds for every request until it is reset; each call passes its handler on and returns at
 * once.
 */
package fr.aldalio.app.helper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class AldalioClient {
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        Log.v("AldalioClient", TraceHelper.getMethodName());

        client.get(url, params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        Log.v("AldalioClient", TraceHelper.getMethodName());

        client.post(url, params, responseHandler);
    }

    public static void get(String url, AsyncHttpResponseHandler responseHandler) {
        Log.v("AldalioClient", TraceHelper.getMethodName());

        //fix du + pas encodé en %2B
        boolean temp = false;
        // A URL that holds %2B has encoding turned off so it is not encoded twice; spaces are then
        // hand-encoded as %20, and encoding is restored once the request has been issued.
        if(url.contains("%2B")){
            temp = true;
            if(url.contains(" ")){
                url = url.replace(" ", "%20");
            }
            client.setURLEncodingEnabled(false);
        }

        client.get(url, responseHandler);

        if(temp){
            client.setURLEncodingEnabled(true);
        }
    }

    public static void post(String url, AsyncHttpResponseHandler responseHandler) {

        client.post(url, responseHandler);
    }
}
