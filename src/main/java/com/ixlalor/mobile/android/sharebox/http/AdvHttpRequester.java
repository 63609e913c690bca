/*
 * Builds and sends authenticated HTTP requests to a configured base URL. Each public verb method
 * joins a relative URI to the base URL, then configure adds basic auth, an optional X-Passphrase
 * header, a device id, the language, the user agent and timeouts. Credentials, passphrase and the
 * cookie store are instance state shared by every request; init installs the CookieManager as the
 * process-wide default, so HttpURLConnection keeps response cookies there and computeHeaders can
 * export them. check and checkAndRepeat run a request and turn non-2xx codes or failures into
 * AdvHttpException, and checkAndRepeat can retry GET, PUT or HEAD after a socket timeout.
 */
package com.ixlalor.mobile.android.sharebox.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.github.kevinsawicki.http.HttpRequest;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.service.Configuration;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Manages ShareBox HTTP calls.
 */
public class AdvHttpRequester {

    /**
     * When true, configure sets a 60 000 ms read timeout instead of the default.
     */
    private static boolean DEBUG = false;

    /**
     * Read timeout in milliseconds, so 20 000 ms is 20 s.
     */
    private static final int DEFAULT_HTTP_READ_TIMEOUT = 20 * 1000;

    /**
     * Connect timeout in milliseconds (5 s), set on every request that configure handles.
     */
    private static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 5 * 1000;

    private String login;

    private String password;

    private String passphrase;

    private final Configuration configuration;

    private Context mContext;

    private final PreferencesService preferenceService;

    private final TelephonyManager telephonyManager;

    /**
     * Created in init and installed as the default CookieHandler, so it also collects cookies from
     * connections opened outside this class; clear empties it.
     */
    private CookieManager cookieManager;

    /**
     * The <code>Builder</code> is used to construct an {@link com.github.kevinsawicki.http.HttpRequest} object.
     * 
     * @see AdvHttpRequester#checkAndRepeat(HttpRequestBuilder)
     */
    public interface HttpRequestBuilder {

        /**
         * Build the request.
         */
        HttpRequest build();
    }

    /**
     * Instantiates a new HTTP requester.
     */
    public AdvHttpRequester(final Context context, final Configuration configuration,
            final PreferencesService preferenceService) {
        this.mContext = context;
        this.configuration = configuration;
        this.preferenceService = preferenceService;
        // Used only by getDeviceID, as the first source of the device id.
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        init();
    }

    /**
     * Sets up the cookie manager and restores stored credentials and passphrase.
     */
    void init() {
        // A null store selects the default in-memory store; ACCEPT_ALL keeps cookies from every
        // host.
        cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        // Install as default cookie handler
        CookieHandler.setDefault(cookieManager);
        // Restores a login saved by an earlier session, so requests carry credentials right after
        // construction.
        if (preferenceService.containsCredentials()) {
            setAuthorization(preferenceService.getLogin(), preferenceService.getPassword());
        }
        final String pass = preferenceService.getCryptoKey();
        if (pass != null) {
            setPassphrase(pass);
        }
    }

    private String buildXDeviceId() {
        // For example, device id "abc" on model "X1" gives "abc;X1".
        final String xDeviceId = getDeviceID() + ";" + Build.MODEL;
        ShareBoxLogger.d(this, "xDeviceId: " + xDeviceId);
        return xDeviceId;
    }

