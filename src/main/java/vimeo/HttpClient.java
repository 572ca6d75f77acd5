/*
 * Builds OkHttp calls for a video's player config at baseUrl + id + "/config" through one shared
 * client, and logs a response's status and URL. The returned Call is not executed here; callers
 * execute or enqueue it.
 */
package vimeo;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Requests a video's player config JSON. baseUrl may be pointed at another server.
 */
public class HttpClient {
    private static final String TAG = HttpClient.class.getSimpleName();

    public static String baseUrl = "https://player.vimeo.com/video/";

    /**
     * One static client serves every call, so its connection pool and dispatcher threads are
     * shared.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static Call get(String videoId) throws IOException {
        return client.newCall(new Request.Builder().url(baseUrl + videoId + "/config").build());
    }

    public static void logResponse(Response response) {
        // Logs at warn level as code, message, then URL, e.g. "404 Not Found" followed by the
        // requested URL.
        Log.w(TAG, response.code() + " " + response.message() + " " + response.request().url());
    }
}
