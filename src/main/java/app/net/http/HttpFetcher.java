/*
 * Blocking HTTP helpers over OkHttp. Each method checks the url with HttpUrl.parse, builds a
 * request (a POST with a JSON body for postJson, a GET otherwise), runs it with execute() on the
 * caller's thread and reads the body only on a 2xx response. Invalid urls and failures map to
 * different results per method: an exception, null, an empty string or 0.
 */
package app.net.http;

import ptp.error.CommandException;
import ptp.error.DataException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers that share one client, built once in the static block.
 */
public final class HttpFetcher {

    private static OkHttpClient client;
    private static final MediaType jsonMediaType;

    static {
        OkHttpClient.Builder b = new OkHttpClient.Builder();
        // Reads and writes give up after 10 s and connecting after 15 s; a timeout surfaces as an
        // IOException from execute or from reading the body.
        b.readTimeout(10L, TimeUnit.SECONDS);
        b.writeTimeout(10L, TimeUnit.SECONDS);
        b.connectTimeout(15L, TimeUnit.SECONDS);
        client = b.build();
        jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    }

    /**
     * An invalid url (HttpUrl.parse returns null) or a failed call throws CommandException. A failure while
     * reading the body throws DataException. A non-success response returns "" instead of
     * throwing.
     */
    public static String postJson(final String url, final String json) throws DataException, CommandException {
        if (HttpUrl.parse(url) == null) {
            throw new CommandException("not valid url");
        }
        final Request.Builder builder = new Request.Builder();
        builder.url(url);
        // The charset in the media type decides how the JSON string is encoded into bytes.
        builder.post(RequestBody.create(HttpFetcher.jsonMediaType, json));
        final Request request = builder.build();
        try {
            final Response response = HttpFetcher.client.newCall(request).execute();
            try {
                if (response.isSuccessful()) {
                    // string() reads the whole body into memory and closes it. An IOException here
                    // becomes DataException, which the outer catch does not take because it is not
                    // an IOException.
                    return response.body().string();
                }
                // Closing releases the connection; the caller gets "" for a non-2xx reply, the
                // same as for an empty body.
                response.close();
                return "";
            } catch (IOException ex) {
                throw new DataException(ex.getMessage());
            }
        } catch (IOException ex2) {
            throw new CommandException(ex2.getMessage());
        }
    }

    /**
     * Returns null for an invalid url or a non-2xx reply; transport errors propagate as
     * IOException.
     */
    public static byte[] fetchBytes(final String url) throws IOException {
        if (HttpUrl.parse(url) == null) {
            return null;
        }
        final Request.Builder builder = new Request.Builder();
        builder.url(url);
        final Request request = builder.build();

        final Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().bytes();
        }
        response.close();
        return null;
    }

    public static long fetchContentLength(final String url) {
        // The null test comes first so HttpUrl.parse is never called with null.
        if (url == null || HttpUrl.parse(url) == null) {
            return 0L;
        }

        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Request request = builder.build();

        Response response = null;
        // Any exception from the call, including a timeout, is swallowed: the finally still closes
        // any received response and 0 is returned.
        try {
            response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                // contentLength() is -1 when the server sends no length, and that -1 is returned
                // as is.
                return response.body().contentLength();
            }
        } catch (final Exception ignored) {
        } finally {
            // response stays null when the call itself threw.
            if (response != null) {
                response.close();
            }
        }

        return 0L;
    }

    public static InputStream openStream(final String url) throws IOException {
        if (HttpUrl.parse(url) == null) {
            return null;
        }
        final Request.Builder builder = new Request.Builder();
        builder.url(url);
        final Request request = builder.build();
        final Response response = HttpFetcher.client.newCall(request).execute();
        if (response.isSuccessful()) {
            // The open stream goes to the caller, who owns it and must close it to free the
            // connection; the response is closed here only for a non-2xx reply.
            return response.body().byteStream();
        }
        response.close();
        return null;
    }

    /**
     * Like fetchBytes but returns "" instead of null; IOException propagates as is rather than
     * being wrapped as in postJson.
     */
    public static String fetchText(final String url) throws IOException {
        if (HttpUrl.parse(url) == null) {
            return "";
        }
        final Request.Builder builder = new Request.Builder();
        builder.url(url);
        final Request request = builder.build();
        final Response response = client.newCall(request).execute();
        if (response.isSuccessful()) {
            return response.body().string();
        }
        response.close();
        return "";
    }

}
