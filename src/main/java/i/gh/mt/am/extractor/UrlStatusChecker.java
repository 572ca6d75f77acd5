/*
 * Fetches the HTTP status code of one URL on a background thread and reports it to a
 * StatusListener on the main thread. The task is executed with the URL as its first string.
 * fetchStatusCode returns the server's code, or -1 when the URL is malformed or the connection
 * fails. onPostExecute unboxes the code and calls onStatus, so listeners receive -1 on failure.
 */
package i.gh.mt.am.extractor;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlStatusChecker extends AsyncTask {

    private final String tag = UrlStatusChecker.class.getSimpleName();
    StatusListener listener = null;

    public interface StatusListener {
        public void onStatus(int code);
    }

    public UrlStatusChecker(StatusListener listener) {
        this.listener = listener;
    }


    private static int fetchStatusCode(final String strUrl){

        int statusCode = -1;

        URL url;
        try {
            url = new URL(strUrl);
        } catch (MalformedURLException ex){
            return statusCode;
        }

        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) url.openConnection();

            // A two-second connect timeout makes an unreachable host report -1 quickly.
            conn.setConnectTimeout(2000);
            conn.connect();

            statusCode = conn.getResponseCode();

            conn.disconnect();
        } catch (IOException ex) {

            if (null != conn){
                conn.disconnect();
            }

            statusCode = -1;
        }

        return statusCode;

    }

    @Override
    protected Object doInBackground(Object[] objects) {

        String[] urls = (String[]) objects;

        return fetchStatusCode(urls[0]);
    }


    @Override
    protected void onPostExecute(Object result) {

        int code;

        if (null != result) {

            code = (int) result;

            if (null != listener) {

                listener.onStatus(code);


            }
        }


    }
}
