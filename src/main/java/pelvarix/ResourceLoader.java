/*
 * Loads script text, either by a GET through RequestSender or from the app's bundled assets.
 */
package pelvarix;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import okhttp3.ResponseBody;

/**
 * Reads a script from the network or from the bundled assets.
 */
public final class ResourceLoader {

    public static String loadFromUrl(Context context, String url) throws IOException {
        ResponseBody body;
        try {
            // Failures while setting up TLS are wrapped in IOException, so callers handle a single
            // exception type.
            body = RequestSender.create(AdWebView.createSocketFactory(context)).fetch(url);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        if (body == null) {
            // fetch gives a null body for HTTP errors and empty answers, and that is raised here
            // as an error.
            throw new IOException("No content at " + url);
        }
        // The body is closed after it has been read as a string, which releases the connection.
        try (ResponseBody closing = body) {
            return closing.string();
        }
    }

    /**
     * The asset's text, or "" when it can't be read.
     */
    public static String loadAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > -1) {
                out.write(buffer, 0, read);
            }
            // The bytes are decoded in one go, so a multi-byte UTF-8 character that spans two
            // 4096-byte chunks still decodes correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.error("ResourceLoader", "asset " + name + " unreadable", e);
            // A missing or unreadable asset is logged and becomes an empty string, so callers
            // cannot tell it from an empty file.
            return "";
        }
    }
}