    private String buildAuthorization() {
        try {
            final String auth = login + ":" + password;
            // NO_WRAP keeps the base64 text on a single line, as a header value needs; login "a"
            // and password "b" encode "a:b" to "Basic YTpi".
            return "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public String buildCompleteURL(final String uri) {
        if (uri == null) {
            throw new IllegalArgumentException("URI is null");
        }
        // The two parts are joined with no separator added, so with a base of ".../api" the uri
        // must start with "/", as in "/files".
        return configuration.baseUrl + uri;
    }

    public void setAuthorization(final String login, final String passwd) {
        this.login = login;
        this.password = passwd;
    }

    public void setPassphrase(final String passphrase) {
        this.passphrase = passphrase;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Returns to an anonymous state and also drops cookies from the shared default store.
     */
    public void clear() {
        login = null;
        password = null;
        passphrase = null;
        // Clear all cookies
        cookieManager.getCookieStore().removeAll();
    }

    public HttpRequest configure(final HttpRequest httpsRequest) {
        // Shares the static helper, so callers without an instance can attach the same
        // credentials.
        configureAuth(httpsRequest, login, password, passphrase);
        // The device id is worked out again for each request and may read TelephonyManager and
        // preferences each time.
        httpsRequest.header("X-DeviceId", buildXDeviceId());
        httpsRequest.header("Accept-Language", Locale.getDefault().getLanguage());
        httpsRequest.userAgent(configuration.userAgent);
        if (DEBUG) {
            // Longer timeout when debugging
            httpsRequest.readTimeout(60000);
        } else {
            httpsRequest.readTimeout(DEFAULT_HTTP_READ_TIMEOUT);
        }
        httpsRequest.connectTimeout(DEFAULT_HTTP_CONNECT_TIMEOUT);

        return httpsRequest;
    }

    /**
     * Basic auth is added only when both login and password are non-null; a partial pair sends no
     * Authorization header.
     */
    public static void configureAuth(final HttpRequest httpsRequest, String login, String password, String passphrase) {
        if (login != null && password != null) {
            httpsRequest.basic(login, password);
        }
        if (passphrase != null) {
            httpsRequest.header("X-Passphrase", passphrase);
        }
    }

    /**
     * Gives the same headers as configure, as a plain map for code that does not use HttpRequest,
     * so Authorization is built by hand here.
     */
    public Map<String, String> computeHeaders() {
        final HashMap<String, String> headers = new HashMap<String, String>();
        if (login != null && password != null) {
            headers.put("Authorization", buildAuthorization());
        }
        if (passphrase != null) {
            headers.put("X-Passphrase", passphrase);
        }
        // Headers
        headers.put("X-DeviceId", buildXDeviceId());
        headers.put("Accept-Language", Locale.getDefault().getLanguage());
        headers.put("User-Agent", configuration.userAgent);
        final List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
        final StringBuilder sb = new StringBuilder();
        for (HttpCookie cookie : cookies) {
            sb.append(cookie.getName());
            sb.append("=");
            sb.append(cookie.getValue());
            sb.append("; ");
        }
        // Each cookie adds "name=value; ", so two cookies give "a=1; b=2; " with a trailing
        // separator; an empty store gives "".
        headers.put("Cookie", sb.toString());
        return headers;
    }

    public HttpRequest post(final String uri) {
        return configure(HttpRequest.post(buildCompleteURL(uri)));
    }

    public HttpRequest get(final String uri) {
        return configure(HttpRequest.get(buildCompleteURL(uri)));
    }

    public HttpRequest put(final String uri) {
        return configure(HttpRequest.put(buildCompleteURL(uri)));
    }

    public HttpRequest delete(final String uri) {
        return configure(HttpRequest.delete(buildCompleteURL(uri)));
    }

    public void check(final HttpRequest request) throws AdvHttpException {
        ShareBoxLogger.d(this, "--> " + request);
        boolean ok = false;
        int responseCode;
        try {
            // Calling code() is what sends the request; any failure there is wrapped, and only
            // codes 200 to 299 count as success.
            responseCode = request.code();
            ok = HttpURLConnection.HTTP_OK <= responseCode && responseCode < HttpURLConnection.HTTP_MULT_CHOICE;
        } catch (Exception e) {
            ShareBoxLogger.w(this, "code thrown an exception:" + e.getMessage());
            throw createHttpException(request, e);
        }
        // Log
        ShareBoxLogger.d(this, "<-- " + request.toString() + " [" + responseCode + "]");
        if (!ok) {
            throw createHttpException(request, null);
        }
    }

    /**
     * @param builder
     * @return request
     */
    public HttpRequest checkAndRepeat(HttpRequestBuilder builder) {
        // Allows one retry, so at most two attempts.
        return checkAndRepeat(builder, 1);
    }

    /**
     * @param builder
     * @param repeat
     * @return request
     */
    @SneakyThrows
    public HttpRequest checkAndRepeat(HttpRequestBuilder builder, int repeat) {
        // A new request is built for each attempt because a sent HttpRequest cannot be reused, so
        // the builder must return a fresh request on every call.
        final HttpRequest request = builder.build();
        try {

            ShareBoxLogger.d(this, "--> " + request);
            boolean ok = false;
            int responseCode;

            try {
                responseCode = request.code();
                ok = HttpURLConnection.HTTP_OK <= responseCode && responseCode < HttpURLConnection.HTTP_MULT_CHOICE;
            } catch (Exception e) {
                ShareBoxLogger.w(this, "code thrown an exception:" + e.getMessage());
                throw createHttpException(request, e);
            }
            // Log
            ShareBoxLogger.d(this, "<-- " + request.toString() + " [" + responseCode + "]");
            if (!ok) {
                throw createHttpException(request, null);
            }
        } catch (HttpRequest.HttpRequestException e) {
            // A retry happens only when repeat is above zero and the exception's cause is a
            // SocketTimeoutException; any other case fails at once with the wrapped exception.
            if (repeat <= 0 || e.getCause() == null || !(e.getCause() instanceof SocketTimeoutException)) {
                throw createHttpException(request, e);
            }
            // POST and DELETE are not resent, so a request the server may already have applied is
            // not delivered twice: their timeout fails the request.
            if (isRepeatableRequest(request)) {
                ShareBoxLogger.w(this, "repeat request "+request);
                // Each recursion lowers the budget; with repeat 1, the second attempt runs with 0,
                // and a timeout in that attempt is final.
                return checkAndRepeat(builder, repeat - 1);
            }
            throw createHttpException(request, e);
        }

        return request;
    }

    /**
     * Test if request can be repeated (to avoid multiple deliveries)
     * @param request
     * @return if the request can be repeated
     */
    private boolean isRepeatableRequest(final HttpRequest request) {
        // The method is read from the underlying connection, which holds the verb the request was
        // built with.
        String method = request.getConnection().getRequestMethod();
        return "GET".equals(method) || "PUT".equals(method) || "HEAD".equals(method);
    }

    @SuppressLint("MissingPermission")
    public String getDeviceID() {
        String deviceId = null;
        try {
            // Without phone-state permission this can throw SecurityException, which is caught so
            // the code falls back to the stored identifier.
            deviceId = telephonyManager.getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                return deviceId;
            }
        } catch (SecurityException ex) {
            ShareBoxLogger.d(this, "can't get telephonyManager.getDeviceId()");
        }

        // ANDROID_ID is read only when no identifier is stored yet; later calls return the same
        // cached value.
        if (TextUtils.isEmpty(preferenceService.getUniqueIdentifier())) {
            deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            preferenceService.setUniqueIdentifier(deviceId);
        }
        return preferenceService.getUniqueIdentifier();
    }

    private AdvHttpException createHttpException(HttpRequest request, Exception e) {
        AdvHttpException advHttpException = new AdvHttpException(e, request);
        // Method and URL are copied onto the exception so error handlers can report which call
        // failed.
        advHttpException.setRequestMethod(request.getConnection().getRequestMethod());
        advHttpException.setRequestUrl(request.getConnection().getURL().toString());
        return advHttpException;
    }

}
