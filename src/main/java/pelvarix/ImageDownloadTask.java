/*
 * Downloads an image URL as a background task and maps the boolean result to one of three Callback
 * methods. openStream fetches the response body for the URL passed to the task and returns its
 * byte stream. onPostExecute then calls onImageLoaded when url and source were set beforehand,
 * otherwise onImageReady, or onDownloadFailed on a false result.
 */
package pelvarix;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import okhttp3.ResponseBody;

/**
 * Reports the outcome of a download through Callback; a null callback means the result is dropped
 * silently.
 */
public class ImageDownloadTask extends BaseTask<Object, Boolean> {
    public final Callback callback;
    public String url;
    public Source source;

    public ImageDownloadTask(Context context, Callback callback, TaskListener listener) {
        super(context, listener);
        this.callback = callback;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    @Override
    public void onPostExecute(Boolean result) {
        if (result) {
            if (this.callback != null) {
                // onImageLoaded needs both setUrl and setSource to have been called; if either is
                // missing, onImageReady is called instead.
                if (this.source != null && this.url != null) {
                    this.callback.onImageLoaded(this.url, this.source);
                    return;
                } else {
                    this.callback.onImageReady();
                    return;
                }
            }
            return;
        }
        if (this.callback != null) {
            this.callback.onDownloadFailed();
        }
    }

    @Override
    public InputStream openStream(Object... params) throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // The URL comes from the first execute argument, not from the url field, so the two can
        // differ.
        String url = (String) params[0];
        ResponseBody body = fetchBody(url);
        if (body != null) {
            return body.byteStream();
        }
        throw new IOException("Obtained null response from image url: " + url);
    }

    public interface Callback {
        void onImageLoaded(String url, Source source);

        void onImageReady();

        void onDownloadFailed();
    }

    public enum Source {
        ONLINE,
        LOCAL
    }
}
