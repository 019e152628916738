package app.camera.model;

import android.os.Parcel;

import com.ralrovik.ptpandroid.PtpObjectInfo;

import java.util.Date;

import app.net.http.HttpFetcher;

/**
 * One item of the camera's content list, with its still, raw and movie files.
 */
public class ObjectInfo {
    public String objectFormat;   // contentKind: "still", "movie_..."
    public String largeName;      // thumbnail URL
    public String altName;        // large image URL
    public String originalName;   // content uri
    public int fileNumber;
    public boolean compressed;    // protected
    public boolean selected;      // a movie: its file is thumbName/thumbPath
    public String thumbName;
    public String thumbPath;
    public boolean hidden;        // has a raw file: largeName2/largePath
    public String largeName2;
    public String largePath;
    public boolean writable;      // has a non-raw file: fileName/filePath
    public String fileName;
    public String filePath;
    public String creator;        // createdTime as sent
    public Date modified;

    public PtpObjectInfo createThumbInfo() {
        return describe(thumbName, thumbPath, (short) 0x300B);
    }

    public PtpObjectInfo createLargeInfo() {
        return describe(largeName2, largePath, (short) 0xB101);
    }

    public PtpObjectInfo createFileInfo() {
        return describe(fileName, filePath, (short) 0x3801);
    }

    private PtpObjectInfo describe(final String name, final String url, final short format) {
        final long size = HttpFetcher.fetchContentLength(url);
        return new PtpObjectInfo() {
            @Override
            public String getFileName() {
                return name;
            }

            @Override
            public void writeToParcel(Parcel out) {
                out.writeString(name);
                out.writeInt(compressed ? 1 : 0);
                out.writeInt(format);
                out.writeString(creator);
                out.writeLong(size);
            }

            @Override
            public boolean isImage() {
                return format != 0x300B;
            }

            @Override
            public Date getCaptureDate() {
                return modified;
            }

            @Override
            public boolean isProtected() {
                return compressed;
            }

            @Override
            public int getParentHandle() {
                return 0;
            }

            @Override
            public String getDescription() {
                return creator;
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
