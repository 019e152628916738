package web.http.server;

import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * NanoHTTPD with the two response builders the image server uses.
 */
public class HttpServer extends NanoHTTPD {

    public HttpServer(String host, int port) {
        super(host, port);
    }

    protected Response createResponse(Response.Status status, String mimeType, InputStream data) {
        return newChunkedResponse(status, mimeType, data);
    }

    protected Response createTextResponse(Response.Status status, String mimeType, String text) {
        return newFixedLengthResponse(status, mimeType, text);
    }
}
