package web.http.server;

import java.io.IOException;
import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * NanoHTTPD with the two response builders the image server uses.
 */
public class HttpServer extends NanoHTTPD {

    public HttpServer(String host, int port) {
        super(host, port);
    }

    /** A response of the stream's bytes; the streams given here hold all their bytes in memory. */
    public Response createResponse(Response.IStatus status, String mimeType, InputStream data) {
        int length;
        try {
            length = data == null ? 0 : data.available();
        } catch (IOException e) {
            length = 0;
        }
        return newFixedLengthResponse(status, mimeType, data, length);
    }

    public Response createTextResponse(Response.IStatus status, String mimeType, String text) {
        return newFixedLengthResponse(status, mimeType, text);
    }
}
