/*
 * Carries the camera metadata of one image (orientation, size, ISO, exposure, aperture, focal
 * length, GPS position, rating) and lets it travel through an Android Parcel. The Parcel
 * constructor and writeToParcel must keep the same field order, and equals compares exactly the
 * values the parcel carries, so an object that is written and then read back compares equal to its
 * source.
 */
package app.exif;

import android.os.AsyncTask;
import android.os.Parcel;

public class ExifInfo
{
	public double gpsLatitude;
	public double gpsLongitude;
	public double exposureTime;
	public double exposureBias;
	public double focalLength;
        public double fNumber;
	public int orientation;
	public int width;
	public int height;
	public int isoSpeed;
	public int rating;
	/**
	 * The offset and count arrays, like the two tasks below, are never written to the parcel or
	 * compared in equals, so a parcel round trip loses them.
	 */
	public int[] stripOffsets;
	public int[] stripByteCounts;
	public int[] tileOffsets;
	public int[] tileByteCounts;
	public int[] transferFunction;
	public int[] referenceBlackWhite;
	public int[] thumbnailOffsets;
	public int[] thumbnailLengths;
	public AsyncTask<Void, Void, Void> pendingSave;
	public AsyncTask<Void, Void, Void> pendingLoad;

	/**
	 * Fields a parser never sets keep these values, so a zero GPS pair reads as a position of 0,0
	 * rather than as missing.
	 */
	public ExifInfo ()
	{
		this.width = 1;
		this.height = 0;
                this.orientation = 1;
                this.gpsLatitude = 0.0;
                this.gpsLongitude = 0.0;
                this.exposureTime = 0.0;
                this.exposureBias = 0.0;
                this.focalLength = 0.0;
                this.isoSpeed = 0;
                this.fNumber = 0.0;
        	this.rating = 0;
	}

	/**
	 * Reads ints and doubles in the exact order writeToParcel writes them; reordering either side
	 * shifts every later field.
	 */
	public ExifInfo (Parcel parcel)
	{
		this.orientation = parcel.readInt();
		this.width = parcel.readInt();
		this.height = parcel.readInt();
		this.isoSpeed = parcel.readInt();
		this.exposureTime = parcel.readDouble();
		this.exposureBias = parcel.readDouble();
		this.fNumber = parcel.readDouble();
		this.focalLength = parcel.readDouble();
		this.gpsLatitude = parcel.readDouble();
		this.gpsLongitude = parcel.readDouble();
		this.rating = parcel.readInt();
	}

	public void writeToParcel (Parcel parcel, int extraFlags)
	{
		parcel.writeInt(this.orientation);
		parcel.writeInt(this.width);
		parcel.writeInt(this.height);
		parcel.writeInt(isoSpeed);
		parcel.writeDouble(this.exposureTime);
		parcel.writeDouble(this.exposureBias);
		parcel.writeDouble(this.fNumber);
		parcel.writeDouble(this.focalLength);
		parcel.writeDouble(this.gpsLatitude);
		parcel.writeDouble(this.gpsLongitude);
		parcel.writeInt(this.rating);
	}

	@Override
	public boolean equals (Object o)
	{
		if(!(o instanceof ExifInfo)) return false;

		ExifInfo info = (ExifInfo)o;
		return  (
			this.orientation == info.orientation &&
			this.width == info.width &&
			this.height == info.height &&
			this.isoSpeed == info.isoSpeed &&
			this.exposureTime == info.exposureTime &&
			this.exposureBias == info.exposureBias &&
                        this.fNumber == info.fNumber &&
                        this.focalLength == info.focalLength &&
			this.gpsLatitude == info.gpsLatitude &&
			this.gpsLongitude == info.gpsLongitude &&
                        this.rating == info.rating
		);
	}
}
