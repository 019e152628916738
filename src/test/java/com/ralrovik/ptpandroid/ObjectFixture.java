/*
 * Supplies PtpManager with a PtpSession built as a dynamic proxy over three maps keyed by object
 * handle: bytes, thumbnails and infos. add fills all three, while tests may fill one map alone to
 * model a camera that lists an object but answers no info for it. attach writes the proxy into the
 * manager's PtpSession fields by reflection. The maps are read on each call, so entries added
 * after attach are seen. Calls the proxy has no case for throw UnsupportedOperationException.
 */
package com.ralrovik.ptpandroid;

import android.os.Parcel;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import ptp.error.DataException;
import ptp.stream.DataWriter;

/**
 * Test fixture: a session holding objects in memory (the PtpSession members the object code
 * uses; others throw), and a manager joined to it.
 */
public class ObjectFixture {

    /**
     * LinkedHashMap keeps insertion order, so getObjectHandles lists handles in the order they
     * were added.
     */
    final Map<Integer, byte[]> data = new LinkedHashMap<>();
    final Map<Integer, byte[]> thumbs = new LinkedHashMap<>();
    final Map<Integer, Info> infos = new LinkedHashMap<>();

    public void add(int handle, String name, byte[] bytes, byte[] thumb) {
        data.put(handle, bytes);
        thumbs.put(handle, thumb);
        infos.put(handle, new Info(name, bytes.length));
    }

    /** Joins the session to the manager through the manager's session field. */
    public void attach(PtpManager manager) throws Exception {
        // Sets every field of type PtpSession, each to its own new proxy over the same maps.
        for (Field f : PtpManager.class.getDeclaredFields()) {
            if (f.getType() == PtpSession.class) {
                f.setAccessible(true);
                f.set(manager, session());
            }
        }
    }

    PtpSession session() {
        return (PtpSession) Proxy.newProxyInstance(PtpSession.class.getClassLoader(), new Class<?>[]{PtpSession.class}, (proxy, m, a) -> {
            switch (m.getName()) {
                case "isConnected": return true;
                // A new list each time, so changes to the returned list leave data's keys alone.
                case "getObjectHandles": return new ArrayList<>(data.keySet());
                // A handle with no info answers null.
                case "getObjectInfo": return infos.get(a[0]);
                case "readThumbnail": return thumbs.get(a[0]);
                case "createObjectWriter": return null;
                case "downloadObject": {
                    // Writes the whole object in one call to the writer passed as the third
                    // argument: total length, offset 0, all bytes.
                    byte[] bytes = data.get(a[0]);
                    ((DataWriter) a[2]).write(0, bytes.length, 0, bytes, 0, bytes.length);
                    return null;
                }
                // Reads the string and then the long, the same order writeToParcel writes them.
                case "createFromParcel": return new Info(((Parcel) a[0]).readString(), ((Parcel) a[0]).readLong());
                case "getPartialObject": {
                    byte[] bytes = data.get(a[0]);
                    if (bytes == null) throw new DataException("no object");
                    // a[1] is the offset and a[2] the length asked for, clamped to the bytes left.
                    // For a 128-byte object, offset 120 and length 16 write 8 bytes.
                    int offset = (Integer) a[1];
                    ((DataWriter) a[3]).write(0, bytes.length, offset, bytes, offset, Math.min((Integer) a[2], bytes.length - offset));
                    return null;
                }
                default: throw new UnsupportedOperationException(m.getName());
            }
        });
    }

    /**
     * Only the name and size vary; every other getter returns a fixed value, with isImage always
     * true.
     */
    static class Info implements PtpObjectInfo {
        final String name;
        final long size;

        Info(String name, long size) {
            this.name = name;
            this.size = size;
        }

        @Override public String getFileName() { return name; }
        @Override public void writeToParcel(Parcel out) { out.writeString(name); out.writeLong(size); }
        @Override public boolean isImage() { return true; }
        @Override public Date getCaptureDate() { return new Date(0); }
        @Override public boolean isProtected() { return false; }
        @Override public int getParentHandle() { return 0; }
        @Override public String getDescription() { return name; }
        @Override public short getFormatCode() { return 0x3000; }
        @Override public int getStorageId() { return 0x10001; }
        @Override public long getSize() { return size; }
    }
}
