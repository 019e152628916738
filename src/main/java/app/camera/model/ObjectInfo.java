/*
 * Describes one content item by its URLs, flags and creation time, and turns its movie, raw or
 * other file into a PtpObjectInfo. Each create method passes that file's name, URL and a format
 * code to describe, which asks HttpFetcher for the content length right away, so building an info
 * costs a network request. The returned object reads the protected flag, creation text and date
 * from this item each time it is asked, while name, format and size are fixed when it is made.
 */
package app.camera.model;

import android.os.Parcel;

import com.ralrovik.ptpandroid.PtpObjectInfo;

import java.util.Date;

import app.net.http.HttpFetcher;

/**
 * One item of the camera's content list, with its still, raw and movie files.
 */
public class ObjectInfo {
    public String contentKind;    // "still", "movie_..."
    public String thumbnailUrl;
    public String largeUrl;       // large image URL
    public String uri;            // content uri
    public int fileNumber;
    public boolean isProtected;
    public boolean hasMovie;      // a movie: its file is movieName/movieUrl
    public String movieName;
    public String movieUrl;
    public boolean hasRaw;        // has a raw file: rawName/rawUrl
    public String rawName;
    public String rawUrl;
    public boolean hasFile;       // has a non-raw file: fileName/fileUrl
    public String fileName;
    public String fileUrl;
    public String createdTime;    // as sent
    public Date createdDate;

    public PtpObjectInfo createMovieInfo() {
        return describe(movieName, movieUrl, (short) 0x300B);
    }

    public PtpObjectInfo createRawInfo() {
        return describe(rawName, rawUrl, (short) 0xB101);
    }

    public PtpObjectInfo createFileInfo() {
        return describe(fileName, fileUrl, (short) 0x3801);
    }

    /**
     * The size is fetched here once, not in getSize or writeToParcel, so both always report the
     * same figure.
     */
    private PtpObjectInfo describe(final String name, final String url, final short format) {
        final long size = HttpFetcher.fetchContentLength(url);
        return new PtpObjectInfo() {
            @Override
            public String getFileName() {
                return name;
            }

            @Override
            public void writeToParcel(Parcel out) {
                // Written in this order: name, protected as 1 or 0, format code widened to int,
                // creation text, size; a reader of the parcel has to follow the same order.
                out.writeString(name);
                out.writeInt(isProtected ? 1 : 0);
                out.writeInt(format);
                out.writeString(createdTime);
                out.writeLong(size);
            }

            @Override
            public boolean isImage() {
                // Only the movie format counts as not an image, so raw and other files both report
                // true.
                return format != 0x300B;
            }

            @Override
            public Date getCaptureDate() {
                return createdDate;
            }

            @Override
            public boolean isProtected() {
                return isProtected;
            }

            @Override
            public int getParentHandle() {
                return 0;
            }

            @Override
            public String getDescription() {
                return createdTime;
            }

            @Override
            public short getFormatCode() {
                return format;
            }

            @Override
            public int getStorageId() {
                return 0;
            }

            @Override
            public long getSize() {
                return size;
            }
        };
    }
}
