/*
 * Runs a download on a shared thread pool and reports the outcome on the main thread. The subclass
 * supplies the stream through openStream, often by way of fetchBody. The bytes are copied into a
 * cache file, and the file, or null on failure, is handed to onPostExecute as a Boolean and to the
 * TaskListener.
 */
package pelvarix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

/**
 * A download off the main thread: execute opens the stream of openStream, reads it to the end
 * into the app's cache directory under a name made from its first parameter, then reports on the
 * main thread through onPostExecute and the TaskListener.
 */
public abstract class BaseTask<Params, Result> {
    /**
     * One cached pool for every task: idle threads are reused and new ones are made as downloads
     * pile up.
     */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public interface TaskListener {
        /**
         * The cached file, or null when the download failed.
         */
        void onTaskFinished(File cacheFile);
    }

    /**
     * A weak reference, so a pending download does not keep an Activity alive; download gives up
     * with null once it is cleared.
     */
    public final WeakReference<Context> contextRef;
    public final TaskListener taskListener;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BaseTask(Context context, TaskListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.taskListener = listener;
    }

    public abstract InputStream openStream(Params... params) throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException;

    public abstract void onPostExecute(Result result);

    public ResponseBody fetchBody(String url) throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // A new RequestSender and socket factory are built on each call; nothing is kept between
        // downloads.
        return RequestSender.create(AdWebView.createSocketFactory(contextRef.get())).fetch(url);
    }

    @SafeVarargs
    public final void execute(Params... params) {
        EXECUTOR.execute(() -> {
            File file = download(params);
            mainHandler.post(() -> {
                // The Result that onPostExecute receives is always a Boolean, true when a file was
                // written, so subclasses are expected to declare Result as Boolean.
                @SuppressWarnings("unchecked")
                Result result = (Result) Boolean.valueOf(file != null);
                onPostExecute(result);
                if (taskListener != null) {
                    // This runs after onPostExecute, on the main thread, and gets null whenever
                    // the download failed.
                    taskListener.onTaskFinished(file);
                }
            });
        });
    }

    @SafeVarargs
    public final File download(Params... params) {
        Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        try (InputStream in = openStream(params)) {
            // The cache name comes from the MD5 digest of the first parameter's string form, so
            // repeating the same first parameter writes the same file again. With no parameters,
            // the index error is caught below and null is returned.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(params[0]).getBytes(StandardCharsets.UTF_8));
            File file = new File(context.getCacheDir(), DeviceInfo.toHex(digest));
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                // read returns -1 only at the end of the stream, so every chunk, even a short last
                // one, is written out in full.
                while ((read = in.read(buffer)) > -1) {
                    out.write(buffer, 0, read);
                }
            }
            return file;
        } catch (Exception e) {
            // Every failure, whether stream, digest or file, is logged here and becomes a null
            // file; no exception reaches the caller.
            Logger.error("BaseTask", "download failed: " + e.getMessage(), e);
            return null;
        }
    }
}
