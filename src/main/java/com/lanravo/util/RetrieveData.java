/*
 * Fetches the URL given as the first execute argument with a GET on a background thread and hands
 * the body, read as UTF-8 text, to the listener on the main thread. An IOException is logged, and
 * an empty string is delivered instead of a body.
 */
package com.lanravo.util;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class RetrieveData extends AsyncTask<String, String, String> {
    
    public interface JsonGetterListener {
        void onJsonStringRetrieved(String jsonString);
    }
    
    private JsonGetterListener listener;
    
    private String convertStreamToString(InputStream is) {
        // The \A delimiter matches only at the start of input, so next() returns the whole stream
        // as one token.
        Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
    
    private String downloadUrl(String myurl) throws IOException {
        InputStream is = null;
        URL url = new URL(myurl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setReadTimeout(10000 /* milliseconds */);
        conn.setConnectTimeout(15000 /* milliseconds */);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();
        try {
            is = conn.getInputStream();
            String contentAsString = convertStreamToString(is);
            return contentAsString;
        } finally {
            if(is != null) {
                is.close();
            }
            conn.disconnect();
        }
    }
    
    public void setListener(JsonGetterListener listener) {
        this.listener = listener;
    }
    
    @Override
    protected String doInBackground(String... params) {
        String url = params[0];
        String response = "";
        ContraUtils.log(getClass().getSimpleName(), "d", url);
        try {
            response = downloadUrl(url);
            ContraUtils.log(getClass().getSimpleName(), "d", response);
        } catch (IOException e) {
            ContraUtils.log(getClass().getSimpleName(), "e", "Getting response error");
        }
        return response;
    }
    
    @Override
    protected void onPostExecute(String jsonString) {
        // If no listener has been set by this point, the result is dropped.
        if (listener != null) {
            listener.onJsonStringRetrieved(jsonString);
        }
    }
}
