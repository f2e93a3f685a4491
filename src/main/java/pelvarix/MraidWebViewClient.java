/*
 * Serves the MRAID script to an ad's WebView and reports page progress to the container's hook.
 * Any request whose last path segment is exactly mraid.js is answered from memory by
 * buildMraidStream, and the container is marked MRAID-enabled. That stream joins the mraid script
 * from ResourcesHelper with the Open Measurement script when the ad config carries OM data. For
 * each load, onPageStarted arms a three-second timer and onPageFinished races it through the
 * shared loading and injected flags, so the hook gets either onPageReady or onPageFinished.
 */
package pelvarix;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Web view client for the MRAID ad creative.
 */

public final class MraidWebViewClient extends WebViewClient {

    private static final String TAG = "VponWebViewClient";

    public AdContainer adContainer;
    public AdContainer.WebViewHook webViewHook;
    /**
     * Shared with the delayed runnable; onPageStarted resets both flags on every page start.
     */
    public boolean loading = true;
    public boolean injected = false;

    public MraidWebViewClient(AdContainer adContainer) {
        super();
        this.adContainer = adContainer;
        webViewHook = adContainer.getWebViewHook();
    }

    // Shared code for both shouldInterceptRequest overloads below
    public final WebResourceResponse createMraidResponse(String urlString) {
        Logger.debug(TAG, ">>>>>>> shouldInterceptRequest " + urlString);
        // Matches on the last path segment only, so a path ending in /x/mraid.js matches with any
        // query while mraid.min.js does not; a null segment fails the equals check and returns
        // null.
        if ("mraid.js".equals(urlString)) {
            Logger.debug(TAG, "include mraid.js");
            // Set before the stream is built, so it stays set even when building fails.
            adContainer.setMraidEnabled(true);
            try {
                return new WebResourceResponse("text/html", "UTF-8", buildMraidStream());
            } catch (IOException e) {
                // Null makes the WebView fetch the URL itself.
                return null;
            }
        }
        return null;
    }

    // shouldInterceptRequest for API < 21
    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // On API 21 and above this overload defers to the request overload by returning null
        // without looking at the url.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                WebResourceResponse response = createMraidResponse(uri.getLastPathSegment());
                if (response != null)
                    return response;
            }
        } else {
            return null;
        }
        // Non-matching urls fall through to the default handling.
        return super.shouldInterceptRequest(view, url);
    }

    // shouldInterceptRequest for API >= 21
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A missing url or segment falls through to super; otherwise the result, which is null
            // when the segment is not mraid.js, is returned directly.
            if (request.getUrl() != null && request.getUrl().getLastPathSegment() != null) {
                return createMraidResponse(request.getUrl().getLastPathSegment());
            }
        } else {
            return null;
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap icon) {
        Logger.debug(TAG, "onPageStarted(" + url + ") invoked!!");
        super.onPageStarted(view, url, icon);
        if (!"about:blank".equals(url)) {
            webViewHook.onPageStarted(view);
        }
        loading = true;
        injected = false;
        // If the page finishes within 3000 ms, loading is false when this runs and nothing
        // happens. If the page is still loading, onPageReady fires and injected then suppresses
        // the later onPageFinished hook.
        view.postDelayed(new Runnable() {
            public void run() {
                if (loading) {
                    webViewHook.onPageReady(view);
                    injected = true;
                }
            }
        }, 3000);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.debug(TAG, "onPageFinished(" + url + ") invoked!!");
        super.onPageFinished(view, url);
        loading = false;
        // about:blank loads never reach the page-finished hook.
        if (!"about:blank".equals(url) && !injected) {
            webViewHook.onPageFinished(view);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        Logger.debug(TAG, "onLoadResource(" + url + ")");
    }


    // we buildup a byte stream for web view to render.
    public final ByteArrayInputStream buildMraidStream() throws IOException {
        // Copies the mraid script and then the OM script into one byte array through a 1024-byte
        // buffer; each string is encoded with the platform default charset.
        InputStream inputStream = null;
        InputStream omStream = null;
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();

        try {
            ResourcesHelper resourcesHelper = new ResourcesHelper(adContainer.getContext());

            // mraid.js
            inputStream = new ByteArrayInputStream(resourcesHelper.getMraidJs().getBytes());
            byte[] buffer = new byte[1024];
            int bytesReaded;
            while ((bytesReaded = inputStream.read(buffer)) > -1) {
                arrayOutputStream.write(buffer, 0, bytesReaded);
            }
            arrayOutputStream.flush();

            AdConfig adConfig = adContainer.getAdData();
            // The OM bytes follow the mraid bytes directly, with no separator added.
            if (adConfig != null && adConfig.getOmData() != null) {
                //om-service.js
                omStream = new ByteArrayInputStream(resourcesHelper.getOpenMeasurementJs().getBytes());
                // re-use buffer[] without reallocating it.
                while ((bytesReaded = omStream.read(buffer)) > -1) {
                    arrayOutputStream.write(buffer, 0, bytesReaded);
                }
                arrayOutputStream.flush();
            }

            return new ByteArrayInputStream(arrayOutputStream.toByteArray());
        } catch (IOException ioException) {
            Logger.error(TAG, ioException.getMessage(), ioException);
            // Rethrown after logging so createMraidResponse returns null.
            throw ioException;
        } finally {
            try {
                arrayOutputStream.close();
            } catch (IOException ioException) {
                // do nothing
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioException) {
                    // do nothing
                }
            }

            if (omStream != null) {
                try {
                    omStream.close();
                } catch (IOException ioException) {
                    // do nothing
                }
            }
        }
    }

}
