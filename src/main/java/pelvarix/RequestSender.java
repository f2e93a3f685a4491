package pelvarix;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * Sends the SDK's GET requests (ad requests, beacons, scripts, images) with Retrofit over OkHttp.
 * When the system property {@value #SERVER_PROPERTY} holds a base url, every request goes to
 * that scheme, host and port instead, keeping its path and query.
 */
public final class RequestSender {

    public static final String SERVER_PROPERTY = "pelvarix.server";

    interface Service {
        @GET
        Call<ResponseBody> get(@Url String url);
    }

    public final Service service;

    RequestSender(Service service) {
        this.service = service;
    }

    public static RequestSender create(SSLSocketFactory socketFactory) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        X509TrustManager trustManager = null;
        // If several X509 managers are listed, the last one wins and is paired with the given
        // socket factory.
        for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                trustManager = (X509TrustManager) manager;
            }
        }
        // Every request passes through redirect, so the server property is read per request and a
        // change takes effect without rebuilding the client.
        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(socketFactory, trustManager)
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().url(redirect(chain.request().url())).build()))
                .build();
        // Retrofit requires a base url, but each call passes a full url through @Url, so it
        // applies only to relative urls.
        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://m.adsdk.example/").client(client).build();
        return new RequestSender(retrofit.create(Service.class));
    }

    /**
     * The url itself, or the same path and query on the server that the setting names.
     */
    public static HttpUrl redirect(HttpUrl url) {
        // Read on every call, so setting or clearing the property reroutes the next request.
        String server = System.getProperty(SERVER_PROPERTY);
        // An unset, empty or unparsable setting leaves the url unchanged.
        HttpUrl base = server == null || server.isEmpty() ? null : HttpUrl.parse(server);
        if (base == null) {
            return url;
        }
        // Only scheme, host and port change. A setting naming http, a local host and port 8080
        // sends /api/ad?lk=x there over http. A setting with no port takes its scheme's default,
        // such as 443 for https.
        return url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }

    public void enqueue(String url, Callback<ResponseBody> callback) {
        service.get(url).enqueue(callback);
    }

    /**
     * Fetches the url on the calling thread; null when the answer has no body (an HTTP error or
     * no content).
     */
    public ResponseBody fetch(String url) throws IOException {
        // Network failures throw IOException; the caller must close the returned body.
        return service.get(url).execute().body();
    }
}
