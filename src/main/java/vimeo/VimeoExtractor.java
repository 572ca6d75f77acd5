/*
 * Fetches a Vimeo video's config for a numeric id and hands it to VimeoInfoParser, which reports
 * results through the given VideoListener. The single shared instance comes from getInstance.
 * extract issues an asynchronous request, and parsing happens on the callback thread. An empty id,
 * a transport error or a non-2xx status reaches the listener as onFailure.
 */
package vimeo;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class VimeoExtractor {

    private final String pageUrlPrefix = "https://vimeo.com/";

    private static final String TAG = VimeoExtractor.class.getSimpleName();

    private static VimeoExtractor instance;

    public final Pattern vimeoPattern = Pattern.compile("https:\\/\\/vimeo\\.com\\/(\\d+)");
    public final Pattern cdnPattern = Pattern.compile("https?:\\/\\/([0-9a-z\\-]+)\\.vimeocdn\\.com\\/([0-9]+)?\\-([0-9a-z]+)\\/([0-9]+)\\/video");

    /**
     * Created lazily on the first call, and later calls return the same object.
     */
    public static VimeoExtractor getInstance() {
        if (instance == null)
            instance = new VimeoExtractor();

        return instance;
    }

    private VimeoExtractor() {

    }


    public final void extract(final String videoId, final VideoListener listener) {

        // An empty id fails at once, without any request being made.
        if (videoId.length() == 0) {
            listener.onFailure();
        } else {
            try {
                HttpClient.get(videoId).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // Only status codes 200 through 299 count as success, so both 304 and 404
                        // take the failure branch.
                        boolean success = response.code() >= 200 && response.code() < 300;
                        if (success) {
                            final String pageUrl = pageUrlPrefix + videoId;
                            final String pageContent;
                            ResponseBody body = response.body();
                            byte[] buffer = body.bytes();
                            MediaType contentType = body.contentType();
                            // Decodes with the charset named in the Content-Type header, or with
                            // UTF-8 when the header or its charset is absent.
                            Charset charset = StandardCharsets.UTF_8;
                            if (contentType != null) {
                                if (contentType.charset() != null) {
                                    charset = contentType.charset();
                                }
                            }

                            pageContent = new String(buffer, charset.name());
                            // The constructor does all the work: it parses the JSON and starts one
                            // probe thread per progressive file.
                            new VimeoInfoParser(pageUrl, pageContent, listener);
                        } else {
                            HttpClient.logResponse(response);
                            listener.onFailure();
                        }

                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        listener.onFailure();
                    }
                });
            } catch (IOException e) {
                listener.onFailure();
                e.printStackTrace();
            }
        }
    }
}
