/*
 * Answers HTTP GET requests that name a camera object handle. For a handle the PtpManager reports
 * as valid, serve works out the file name, size and MIME type. servePartialObject then parses the
 * Range header, asks the manager for one capped chunk, and blocks on a shared monitor until a
 * callback delivers the bytes. Any other handle falls back to the manager's bitmap cache,
 * re-encoded as JPEG at a quality read from default shared preferences. Read failures inside a
 * range request give a FORBIDDEN text reply; other failures and non-GET requests give null.
 */
package com.ralrovik.ptpandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.exif.tiff.PtpPacket;

import web.http.server.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * HTTP server that serves camera objects in byte ranges and cached bitmaps as JPEG.
 */
public class PtpImageServer extends HttpServer {

  public PtpImageServer(Context context, PtpManager source, String host, int port) {
    super(host, port);
    this.source = source;
    // Preferences come from the application context, and the passed context itself is not stored.
    this.prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
  }

  /**
   * Monitor used both to serialize partial reads and to let the data callback wake the waiting
   * request.
   */
  private final Object lock = new Object();
  private PtpManager source;
  private SharedPreferences prefs;

  /**
   * Generate response from jpeg bitmap.  If failed, returns null.
   */
  private Response jpegResponse(Bitmap bm) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // Quality is read on every call, so a changed preference applies to the next image; it is 85
    // when unset.
    int quality = prefs.getInt("prefJpegQualityInt", 85);
    Log.d("GridActivity", "" + quality);
    // A null bitmap and a failed compress both yield null, which serve returns unchanged.
    if (bm != null && bm.compress(Bitmap.CompressFormat.JPEG, quality, stream)) {
      return createResponse(Response.Status.OK, "image/jpg", new ByteArrayInputStream(stream.toByteArray()));
    } else {
      return null;
    }
  }

  private Response inlineFileResponse(Response.Status status, String mimeType, String fileName, InputStream rawStream) {
    Response resp = createResponse(status, mimeType, rawStream);
    resp.addHeader("Accept-Ranges", "bytes");
    resp.addHeader("Content-Disposition", "inline; filename=" + fileName);
    return resp;
  }

  private Response attachmentResponse(Response.Status status, String type, String file, String answer) {
    Response resp = createTextResponse(status, type, answer);
    resp.addHeader("Accept-Ranges", "bytes");
    resp.addHeader("Content-Disposition", "attachment; filename=\"" + file + "\"");
    return resp;
  }

  /**
   * Serves the requested range of the object, at most 512 KiB of it from the range start.
   */
  private Response servePartialObject(Map<String, String> headers, int handle, long totalSize, String mimeType, String fileName) {
    Log.d("NanoHttpd", "servePartObject: " + handle);
    try {
      // The ETag is the handle in hex, so it is the same for every range of one object.
      final String etag = PtpPacket.intToHex(handle);
      long startFrom = 0;
      long endAt = -1;
      String range = headers.get("range");
      if (range != null) {
        if (range.startsWith("bytes=")) {
          range = range.substring("bytes=".length());
          int minus = range.indexOf('-');
          try {
            // Only the start-end form with a non-empty start is used. "bytes=100-199" gives 100
            // and 199. "bytes=100-" sets startFrom to 100; the empty end fails to parse, so endAt
            // stays -1. "bytes=-500" has its dash at index 0 and keeps the defaults 0 and -1.
            if (minus > 0) {
              startFrom = Long.parseLong(range.substring(0, minus));
              endAt = Long.parseLong(range.substring(minus + 1));
            }
          } catch (NumberFormatException ignored) {
          }
        }
      }
      Response resp;
      // Example: with totalSize 1000 and startFrom 1000, the reply is 416 with Content-Range bytes
      // 0-0/1000.
      if (startFrom >= totalSize) {
        // requested range not satisfiable
        resp = attachmentResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", fileName, "");
        resp.addHeader("Content-Range", "bytes 0-0/" + totalSize);
        resp.addHeader("ETag", etag);
      } else {
        // An open or too-large end becomes the last byte: with totalSize 1000, an endAt of -1 or
        // 5000 both become 999.
        if (endAt < 0 || endAt >= totalSize) {
          endAt = totalSize - 1;
        }
        // Cap the chunk at 512 KiB and keep the length non-negative.
        long newLen = endAt - startFrom + 1;
        if (newLen < 0) {
          newLen = 0;
        }
        // Example: totalSize 2000000 with start 0 gives newLen 2000000, which is capped to 524288,
        // so the client receives bytes 0-524287 and must ask again for the rest.
        final long dataLen = newLen > 524288L ? 524288L : newLen;
        Log.d("NanoHttpd", "" + startFrom);
        // Each request waits for its own bytes; requests served at the same time share the lock.
        final byte[][] pending = new byte[1][];
        final boolean[] received = {false};
        // The callback takes this same monitor. wait releases it, so a callback on another thread
        // can run. If the callback runs on this thread during requestPartialBytes, the reentrant
        // monitor lets it in and received is already true before the loop.
        synchronized (lock) {
          source.requestPartialBytes(handle, (int) startFrom, (int) dataLen, bytes -> {
            synchronized (lock) {
              pending[0] = bytes;
              received[0] = true;
              lock.notifyAll();
            }
          });
          // Looping on the flag guards against spurious wakeups and against notifyAll calls meant
          // for other requests.
          while (!received[0]) {
            lock.wait();
          }
        }
        // No bytes (the read failed) throw here and are answered FORBIDDEN below.
        ByteArrayInputStream pendingStream = new ByteArrayInputStream(pending[0]);
        // The Content-Range end uses the bytes actually returned, which can be fewer than dataLen:
        // 300 bytes read from start 100 give bytes 100-399/total.
        int pendingLength = pending[0].length;
        resp = inlineFileResponse(Response.Status.PARTIAL_CONTENT, mimeType, fileName, pendingStream);
        resp.addHeader("Content-Length", "" + pendingLength);
        resp.addHeader("Content-Range", "bytes " + startFrom + "-" +
            (pendingLength + startFrom - 1) + "/" + totalSize);
        resp.addHeader("ETag", etag);
        pendingStream.close();
      }
      return resp;
    } catch (Exception e) {
      // Any exception, including an interrupted wait, becomes a 403 text reply.
      return attachmentResponse(Response.Status.FORBIDDEN, "text/plain", fileName, "FORBIDDEN: Reading file failed.");
    }
  }

  /**
   * Serves an object in byte ranges, or else its cached bitmap as JPEG.
   * The handle comes from the "handle" parameter, or else from the path.
   */
  @Override
  public Response serve(String url, Method method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {
    // Only GET is answered; other methods, and GET paths that fall through, return null.
    if (method.equals(Method.GET)) {
      if (url.startsWith("/")) {
        url = url.substring(1);
      }
      try {
        Integer handle;
        // The handle query parameter takes precedence over the path: a path of "/123" with no
        // parameter becomes "123" and then handle 123. A non-numeric value throws and gives null.
        if (parms.containsKey("handle")) {
          handle = Integer.parseInt(parms.get("handle"));
        } else {
          handle = Integer.valueOf(url);
        }
        if (source.isObjectValid(handle)) {
          // Serve the object's bytes in ranges
          PtpObjectInfo info = source.getObjectInfo(handle);
          long totalSize = info.getSize();
          String fileName = info.getFileName();
          // The extension is everything after the first dot, so "A.B.JPG" gives "B.JPG" and a name
          // with no dot gives none.
          int dotIdx = fileName.indexOf('.');
          String ext = dotIdx >= 0 ? fileName.substring(dotIdx + 1) : null;
          MimeTypeMap mime = MimeTypeMap.getSingleton();
          String mimeType = ext != null ? mime.getMimeTypeFromExtension(ext) : null;
          if (mimeType == null) {
            mimeType = "video/*";
          }
          return servePartialObject(headers, handle, totalSize, mimeType, fileName);
        } else {
          // Otherwise, serve thumbnail
          Bitmap bm = source.getBitmapFromCache(handle);
          if (bm != null) {
            return jpegResponse(bm);
          }
        }
      } catch (Exception e) {
        return null;
      }
    }
    return null;
  }
}
