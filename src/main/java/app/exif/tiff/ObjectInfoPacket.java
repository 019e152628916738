/*
 * Reads an object description from fixed little-endian offsets in a PTP packet, and parses its
 * name, date text and date lazily, caching each in a field after the first successful read.
 */
package app.exif.tiff;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ObjectInfoPacket extends PtpPacket {
	private Date date;
	private String dateText;
	private String name;
	/**
	 * The pattern needs a fractional-seconds part, which is why date text without '.' gets ".0"
	 * appended before parsing.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss.S", Locale.getDefault()); // ISO8601

	public ObjectInfoPacket(PtpPacket p) {
		super(p.getBytes(), false);
	}

	public ObjectInfoPacket(byte[] b) {
		super(b, false);
	}

	public Date getDate() {
		if (date != null) {
			return date;
		}
		if (dateText == null) {
			dateText = getDateText();
			if (dateText.indexOf('.') < 0){
				dateText += ".0";
			}
		}
		try {
			date = dateFormat.parse(dateText);
		} catch (ParseException e) {
			// Unparsable text yields the epoch and is not cached, so each later call parses again.
			return new Date(0);
		}
		return date;
	}

	public String getDateText() {
		if (dateText != null) {
			return dateText;
		}
		// Offset 52 holds the name's character count and the name at 53 takes two bytes per
		// character; one more length byte follows, so the date text starts at 54 + 2 × count.
		dateText = getString(54 + getByte(52) * 2);
		if (dateText.indexOf('.') < 0){
			dateText += ".0";
		}
		return dateText;
	}

	public long getCompressedSize() {
		// Reads 4 bytes into a long, so sizes above 2^31 - 1 stay positive.
		return getLongOfLength(8, 4);
	}

	public String getName() {
		if (name != null) {
			return name;
		}
		name = getString(53);
		return name;
	}

	public short getFormatCode() {
		return getShort(4);
	}
	
	public int getImageHeight() {
		return getInt(30);
	}
	
	
	public short getProtectionStatus() {
		return getShort(6);
	}

	public int getImageWidth() {
		return getInt(26);
	}
}
