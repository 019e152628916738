/*
 * Reads a device description from a PTP packet's bytes by walking its layout in order: a
 * length-prefixed string at offset 8, a 2-byte field, five arrays each led by a 4-byte count of
 * 2-byte entries, then the manufacturer and model strings. Each offset method starts from the one
 * before it and skips that section, so reading the model re-walks every section from the header on
 * each call.
 */
package app.exif.tiff;

public class DeviceInfoPacket extends PtpPacket {

	public DeviceInfoPacket(PtpPacket p) {
		super(p.getBytes(), false);
	}

	private int captureFormatsOffset() {
		int start = devicePropsOffset();
		// Skips a 4-byte count plus two bytes per entry; a count of 5 moves the start 4 + 10 = 14
		// bytes on.
		start += 4 + getInt(start) * 2;
		return start;
	}

	private int devicePropsOffset() {
		int start = eventsOffset();
		start += 4 + getInt(start) * 2;
		return start;
	}

	private int eventsOffset() {
		int start = operationsOffset();
		start += 4 + getInt(start) * 2;
		return start;
	}

	private int headerEnd() {
		// Offset 8 holds a character count and the string after it takes two bytes per character,
		// so a count of 3 ends the header at 8 + 1 + 6 = 15.
		return getByte(8) * 2 + 8 + 1;
	}

	private int imageFormatsOffset() {
		int start = captureFormatsOffset();
		start += 4 + getInt(start) * 2;
		return start;
	}

	private int manufacturerOffset() {
		int start = imageFormatsOffset();
		start += 4 + getInt(start) * 2;
		return start;
	}

	private int modelOffset() {
		int start = manufacturerOffset();
		start += getByte(start) * 2 + 1;
		return start;
	}

	private int operationsOffset() {
		return headerEnd() + 2;
	}

	public String getManufacturer() {
		int start = manufacturerOffset();
		// A zero length byte means an empty string; otherwise the text starts just past the length
		// byte.
		if (getByte(start) == 0) {
			return "";
		}
		return getString(start + 1);
	}

	public String getModel() {
		int start = modelOffset();
		if (getByte(start) == 0) {
			return "";
		}
		return getString(start+1);
	}

	public short[] getOperationsSupported() {
		if (this.getLength() < 20) {
			return new short[0];
		}
		int start = operationsOffset();
		int count = getInt(start);
		start += 4;
		// A negative count, or one whose entries would run past the buffer end, yields an empty
		// array rather than a read out of bounds.
		if (count < 0 || count > (getLength() - start) / 2) {
			return new short[0];
		}
		short[] supportedOperations = new short[count];
		for (int i = 0; i < count; ++i) {
			supportedOperations[i] = getShort(start);
			start += 2;
		}
		return supportedOperations;
	}

}
