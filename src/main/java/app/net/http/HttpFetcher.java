package app.net.http;

import ptp.error.CommandException;
import ptp.error.DataException;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import h.a0;
import h.s;
import h.u;
import h.v;
import h.y;
import h.z;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Static helpers that share one client, built once in the static block. Every call goes through
 * FirebasePerfOkHttpClient.execute, so each request is traced by Firebase Performance.
 */
public final class HttpFetcher {

    private static v client;
    private static final u jsonMediaType;

    static {
        v.b_2 b = new v.b_2();
        b.b(10L, TimeUnit.SECONDS);
        b.c(10L, TimeUnit.SECONDS);
        b.a(15L, TimeUnit.SECONDS);
        v client = b.a();
        HttpFetcher.client = client;
        jsonMediaType = u.b("application/json; charset=utf-8");
    }

    /**
     * An invalid url (s.e returns null) or a failed call throws CommandException. A failure while
     * reading the body throws DataException. A non-success response returns "" instead of
     * throwing.
     */
    public static String postJson(final String url, final String json) throws DataException, CommandException {
        if (s.e(url) == null) {
            throw new CommandException("not valid url");
        }
        final y.a_2 builder = new y.a_2();
        builder.b(url);
        builder.a(z.a(HttpFetcher.jsonMediaType, json));
        final y request = builder.a();
        try {
            final a0 execute = FirebasePerfOkHttpClient.execute(HttpFetcher.client.a(request));
            // This inner catch covers only the body read, so read failures become DataException
            // rather than CommandException.
            try {
                if (execute.p()) {
                    return execute.a().p();
                }
                return "";
            } catch (IOException ex) {
                throw new DataException(ex.getMessage());
            }
        } catch (IOException ex2) {
            throw new CommandException(ex2.getMessage());
        }
    }

    /**
     * Returns null for an invalid url and for a non-success response, so callers must check for
     * null. IOException from the call propagates.
     */
    public static byte[] fetchBytes(final String url) throws IOException {
        if (s.e(url) == null) {
            return null;
        }
        final y.a_2 builder = new y.a_2();
        builder.b(url);
        final y request = builder.a();

        final a0 execute = FirebasePerfOkHttpClient.execute(client.a(request));
        if (execute.p()) {
            return execute.a().b();
        }
        return null;
    }

    /**
     * Never throws. Returns 0 for a null or invalid url, a non-success response, or any exception,
     * so 0 does not mean the body is empty.
     */
    public static long fetchContentLength(final String url) {
        // The null test comes first so s.e is never called with null.
        if (url == null || s.e(url) == null) {
            return 0L;
        }

        y.a_2 requestB = new y.a_2();
        requestB.b(url);
        y requestHTTP = requestB.a();

        a0 execute = null;
        try {
            execute = FirebasePerfOkHttpClient.execute(client.a(requestHTTP));
            if (execute.p()) {
                return execute.a().c();
            }
        } catch (final Exception ignored) {
        } finally {
            // execute stays null when the call itself threw.
            if (execute != null) {
                execute.close();
            }
        }

        return 0L;
    }

    /**
     * Returns null for an invalid url or a non-success response. IOException propagates.
     */
    public static InputStream openStream(final String url) throws IOException {
        if (s.e(url) == null) {
            return null;
        }
        final y.a_2 builder = new y.a_2();
        builder.b(url);
        final y request = builder.a();
        final a0 execute = FirebasePerfOkHttpClient.execute(HttpFetcher.client.a(request));
        if (execute.p()) {
            return execute.a().a();
        }
        return null;
    }

    /**
     * Returns "" for an invalid url or a non-success response, as postJson does. IOException
     * propagates.
     */
    public static String fetchText(final String url) throws IOException {
        if (s.e(url) == null) {
            return "";
        }
        final y.a_2 builder = new y.a_2();
        builder.b(url);
        final y request = builder.a();
        final a0 execute = FirebasePerfOkHttpClient.execute(client.a(request));
        if (execute.p()) {
            return execute.a().p();
        }
        return "";
    }

}
