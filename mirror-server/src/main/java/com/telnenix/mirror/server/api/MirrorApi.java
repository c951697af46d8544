/*
 * Wraps each call to the remote licensing service in a static method built on the Apache
 * HttpClient fluent API: it builds a URL from the scheme and host chosen by build configuration,
 * sets a 2-second connect and socket timeout, and runs the request through the shared Connections
 * executor. License and MAC calls hand back the raw HttpResponse for the caller to inspect, trial
 * registration parses the body into a Trial, version and clock lookups fall back to a default on
 * I/O failure, and error and time-saved reports post form data. I/O failures are rethrown as
 * ApiConnectionException except where a default is returned or the error is only printed.
 */
package com.telnenix.mirror.server.api;

import com.google.common.base.Optional;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.telnenix.mirror.server.BuildConfig;
import com.telnenix.mirror.server.Connections;
import com.telnenix.mirror.server.ErrorReport;
import com.telnenix.mirror.server.MLogger;
import com.telnenix.mirror.server.Reporter;
import com.telnenix.mirror.server.StdoutLog;
import com.telnenix.mirror.server.VersionInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;

public class MirrorApi {

    /**
     * Milliseconds, used for both the connect and the socket timeout of every request.
     */
    private static final int CONNECTION_TIMEOUT = 2000;
    private static final String HOST = getHost();
    private static final String SCHEME = getScheme();
    /**
     * The %s slot takes the license key, which formatAndEncode URL-encodes before it is inserted.
     */
    private static final String POST_MAC_FORMAT =
            SCHEME + "://" + HOST + "/mirror-api/licenses/%s/macs";
    private static final String POST_TRIAL_URL =
            SCHEME + "://" + HOST + "/mirror-api/trials";
    private static final String GET_VERSION_URL =
            SCHEME + "://" + HOST + "/mirror-api/version";
    private static final String GET_LICENSE_FORMAT =
            SCHEME + "://" + HOST + "/mirror-api/licenses/%s";
    private static final String POST_ERROR_REPORT =
            SCHEME + "://" + HOST + "/mirror-api/errors";
    private static final String GET_CURRENT_MILLIS_URL =
            SCHEME + "://" + HOST + "/mirror-api/current-millis";
    private static final String POST_TIME_SAVED_URL =
            SCHEME + "://" + HOST + "/mirror-api/time-saved";

    /**
     * This instance knows the Trial adapter; the version and clock parsers below create a plain
     * Gson instead.
     */
    private static final Gson GSON;

