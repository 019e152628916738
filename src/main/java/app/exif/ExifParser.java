/*
 * Takes an image stream chunk by chunk, finds a length-prefixed header segment and then the data
 * segment after it, and walks the boxes inside the data segment once it is fully buffered. Boxes
 * whose four-character key starts with CMT, except CMT3, are read as little-endian TIFF
 * directories into one shared ExifInfo, and the THMB box payload goes to the output stream.
 * Writing the thumbnail closes the output, applies the south and west sign flags, reports the info
 * to the listener and sets done, after which write ignores further chunks.
 */
package app.exif;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ExifParser implements StreamParser
{
	private OutputStream output;
	private SegmentBuffer headerBuffer;
	private SegmentBuffer dataBuffer;
	private boolean headerFound;
	private boolean done;
	/**
	 * Offset of the data segment, measured from the start of the next chunk to arrive; it shrinks
	 * by each chunk length until the segment begins inside a chunk.
	 */
	private int nextOffset;
	private byte[] intBytes;
	private ByteBuffer intView;
	private byte[] shortBytes;
	private ByteBuffer shortView;
	private int bytesWritten;
	private ExifInfo info;
	private ParseListener callback;
	/**
	 * Kept apart until the thumbnail is written, so a reference tag can come before or after its
	 * coordinate tag.
	 */
	private boolean latitudeSouth;
	private boolean longitudeWest;

	public ExifParser (OutputStream output, ParseListener callback)
	{
		this.output = output;
		this.callback = callback;
		info = new ExifInfo();
		done = false;
		headerBuffer = new SegmentBuffer();
		dataBuffer = new SegmentBuffer();
		headerFound = false;
		intBytes = new byte[4];
		intView = ByteBuffer.wrap(intBytes);
		shortBytes = new byte[2];
		shortView = ByteBuffer.wrap(shortBytes);
		bytesWritten = 0;
	}

	private int readIntBigEndian (byte[] buffer, int offset)
	{
		System.arraycopy(buffer, offset, intBytes, 0, 4);
		((Buffer) intView).rewind();
		return intView.order(ByteOrder.BIG_ENDIAN).getInt();
	}

	private void parseIfd (byte[] buffer, int offset, int maxOffset)
	{
		// A box starts with a 4-byte length and a 4-byte key, so its TIFF data starts 8 bytes in,
		// and entry value offsets are relative to that point.
		int tiffOffset = offset + 4 + 4;
		int ifdOffset = tiffOffset + 10; //entry count sits right before the first entry
		short fieldCount = readShortLittleEndian(buffer, ifdOffset - 2);

		// Each entry is 12 bytes, with the tag at 0 and the value or value offset at 8; the loop
		// also stops at the box end.
		for(int i = 0; i < fieldCount && ifdOffset < maxOffset; i++)
		{
			// The tag is a signed short, so tags above 0x7FFF are matched below through a short
			// cast; without the cast, 0x8827 could never be equal.
			short tag = readShortLittleEndian(buffer, ifdOffset);
			int rationalsOffset = tiffOffset + readIntLittleEndian(buffer, ifdOffset + 8);

			if (tag == 1) latitudeSouth = buffer[ifdOffset + 8] == 'S';
			else if (tag == 3) longitudeWest = buffer[ifdOffset + 8] == 'W';
			else if (tag == 2 /*GPSLatitude*/)
			{
				int degreesD = readIntLittleEndian(buffer, rationalsOffset);
				int degreesM = readIntLittleEndian(buffer, rationalsOffset + 4);
				int minutesD = readIntLittleEndian(buffer, rationalsOffset + 8);
				int minutesM = readIntLittleEndian(buffer, rationalsOffset + 12);
				int secondsD = readIntLittleEndian(buffer, rationalsOffset + 16);
				int secondsM = readIntLittleEndian(buffer, rationalsOffset + 20);
				// Each coordinate is three rationals; 48/1, 30/1, 0/1 gives 48 + 30/60 + 0/3600 =
				// 48.5 degrees, unsigned until the reference flag is applied.
				this.info.gpsLatitude =
                    ((double) degreesD) / ((double) degreesM) +
                    ((double) minutesD) / ((double) minutesM * 60.0) +
                    ((double) secondsD) / ((double) secondsM * 3600.0);
			}
			else if (tag == 4) //GPSLongitude
			{
				int degreesD = readIntLittleEndian(buffer, rationalsOffset);
				int degreesM = readIntLittleEndian(buffer, rationalsOffset + 4);
				int minutesD = readIntLittleEndian(buffer, rationalsOffset + 8);
				int minutesM = readIntLittleEndian(buffer, rationalsOffset + 12);
				int secondsD = readIntLittleEndian(buffer, rationalsOffset + 16);
				int secondsM = readIntLittleEndian(buffer, rationalsOffset + 20);
				this.info.gpsLongitude =
						((double) degreesD) / ((double) degreesM) +
						((double) minutesD) / ((double) minutesM * 60.0) +
						((double) secondsD) / ((double) secondsM * 3600.0);
			}

			else if (tag == 274) this.info.orientation = readIntLittleEndian(buffer, ifdOffset + 8);
			else if (tag == 0x0100) this.info.width = readIntLittleEndian(buffer, ifdOffset + 8);
			else if (tag == 0x0101) this.info.height = readIntLittleEndian(buffer, ifdOffset + 8);
			else if (tag == (short) 0x8827) this.info.isoSpeed = readIntLittleEndian(buffer, ifdOffset + 8);
			else if (tag == (short) 0x8832 && this.info.isoSpeed < 50) //used only when no usable ISO value was read
				this.info.isoSpeed = readIntLittleEndian(buffer, ifdOffset + 8);
			else if (tag == (short) 0x829a)
			{
				// offset + value + 8 equals the TIFF start plus the value, the same base as the
				// GPS rationals; the numerator comes first, then the denominator.
				int index = offset + readIntLittleEndian(buffer, ifdOffset + 8);
				int num = readIntLittleEndian(buffer, index + 8);
				int denom = readIntLittleEndian(buffer, index + 8 + 4);
				this.info.exposureTime = ((double) num) / ((double) denom);
			}
			else if (tag == (short) 0x829d)
			{
				int index = offset + readIntLittleEndian(buffer, ifdOffset + 8);
				int num = readIntLittleEndian(buffer, index + 8);
				int denom = readIntLittleEndian(buffer, index + 8 + 4);
				this.info.fNumber = ((double) num) / ((double) denom);
			}
			else if (tag == (short) 0x9204)
			{
				int index = offset + readIntLittleEndian(buffer, ifdOffset + 8);
				int num = readIntLittleEndian(buffer, index + 8);
				int denom = readIntLittleEndian(buffer, index + 8 + 4);
				this.info.exposureBias = ((double) num) / ((double) denom);
			}
			else if (tag == (short) 0x920a)
			{
				int index = offset + readIntLittleEndian(buffer, ifdOffset + 8);
				int num = readIntLittleEndian(buffer, index + 8);
				int denom = readIntLittleEndian(buffer, index + 8 + 4);
				this.info.focalLength = ((double) num) / ((double) denom);
			}

			ifdOffset += 12;
		}
	}

	private int readIntLittleEndian (byte[] buffer, int offset)
	{
		System.arraycopy(buffer, offset, intBytes, 0, 4);
		((Buffer) intView).rewind();
		return intView.order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	private short readShortLittleEndian (byte[] buffer, int offset)
	{
		System.arraycopy(buffer, offset, shortBytes, 0, 2);
		((Buffer) shortView).rewind();
		return shortView.order(ByteOrder.LITTLE_ENDIAN).getShort();
	}

	@Override
	public void write (int type, long totalSize, long destOffset, byte[] buffer, int offset, int length)
	{
		if(this.done) return;
		this.bytesWritten += length;
		this.headerBuffer.fill(buffer, offset, offset + length);
		this.dataBuffer.fill(buffer, offset, offset + length);

		if(!this.headerBuffer.isComplete() && !this.headerBuffer.isActive())
		{
			// The first chunk is taken to begin with the header segment's big-endian length, and
			// the next segment is expected segmentLength + 8 bytes from that point.
			int segmentLength = this.readIntBigEndian(buffer, offset);

			this.headerBuffer.allocate(segmentLength);
			// Fills again now that the buffer is allocated, so this first chunk's bytes reach it.
			this.headerBuffer.fill(buffer, offset, offset + length);
			this.nextOffset = segmentLength + 8;
			this.headerFound = true;
		}

		if(this.headerFound && !this.dataBuffer.isComplete() && !this.dataBuffer.isActive())
		{
			// If the data segment starts in this chunk, its length is read there; otherwise
			// nextOffset is rebased, so 5000 with a 4096-byte chunk leaves 904 for the next chunk.
			if(this.nextOffset < length)
			{
				int segmentLength = this.readIntBigEndian(buffer, this.nextOffset + offset);
				this.dataBuffer.allocate(segmentLength);
				this.dataBuffer.fill(buffer, offset + this.nextOffset, offset + length);
			}
			else
			{
				this.nextOffset -= length;
			}
		}

		if(this.dataBuffer.isComplete() && !done)
		{
			byte[] buff = this.dataBuffer.getData();
			String key;

			// Boxes start 24 bytes into the data segment, and each begins with its big-endian
			// total length, so i jumps from box to box; a length below 8 cannot cover its own
			// header and ends the walk.
			for(int i = 24; i < buff.length && !this.done;)
			{
				int lengthValue = readIntBigEndian(buff, i);
				if(lengthValue < 8) break;
				key = new String(new byte[] {buff[i + 4], buff[i + 5], buff[i + 6], buff[i + 7]});
				System.out.println(key);

				if(key.startsWith("CMT") && !key.equals("CMT3")) parseIfd(buff, i, i + lengthValue);
				else if (key.equals("THMB"))
				{
					try
					{
						// The thumbnail payload follows the length, the key and 16 more bytes.
						this.output.write(buff, i + 4 + 4 + 16, lengthValue - 4 - 4 - 16);
						this.output.flush();
						this.output.close();
						if(latitudeSouth) this.info.gpsLatitude = -this.info.gpsLatitude;
						if(longitudeWest) this.info.gpsLongitude = -this.info.gpsLongitude;
						if(this.callback != null)
						{
							this.callback.onParsed(this.info);
						}
						this.done = true;
					}
					catch (IOException e)
					{
						// On a write failure done stays false, no callback fires, and the walk
						// goes on to the next box.
						e.printStackTrace();
					}
				}

				i += lengthValue;
			}
		}
	}

	@Override
    public boolean isDone()
    {
	    return this.done;
    }

	@Override
	public int getPosition ()
	{
		// Counts the bytes received up to the chunk that finished parsing; chunks after done are
		// not counted.
		return this.bytesWritten;
	}
}
