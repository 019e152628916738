/*
 * Caches per-camera data in a SQLite database with four tables: object info, downloaded filenames,
 * thumbnails and EXIF, each keyed by object handle plus device id. Every query and write is scoped
 * to the deviceId field, so setDeviceId decides which camera's rows are read and tagged. The read
 * and write methods call ensureOpen first, which opens the database handles on first use. Object
 * info and EXIF are stored as Parcel-marshalled blobs and read back through a rewound Parcel. The
 * save methods insert and fall back to the matching update when the insert fails. refreshAndPrune
 * restamps the handles still present and then deletes stale rows.
 */
package com.ralrovik.ptpandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.util.Log;
import android.util.SparseArray;

import app.exif.ExifInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ObjectCache extends SQLiteOpenHelper {
    /**
     * Opened on first use by ensureOpen and closed in close; every query goes through readDb and
     * every insert, update and delete through writeDb.
     */
    private SQLiteDatabase readDb = null;
    private SQLiteDatabase writeDb = null;
    /**
     * Stored in the device column on every insert and bound as the last argument of every
     * selection, so rows of different cameras with the same handle never mix.
     */
    private String deviceId;

    /**
     * Both the stored timestamps and the reference time in refreshAndPrune come from this method
     * in the same text form, so SQLite's strftime parses both the same way and any time-zone
     * offset cancels when they are subtracted.
     */
    private String currentTimestamp() {
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return sdf.format(new Date());
    }

    /**
     * Writes count comma-separated placeholders; for example, count 3 gives "?,?,?". Callers wrap
     * it in try/catch because it throws when count is below 1.
     */
    private void appendPlaceholders(StringBuilder sb, int count) {
        if (count < 1) throw new RuntimeException("No placeholders");
        sb.append("?");
        for (int i=1; i<count; i++) sb.append(",?");
    }

    private void ensureOpen() {
        if (readDb == null) readDb = getReadableDatabase();
        if (writeDb == null) writeDb = getWritableDatabase();
    }

    /**
     * Builds "handle IN(?,…) AND device=?" with one placeholder per handle and decodes each
     * matching blob with creator into objectInfos, keyed by handle. Handles with no cached row are
     * left absent. The return value is the number of rows decoded; for example, handles [5, 9]
     * with only 9 cached bind ["5", "9", deviceId] and return 1.
     */
    public int loadObjectInfos(List<Integer> handles, SparseArray<PtpObjectInfo> objectInfos, PtpObjectInfoCreator creator) {
        // Returns before opening the database, and before appendPlaceholders, which would throw
        // for zero placeholders.
        if (handles.size() == 0) return 0;
        int nrRetrieved = 0;
        ensureOpen();
        String[] projection = {Fields.HANDLE, Fields.INFO};
        String selection;
        try {
            StringBuilder whereClause = new StringBuilder();
            whereClause.append(Fields.HANDLE).append(" IN(");
            appendPlaceholders(whereClause, handles.size());
            whereClause.append(") AND ").append(Fields.DEVICE).append("=?");

            selection = whereClause.toString();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return nrRetrieved;
        }
        // One slot per handle plus a last slot for deviceId, matching the final "device=?"
        // placeholder.
        String[] selectionArgs = new String[handles.size()+1];
        for (int i=0; i<handles.size(); i++) selectionArgs[i] = String.valueOf(handles.get(i));
        selectionArgs[selectionArgs.length-1] = deviceId;
        Cursor c = null;
        String sortOrder = Fields.HANDLE+" DESC";
        try {
            c = readDb.query(Tables.OBJECT_INFO, projection, selection, selectionArgs, null, null, sortOrder);
            while(c.moveToNext()) {
                int handle = c.getInt(c.getColumnIndexOrThrow(Fields.HANDLE));
                byte[] data = c.getBlob(c.getColumnIndexOrThrow(Fields.INFO));
                Parcel p = Parcel.obtain();
                p.unmarshall(data, 0, data.length);
                // unmarshall leaves the read position at the end of the data, so it must be
                // rewound before createFromParcel reads from the start.
                p.setDataPosition(0);
                PtpObjectInfo entry = creator.createFromParcel(p);
                p.recycle();
                objectInfos.put(handle, entry);
                ++nrRetrieved;
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        } finally {
            if (c!=null) c.close();
        }
        return nrRetrieved;
    }
    /**
     * Returns null when no row matches or anything fails. Otherwise the stored bytes and
     * orientation, with the requested width and height, go to PtpManager.decodeThumbnail.
     */
    public Bitmap getThumbnail(int handle, int width, int height) {
        ensureOpen();
        Bitmap thumb = null;
        String[] projection = {Fields.THUMB, Fields.ORIENTATION};
        String selection = Fields.HANDLE + "=? AND " + Fields.DEVICE +"=?";
        String[] selectionArgs = {String.valueOf(handle), deviceId};
        Cursor c = null;
        try {
            c = readDb.query(Tables.THUMBS, projection, selection, selectionArgs, null, null, null);
            // The (handle, device) primary key allows at most one row, so only the first is read.
            if (c.moveToFirst()) {
                int orientation = c.getInt(c.getColumnIndexOrThrow(Fields.ORIENTATION));
                byte[] img = c.getBlob(c.getColumnIndexOrThrow(Fields.THUMB));
                thumb = PtpManager.decodeThumbnail(img, width, height, orientation);
            }
        } catch (Exception ignored) {
        } finally {
            if (c!=null) c.close();
        }
        return thumb;
    }

    /**
     * Rebuilds ExifInfo from the stored blob through a rewound Parcel. Returns null when no row
     * exists or reading fails.
     */
    public ExifInfo getExifData(int handle) {
        ensureOpen();
        ExifInfo exif = null;
        String[] projection = {Fields.EXIF};
        String selection = Fields.HANDLE + "=? AND " + Fields.DEVICE +"=?";
        String[] selectionArgs = {String.valueOf(handle), deviceId};
        Cursor c = null;
        try {
            c = readDb.query(Tables.EXIFDATA, projection, selection, selectionArgs, null, null, null);
            if (c.moveToFirst()) {
                byte[] data = c.getBlob(c.getColumnIndexOrThrow(Fields.EXIF));
                Parcel p = Parcel.obtain();
                p.unmarshall(data, 0, data.length);
                p.setDataPosition(0);
                exif = new ExifInfo(p);
                p.recycle();
            }
        } catch (Exception ignored) {
        } finally {
            if (c!=null) c.close();
        }
        return exif;
    }

    /**
     * Marshals exif and inserts it with the current timestamp. insert returns -1 on failure, such
     * as when a row with this (handle, device) key already exists, and then updateExifData
     * overwrites the blob and timestamp of that row instead.
     */
    public void saveExifData(int handle, ExifInfo exif) {
        ensureOpen();
        Parcel p = Parcel.obtain();
        exif.writeToParcel(p, 0);
        byte[] info = p.marshall();
        p.recycle();
        ContentValues values = new ContentValues();
        values.put(Fields.HANDLE, handle);
        values.put(Fields.EXIF, info);
        values.put(Fields.DEVICE, deviceId);
        values.put(Fields.TIMESTAMP, currentTimestamp());
        long newRowId = writeDb.insert(Tables.EXIFDATA, null, values);
        if (newRowId==-1) {
            Log.d("DB", "new row -1");
            updateExifData(handle, exif);
        }
    }

    /**
     * Stores only images: a null or non-image objectInfo returns without opening the database, and
     * an empty marshalled blob is skipped. Otherwise it inserts, or updates when the insert fails.
     */
    public void saveObjectInfo(int handle, PtpObjectInfo objectInfo) {
        if (objectInfo == null || !objectInfo.isImage()) return;
        ensureOpen();
        Parcel p = Parcel.obtain();
        objectInfo.writeToParcel(p);
        byte[] info = p.marshall();
        p.recycle();
        if (info==null || info.length==0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Fields.HANDLE, handle);
        values.put(Fields.INFO, info);
        values.put(Fields.DEVICE, deviceId);
        values.put(Fields.TIMESTAMP, currentTimestamp());
        long newRowId = writeDb.insert(Tables.OBJECT_INFO, null, values);
        if (newRowId==-1) {
            Log.d("DB", "new row -1");
            updateObjectInfo(handle, objectInfo);
        }
    }

    /**
     * Records the file an object was downloaded to, updating the existing row when the insert
     * fails.
     */
    public void saveFilename(int handle, String filename) {
        ensureOpen();
        ContentValues values = new ContentValues();
        values.put(Fields.HANDLE, handle);
        values.put(Fields.FILENAME, filename);
        values.put(Fields.DEVICE, deviceId);
        values.put(Fields.TIMESTAMP, currentTimestamp());
        long newRowId = writeDb.insert(Tables.DOWNLOADED, null, values);
        if (newRowId==-1) {
            Log.d("DB", "new row -1");
            updateFilename(handle, filename);
        }
    }
    /**
     * Stores the raw thumbnail bytes with their orientation; getThumbnail decodes them later. A
     * failed insert falls back to updateThumbnail.
     */
    public void saveThumbnail(int handle, byte[] thumb, int orientation) {
        ensureOpen();
        ContentValues values = new ContentValues();
        values.put(Fields.HANDLE, handle);
        values.put(Fields.THUMB, thumb);
        values.put(Fields.ORIENTATION, orientation);
        values.put(Fields.DEVICE, deviceId);
        values.put(Fields.TIMESTAMP, currentTimestamp());
        long newRowId = writeDb.insert(Tables.THUMBS, null, values);
        if (newRowId==-1) {
            Log.d("DB", "new row -1");
            updateThumbnail(handle, thumb, orientation);
        }
    }
    /**
     * Works in two phases. First it sets the timestamp of every given handle's rows in all four
     * tables to one captured value. Then it deletes this device's rows by age. Object info and
     * filenames go after 100 days; EXIF and thumbnails go once they are more than 6 seconds old,
     * which removes those of handles not in the list.
     */
    public void refreshAndPrune(ArrayList<Integer> handles) {
        ensureOpen();
        final ArrayList<Integer> arr;
        final String dId;
        // Copies handles and deviceId inside a block synchronized on this; only the copies are
        // used afterwards.
        synchronized (this) {
            arr = new ArrayList<>(handles);
            dId = deviceId;
        }
        ContentValues values = new ContentValues();
        String timestamp = currentTimestamp();
        values.put(Fields.TIMESTAMP, timestamp);
        StringBuilder whereClause;
        int i=0;
        // Each update binds at most 500 handles plus the device id. For example, 1200 handles give
        // chunks of 500, 500 and 200, with i going 0, 500, 1000 and then 1500, which ends the
        // loop.
        int lim = 500;
        int count;
        // refresh the timestamp of all given handles in chunks
        while (i<arr.size()) {
            // Always at least 1 here because i < arr.size(), so appendPlaceholders does not throw.
            count = Math.min(lim, arr.size() - i);
            try {
                whereClause = new StringBuilder();
                whereClause.append(Fields.HANDLE).append(" IN(");
                appendPlaceholders(whereClause, count);
                whereClause.append(") AND ").append(Fields.DEVICE).append("=?");
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return;
            }
            String[] selectionArgs = new String[count+1];
            for (int j = 0; j < count; j++) selectionArgs[j] = String.valueOf(arr.get(i + j));
            selectionArgs[selectionArgs.length - 1] = dId;
            try {
                writeDb.update(Tables.OBJECT_INFO, values, whereClause.toString(), selectionArgs);
                writeDb.update(Tables.DOWNLOADED, values, whereClause.toString(), selectionArgs);
                writeDb.update(Tables.THUMBS, values, whereClause.toString(), selectionArgs);
                writeDb.update(Tables.EXIFDATA, values, whereClause.toString(), selectionArgs);
                // Advancing by lim rather than count lets the last, shorter chunk push i past the
                // end and stop the loop.
                i+=lim;
            } catch(Exception ignored) {
                // A failed update returns before the delete phase, so nothing is pruned on that
                // call.
                return;
            }
        }
        // object infos and filenames older than 100 days are removed
        {
            // strftime('%s', …) turns both timestamps into seconds, and 60*60*24*100 = 8640000
            // seconds is 100 days. The reference time is spliced into the SQL as text, while the
            // device id is bound.
            String whereClause_ = "strftime('%s','" + timestamp + "')-strftime('%s', " + Fields.TIMESTAMP + ") > 60*60*24*100 AND " + Fields.DEVICE+"=?";
            int res = writeDb.delete(Tables.OBJECT_INFO, whereClause_, new String[]{dId});
            Log.d("DbHelper", "removed: "+res);
        }
        {
            String whereClause_ = "strftime('%s','" + timestamp + "')-strftime('%s', " + Fields.TIMESTAMP + ") > 60*60*24*100 AND " + Fields.DEVICE+"=?";
            int res = writeDb.delete(Tables.DOWNLOADED, whereClause_, new String[]{dId});
            Log.d("DbHelper", "removed: "+res);
        }
        // exif data and thumbnails not refreshed above are removed
        {
            // Rows restamped in the first phase carry exactly timestamp, so their difference is 0
            // and they survive. Rows not restamped are removed once their age exceeds 6 seconds,
            // so only rows saved in the last 6 seconds escape.
            String whereClause_ = "strftime('%s','" + timestamp + "')-strftime('%s', " + Fields.TIMESTAMP + ") > 6 AND " + Fields.DEVICE+"=?";
            int res = writeDb.delete(Tables.EXIFDATA, whereClause_, new String[]{dId});
            Log.d("DbHelper", "removed: "+res);
        }
        {
            String whereClause_ = "strftime('%s','" + timestamp + "')-strftime('%s', " + Fields.TIMESTAMP + ") > 6 AND " + Fields.DEVICE+"=?";
            int res = writeDb.delete(Tables.THUMBS, whereClause_, new String[]{dId});
            Log.d("DbHelper", "removed: "+res);
        }
    }
    /**
     * Returns the stored filename for the handle on the current device, or null when there is none
     * or the query fails.
     */
    public String getFilename(int handle) {
        ensureOpen();
        String filename = null;
        String[] projection = {Fields.FILENAME};
        String selection = Fields.HANDLE + "=? AND " + Fields.DEVICE +"=?";
        String[] selectionArgs = {String.valueOf(handle), deviceId};
        String sortOrder = Fields.FILENAME+" DESC";
        Cursor c = null;
        try {
            c = readDb.query(Tables.DOWNLOADED, projection, selection, selectionArgs, null, null, sortOrder);
            if (c.moveToFirst()) {
                filename = c.getString(c.getColumnIndexOrThrow(Fields.FILENAME));
            }
        } catch (Exception ignored) {
        } finally {
            if (c!=null) c.close();
        }
        return filename;
    }



    /**
     * Overwrites the blob and timestamp of an existing (handle, device) row. When no row exists, 0
     * rows change and nothing is inserted.
     */
    public void updateExifData(int handle, ExifInfo exif) {
        ensureOpen();
        Parcel p = Parcel.obtain();
        exif.writeToParcel(p, 0);
        byte[] info = p.marshall();
        p.recycle();
        ContentValues values = new ContentValues();
        values.put(Fields.EXIF, info);
        values.put(Fields.TIMESTAMP, currentTimestamp());
        // Which row to update, by handle and device
        String selection = Fields.HANDLE + "=? AND "+ Fields.DEVICE +"=?";
        String[] selectionArgs = { String.valueOf(handle), deviceId};
        int count = writeDb.update(Tables.EXIFDATA, values, selection, selectionArgs);
        Log.d("DB", "nr of lines updated: "+count);
    }

    /**
     * Uses the same image-only guard as saveObjectInfo, but writes the blob even when it is empty.
     */
    public void updateObjectInfo(int handle, PtpObjectInfo objectInfo) {
        if (objectInfo == null || !objectInfo.isImage()) return;
        ensureOpen();
        Parcel p = Parcel.obtain();
        objectInfo.writeToParcel(p);
        byte[] info = p.marshall();
        p.recycle();
        ContentValues values = new ContentValues();
        values.put(Fields.INFO, info);
        values.put(Fields.TIMESTAMP, currentTimestamp());
        // Which row to update, by handle and device
        String selection = Fields.HANDLE + "=? AND "+ Fields.DEVICE +"=?";
        String[] selectionArgs = { String.valueOf(handle), deviceId};
        int count = writeDb.update(Tables.OBJECT_INFO, values, selection, selectionArgs);
        Log.d("DB", "nr of lines updated: "+count);
    }

    /**
     * Changes the filename and timestamp of the existing row only; it never inserts.
     */
    public void updateFilename(int handle, String filename) {
        ensureOpen();
        ContentValues values = new ContentValues();
        values.put(Fields.FILENAME, filename);
        values.put(Fields.TIMESTAMP, currentTimestamp());
        // Which row to update, by handle and device
        String selection = Fields.HANDLE + "=? AND "+ Fields.DEVICE +"=?";
        String[] selectionArgs = { String.valueOf(handle), deviceId};
        int count = writeDb.update(Tables.DOWNLOADED, values, selection, selectionArgs);
        Log.d("DB", "nr of lines updated: "+count);
    }
    /**
     * Replaces the thumbnail bytes and orientation of the existing row and refreshes its
     * timestamp.
     */
    public void updateThumbnail(int handle, byte[] thumb, int orientation) {
        ensureOpen();
        ContentValues values = new ContentValues();
        values.put(Fields.THUMB, thumb);
        values.put(Fields.ORIENTATION, orientation);
        values.put(Fields.TIMESTAMP, currentTimestamp());
        // Which row to update, by handle and device
        String selection = Fields.HANDLE + "=? AND "+ Fields.DEVICE +"=?";
        String[] selectionArgs = { String.valueOf(handle), deviceId};
        int count = writeDb.update(Tables.THUMBS, values, selection, selectionArgs);
        Log.d("DB", "nr of lines updated: "+count);
    }
    /**
     * Affects only calls made afterwards; rows already written keep the device id they were saved
     * with.
     */
    public void setDeviceId(String id) {
        this.deviceId = id;
    }
    /**
     * Removes the handle's rows for the current device from all four tables, one delete per table.
     */
    public void deleteHandle(int handle) {
        ensureOpen();
        writeDb.delete(Tables.OBJECT_INFO, Fields.HANDLE+"=? AND "+Fields.DEVICE+"=?", new String[]{""+handle, deviceId});
        writeDb.delete(Tables.DOWNLOADED, Fields.HANDLE+"=? AND "+Fields.DEVICE+"=?", new String[]{""+handle, deviceId});
        writeDb.delete(Tables.EXIFDATA, Fields.HANDLE+"=? AND "+Fields.DEVICE+"=?", new String[]{""+handle, deviceId});
        writeDb.delete(Tables.THUMBS, Fields.HANDLE+"=? AND "+Fields.DEVICE+"=?", new String[]{""+handle, deviceId});
    }



    /**
     * Database file "CCC.db" at schema version 10. SQLiteOpenHelper runs onCreate or onUpgrade
     * when ensureOpen first asks for a database.
     */
    public ObjectCache(Context context) {
        super(context, "CCC.db", null, 10);
    }

    @Override
    public void close() {

        if (readDb!=null) readDb.close();
        if (writeDb!=null) writeDb.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_EXAMPLE_TABLE_DOWNLOADED = "CREATE TABLE " + Tables.DOWNLOADED + " ("
                + Fields.HANDLE + " INTEGER,"
                + Fields.DEVICE +" VARCHAR(20),"
                + Fields.TIMESTAMP+" DATETIME,"
                + Fields.FILENAME + " VARCHAR(32),"

                + " CONSTRAINT pk_table PRIMARY KEY ("+Fields.HANDLE+","+Fields.DEVICE+")"
                + " )";
        db.execSQL(CREATE_EXAMPLE_TABLE_DOWNLOADED);
        String CREATE_EXAMPLE_TABLE_OBJECT_INFO = "CREATE TABLE " + Tables.OBJECT_INFO + " ("
                + Fields.HANDLE + " INTEGER,"
                + Fields.DEVICE +" VARCHAR(20),"
                + Fields.TIMESTAMP+" DATETIME,"
                + Fields.INFO + " BLOB,"

                + " CONSTRAINT pk_table PRIMARY KEY ("+Fields.HANDLE+","+Fields.DEVICE+")"
                + " )";
        db.execSQL(CREATE_EXAMPLE_TABLE_OBJECT_INFO);
        String CREATE_EXAMPLE_TABLE_THUMBS = "CREATE TABLE " + Tables.THUMBS + " ("
                + Fields.HANDLE + " INTEGER,"
                + Fields.DEVICE +" VARCHAR(20),"
                + Fields.TIMESTAMP+" DATETIME,"
                + Fields.THUMB + " BLOB,"
                + Fields.ORIENTATION + " INTEGER,"

                + " CONSTRAINT pk_table PRIMARY KEY ("+Fields.HANDLE+","+Fields.DEVICE+")"
                + " )";
        db.execSQL(CREATE_EXAMPLE_TABLE_THUMBS);
        String CREATE_EXAMPLE_TABLE_EXIF_DATA = "CREATE TABLE " + Tables.EXIFDATA + " ("
                + Fields.HANDLE + " INTEGER,"
                + Fields.DEVICE +" VARCHAR(20),"
                + Fields.TIMESTAMP+" DATETIME,"
                + Fields.EXIF + " BLOB,"

                + " CONSTRAINT pk_table PRIMARY KEY ("+Fields.HANDLE+","+Fields.DEVICE+")"
                + " )";
        db.execSQL(CREATE_EXAMPLE_TABLE_EXIF_DATA);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion == 8 || oldVersion < 8) {
            try {
                String DROP_TABLE = "DROP TABLE IF EXISTS " + Tables.DOWNLOADED;
                db.execSQL(DROP_TABLE);
                DROP_TABLE = "DROP TABLE IF EXISTS " + Tables.OBJECT_INFO;
                db.execSQL(DROP_TABLE);
                onCreate(db);
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
        // Adds the thumbs and exifdata tables to a version 8 database; older ones got them from
        // onCreate above.
        if (oldVersion == 8) {
            String CREATE_EXAMPLE_TABLE_THUMBS = "CREATE TABLE " + Tables.THUMBS + " ("
                    + Fields.HANDLE + " INTEGER,"
                    + Fields.DEVICE +" VARCHAR(20),"
                    + Fields.TIMESTAMP+" DATETIME,"
                    + Fields.THUMB + " BLOB,"
                    + Fields.ORIENTATION + " INTEGER,"

                    + " CONSTRAINT pk_table PRIMARY KEY ("+Fields.HANDLE+","+Fields.DEVICE+")"
                    + " )";
            db.execSQL(CREATE_EXAMPLE_TABLE_THUMBS);
            String CREATE_EXAMPLE_TABLE_EXIF_DATA = "CREATE TABLE " + Tables.EXIFDATA + " ("
                    + Fields.HANDLE + " INTEGER,"
                    + Fields.DEVICE +" VARCHAR(20),"
                    + Fields.TIMESTAMP+" DATETIME,"
                    + Fields.EXIF + " BLOB,"

                    + " CONSTRAINT pk_table PRIMARY KEY ("+Fields.HANDLE+","+Fields.DEVICE+")"
                    + " )";
            db.execSQL(CREATE_EXAMPLE_TABLE_EXIF_DATA);
        }
        // Every upgrade to 10 empties objectinfo, so object info is rebuilt from the device
        // instead of decoded from blobs written by an older version.
        if (oldVersion < 10) {
            db.delete(Tables.OBJECT_INFO, null, null);
        }
    }

    /**
     * Table names used in every query; they are package-visible.
     */
    static abstract class Tables {
        static final String DOWNLOADED = "downloaded";
        static final String OBJECT_INFO = "objectinfo";
        static final String THUMBS = "thumbs";
        static final String EXIFDATA = "exifdata";
    }
    /**
     * Column names. HANDLE, DEVICE and TIMESTAMP appear in every table; the rest belong to one
     * table each.
     */
    private static abstract class Fields {
        static final String HANDLE = "handle";
        static final String FILENAME = "filename";
        static final String TIMESTAMP = "timestamp";
        static final String INFO = "info";
        static final String DEVICE = "device";
        static final String THUMB = "thumb";
        static final String ORIENTATION = "orientation";
        static final String EXIF = "exif";
    }
}