    static {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Trial.class, new Trial.Deserializer());
        GSON = builder.create();
    }

    private static String getHost() {
        String host;
        if (BuildConfig.hasMirrorApiHost()) {
            host = BuildConfig.getMirrorApiHost();
        } else {
            // An explicitly configured host wins; otherwise debug builds use a local port and
            // release builds the public host.
            host = BuildConfig.isDebug() ? "localhost:3080" : "api.vendor.example";
        }
        return host;
    }

    private static String getScheme() {
        return BuildConfig.isDebug() ? "http" : "https";
    }

    /**
     * The response is returned whatever its status code, so the caller must check the status
     * itself; only transport and protocol errors become ApiConnectionException.
     */
    public static HttpResponse useMacWithLicense(String licenseKey, String mac) {
        String url = postMacUrl(licenseKey);
        Request postMac =
                Request.Post(url)
                        .bodyForm(new BasicNameValuePair("mac_address", mac))
                        .connectTimeout(CONNECTION_TIMEOUT)
                        .socketTimeout(CONNECTION_TIMEOUT);
        try {
            Response response = Connections.executor().execute(postMac);
            return response.returnResponse();
        } catch (ClientProtocolException e) {
            throw new ApiConnectionException(e);
        } catch (IOException e) {
            throw new ApiConnectionException(e);
        }
    }


    /**
     * Register a new trial with MirrorApi.  This only checks that the request succeeded;
     * the user should make sure that the required fields are present.
     */
    public static Trial registerNewTrial(String identifier, String name, String email, boolean subscribe) {
        JsonObject o = new JsonObject();
        o.add("identifier", new JsonPrimitive(identifier));
        o.add("name", new JsonPrimitive(name));
        o.add("email", new JsonPrimitive(email));
        o.add("subscribe", new JsonPrimitive(subscribe));
        String json = GSON.toJson(o);
        // The body is JSON built from a JsonObject, unlike the form-encoded bodies of the other
        // POST calls.
        Request registerTrial = Request.Post(POST_TRIAL_URL)
                .bodyString(json, ContentType.APPLICATION_JSON)
                .connectTimeout(CONNECTION_TIMEOUT)
                .socketTimeout(CONNECTION_TIMEOUT);

        try {
            Response response = Connections.executor().execute(registerTrial);
            // returnContent throws HttpResponseException, an IOException, for a status of 300 or
            // above, so an error reply from the server also ends as ApiConnectionException.
            String responseJson = response.returnContent().asString();
            // Parsing goes through Trial.Deserializer, registered in the static block.
            return GSON.fromJson(responseJson, Trial.class);
        } catch (IOException e) {
            throw new ApiConnectionException(e);
        }
    }

    /**
     * Like useMacWithLicense, this returns the raw response and leaves status handling and body
     * parsing to the caller.
     */
    public static HttpResponse getLicenseExpiry(String licenseKey) {
        String url = getLicenseUrl(licenseKey);
        Request getLicense =
                Request.Get(url)
                        .connectTimeout(CONNECTION_TIMEOUT)
                        .socketTimeout(CONNECTION_TIMEOUT);
        try {
            Response response = Connections.executor().execute(getLicense);
            return response.returnResponse();
        } catch (ClientProtocolException e) {
            throw new ApiConnectionException(e);
        } catch (IOException e) {
            throw new ApiConnectionException(e);
        }
    }

    public static HttpResponse submitErrorReport(ErrorReport report) {
        // The report supplies its own fields as FormParams, which bodyForm accepts as an Iterable
        // of name/value pairs.
        FormParams params = report.getFormParams();
        Request submitReport =
                Request.Post(POST_ERROR_REPORT)
                        .bodyForm(params)
                        .connectTimeout(CONNECTION_TIMEOUT)
                        .socketTimeout(CONNECTION_TIMEOUT);

        try {
            Response response = Connections.executor().execute(submitReport);
            return response.returnResponse();
        } catch (IOException e) {
            throw new ApiConnectionException(e);
        }
    }

    /**
     * Each argument is converted with toString and URL-encoded as UTF-8 before being substituted,
     * so a key such as "ab/cd" becomes "ab%2Fcd" and stays one path segment, and a space becomes
     * "+". A null argument becomes the literal text "null".
     */
    private static String formatAndEncode(String format, Object... params) {
        Object[] encoded = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            String s;
            try {
                s = p == null ? "null" : URLEncoder.encode(p.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                new MLogger(new Reporter()).logToFile("URL encoding problem", e);
                throw new IllegalStateException(e);
            }

            encoded[i] = s;
        }
        return String.format(format, encoded);
    }

    private static String getLicenseUrl(String licenseKey) {
        // The null check comes before formatting because formatAndEncode would otherwise turn a
        // null key into the literal path segment "null".
        if (licenseKey == null) {
            throw new IllegalArgumentException("licenseKey can't be null");
        }
        return formatAndEncode(GET_LICENSE_FORMAT, licenseKey);
    }

    private static String postMacUrl(String licenseKey) {
        if (licenseKey == null) {
            throw new IllegalArgumentException("licenseKey can't be null");
        }
        return formatAndEncode(POST_MAC_FORMAT, licenseKey);
    }

    /**
     * Only I/O and protocol failures fall back to NO_VERSION; a body that is not valid JSON makes
     * Gson throw an unchecked exception that is not caught here.
     */
    public static VersionInfo getLatestVersion() {
        try {
            Request getVersion =
                    Request.Get(GET_VERSION_URL)
                            .connectTimeout(CONNECTION_TIMEOUT)
                            .socketTimeout(CONNECTION_TIMEOUT);

            Executor exec = Connections.executor();
            String json = exec.execute(getVersion).returnContent().asString();

            return extractLatestVersion(json);
        } catch (ClientProtocolException e) {
            // Treated as no version available.
        } catch (IOException e) {
            // Treated as no version available.
        }
        return VersionInfo.NO_VERSION;
    }

    private static VersionInfo extractLatestVersion(String json) {
        // The anonymous subclass captures the generic type Map<String, VersionInfo>, which Gson
        // needs to build VersionInfo values rather than generic maps.
        Type t = new TypeToken<Map<String, VersionInfo>>() {}.getType();
        Map<String, VersionInfo> m = new Gson().fromJson(json, t);
        String key = "latest";
        // A reply without a "latest" key is treated the same as an unreachable server.
        if (m.containsKey(key)) {
            return m.get(key);
        }
        return VersionInfo.NO_VERSION;
    }

    public static Optional<Long> getCurrentTimeMillis() {
        try {
            Request getVersion =
                    Request.Get(GET_CURRENT_MILLIS_URL)
                            .connectTimeout(CONNECTION_TIMEOUT)
                            .socketTimeout(CONNECTION_TIMEOUT);

            Executor exec = Connections.executor();
            String json = exec.execute(getVersion).returnContent().asString();

            Type t = new TypeToken<Map<String, Long>>() {}.getType();
            Map<String, Long> m = new Gson().fromJson(json, t);
            String key = "currentMillis";
            // fromNullable also covers a reply whose "currentMillis" is JSON null, turning it into
            // absent instead of Optional.of(null), which would throw.
            return m.containsKey(key) ? Optional.fromNullable(m.get(key)) : Optional.<Long>absent();
        } catch (ClientProtocolException e) {
            // Treated as no time available.
        } catch (IOException e) {
            // Treated as no time available.
        }
        return Optional.absent();
    }

    /**
     * Fire-and-forget: nothing is returned, and a failure is only printed, never thrown to the
     * caller.
     */
    public static void timeSavedSingleShot(int savedSeconds) {
        FormParams params = new FormParams();
        params.add("savedSeconds", String.valueOf(savedSeconds));
        Request timeSaved = Request.Post(POST_TIME_SAVED_URL)
                .bodyForm(params)
                .connectTimeout(CONNECTION_TIMEOUT)
                .socketTimeout(CONNECTION_TIMEOUT);
        try {
            // discardContent consumes the response body so the connection can be released; a reply
            // of {"savedSeconds": 90} logs the posted value of 90.
            Connections.executor().execute(timeSaved).discardContent();
            StdoutLog.d("savedSeconds posted to MirrorApi: %d", savedSeconds);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
