package ru.sytator.mobile.sytator.api;

import android.util.Log;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import ru.sytator.mobile.sytator.BuildConfig;

public class CameraControlRetrofitService {
    private final static String TCP = "tcp";
    private final static String SV2 = "streamv2";

    public static CameraControlAPI getApi(String cameraToken) {
        // parse username, password and url out of the token
        CameraData cameraData = getCameraData(cameraToken, true);
        // A token that names no camera gets a host that never resolves (RFC 6761), so its calls
        // fail through the callers' onFailure.
        if (cameraData == null) cameraData = getCameraData("rtsp://@invalid/", true);

        // Taken once per factory call, and the same value is both hashed and sent as tri-stamp.
        // Every request made through the returned API therefore carries this one timestamp,
        // however long the API object is kept.
        String getDate = String.valueOf(System.currentTimeMillis() / 1000);
        String hash = CameraControlRetrofitService.sytatorProxyAuthHash(cameraData.serial,
                cameraData.login,
                cameraData.pass,
                getDate);

        RxJava2CallAdapterFactory rxAdapter
                = RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io());

        // Scalars is registered before Gson because Retrofit tries converters in order, so String
        // results stay raw text and only other types reach Gson. The base URL ends in cgi-bin/, as
        // Retrofit requires for a base URL with a path.
        Retrofit retrofitRequest =
                new Retrofit.Builder()
                        .baseUrl(cameraData.url)
                        .client(buildDigestAuthClient(cameraData.login,
                                cameraData.pass, getDate, hash))
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(rxAdapter)
                        .build();

        return retrofitRequest.create(CameraControlAPI.class);
    }

    public static CameraControlAPI getApiSV2(String cameraToken) {
        // parse username, password and url out of the token
        CameraData cameraData = getCameraData(cameraToken, false);
        if (cameraData == null) cameraData = getCameraData("rtsp://@invalid/", false);

        String getDate = String.valueOf(System.currentTimeMillis() / 1000);
        String hash = CameraControlRetrofitService.sytatorProxyAuthHash(cameraData.serial,
                cameraData.login,
                cameraData.pass,
                getDate);

        RxJava2CallAdapterFactory rxAdapter
                = RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io());

        Retrofit retrofitRequest =
                new Retrofit.Builder()
                        .baseUrl(cameraData.url)
                        .client(buildDigestAuthClient(cameraData.login,
                                cameraData.pass, getDate, hash))
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(rxAdapter)
                        .build();

        return retrofitRequest.create(CameraControlAPI.class);
    }

    private static OkHttpClient buildDigestAuthClient(String login, String password, String getDate, String hash) {
        final DigestAuthenticator authenticator = new DigestAuthenticator(new Credentials(login, password));

        // Shared by the interceptor and the authenticator. After a 401, the caching decorator
        // stores the digest authenticator here, and the cache interceptor reuses it to sign later
        // requests up front.
        final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // request logs carry auth headers and Wi-Fi keys, so they are kept out of release builds
        HttpLoggingInterceptor.Level logLevel = BuildConfig.DEBUG
                ? HttpLoggingInterceptor.Level.BODY
                : HttpLoggingInterceptor.Level.NONE;

        // Application interceptors run in the order they are added, so the logging interceptor
        // sees each request before the last interceptor adds the tri-stamp and tri-signature
        // headers.
        builder
                .addInterceptor(new HttpLoggingInterceptor().setLevel(logLevel))
                .addInterceptor(new AuthenticationCacheInterceptor(authCache))
                .authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        // header() replaces any earlier value with the same name instead of adding
                        // a second one.
                        request = request.newBuilder()
                                .header("tri-stamp", getDate)
                                .header("tri-signature", hash)
                                .method(request.method(), request.body())
                                .build();
                        return chain.proceed(request);
                    }
                });

        return builder.build();
    }

    /**
     * The boolean parameter TCP hides the String constant of the same name: true selects the tcp
     * segment and false selects streamv2. Any parse failure, such as a token with no '@' or no '/'
     * after the host, throws inside the try and yields null.
     */
    private static CameraData getCameraData(String cameraToken, boolean TCP) {
        if(cameraToken == null || cameraToken.isEmpty()) return null;

        CameraData parseResult = new CameraData();
        String prefix = "rtsp://";

        if (cameraToken.contains(prefix)) {
            cameraToken = cameraToken.replace("rtsp://", "");
        }

        int atSymbolIndex = cameraToken.indexOf("@");

        try {
            String[] credits = cameraToken.substring(0, atSymbolIndex).split(":");
            // A part before '@' with no colon is a login with an empty password.
            parseResult.login = credits[0];
            parseResult.pass = credits.length > 1 ? credits[1] : "";

            int setupSymbolIndex = cameraToken.indexOf("/");
            int nextSetupSymbolIndex = cameraToken.indexOf("/", setupSymbolIndex + 1);
            String hostAndPort = cameraToken.substring(atSymbolIndex + 1, setupSymbolIndex);

            if ((nextSetupSymbolIndex >= 0))
                parseResult.serial = cameraToken.substring(setupSymbolIndex + 1, nextSetupSymbolIndex);
            else
                parseResult.serial = cameraToken.substring(setupSymbolIndex + 1);

            // Only the part before the first ':' is kept, so the port in the token never reaches
            // the URL.
            String[] splitPort = hostAndPort.split(":");
            parseResult.url = String.format(Locale.getDefault(), TCP
                            ? "http://%s/tcp/%s/cgi-bin/"
                            : "http://%s/streamv2/%s/cgi-bin/",
                    splitPort[0], parseResult.serial);
            return parseResult;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * %02x prints a byte as its unsigned value in two lowercase hex digits, so -1 becomes ff and
     * 10 becomes 0a. A 64-byte SHA-512 digest gives 128 characters.
     */
    private static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b : a)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Feeds a fixed salt, then serial, login, pass and date, into one SHA-512 digest. The pieces
     * are joined with no separator, so any change in their order or content changes the signature.
     * Returns null after logging if SHA-512 is unavailable.
     */
    private static String sytatorProxyAuthHash(String serial, String login, String pass, String date) {
        String ret = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update("PROXY_AUTH_SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8));
            md.update(serial.getBytes(StandardCharsets.UTF_8));
            md.update(login.getBytes(StandardCharsets.UTF_8));
            md.update(pass.getBytes(StandardCharsets.UTF_8));
            md.update(date.getBytes(StandardCharsets.UTF_8));
            ret = byteArrayToHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            Log.e("CameraControlRetrofit", "Error sytatorProxyAuthHash", e);
        }

        return ret;
    }

    /**
     * Parts parsed out of a camera token; login and pass are never null.
     */
    public static class CameraData {
        public String url;
        public String login;
        public String pass;
        public String serial;
    }
}
