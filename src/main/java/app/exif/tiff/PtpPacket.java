/*
 * Wraps a byte array as a PTP packet with little-endian readers and writers for bytes, 16-, 32-
 * and 64-bit integers and zero-terminated UTF-16 strings, plus hex helpers that toString uses.
 * Subclasses read their fields through the public getters, and the protected setters fill a packet
 * being built. When a constructor does not copy, the array is shared with the caller, so writes
 * through either one show in the other.
 */
package app.exif.tiff;

import java.util.Arrays;

public class PtpPacket {
	private byte[] bytes;
	/**
	 * Scratch buffer reused by getString; it caps any decoded string at 50 characters.
	 */
	private char[] charBuffer; 
	public PtpPacket(int size) {
		// A size of zero or less leaves bytes null, which getLength reports as 0; only this
		// constructor calls the setup hook.
		if (size > 0) {
			bytes = new byte[size];
		}
		setup();
	}
	public PtpPacket(byte[] data, int size) {
		// Copies the first size bytes, padding with zeros when data is shorter.
		this.bytes = Arrays.copyOf(data, size);
	}
	public PtpPacket(byte[] data, boolean copy) {
		if (copy) {
			this.bytes = data.clone();
		} else {
			this.bytes = data;
		}
	}
	public static int stringByteLength(String text) {
		// Two bytes per character plus two for the zero terminator, so "abc" needs 8.
		return (text.length() + 1) * 2;
	}
	private static String toHex(byte b) {
		String result = "";
		// Masking before the shift keeps a negative byte from sign-extending; 0xA5 gives high
		// nibble 10 and low nibble 5, so "a5".
		byte low = (byte) (b & 0xf);
		int unsigned = b & 0xff;
		switch ((byte)(unsigned >>> 4)) {
		case 0:
			result += "0";
			break;
		case 1:
			result += "1";
			break;
		case 2:
			result += "2";
			break;
		case 3:
			result += "3";
			break;
		case 4:
			result += "4";
			break;
		case 5:
			result += "5";
			break;
		case 6:
			result += "6";
			break;
		case 7:
			result += "7";
			break;
		case 8:
			result += "8";
			break;
		case 9:
			result += "9";
			break;
		case 10:
			result += "a";
			break;
		case 11:
			result += "b";
			break;
		case 12:
			result += "c";
			break;
		case 13:
			result += "d";
			break;
		case 14:
			result += "e";
			break;
		case 15:
			result += "f";
			break;
		}
		switch (low) {
		case 0:
			result += "0";
			break;
		case 1:
			result += "1";
			break;
		case 2:
			result += "2";
			break;
		case 3:
			result += "3";
			break;
		case 4:
			result += "4";
			break;
		case 5:
			result += "5";
			break;
		case 6:
			result += "6";
			break;
		case 7:
			result += "7";
			break;
		case 8:
			result += "8";
			break;
		case 9:
			result += "9";
			break;
		case 10:
			result += "a";
			break;
		case 11:
			result += "b";
			break;
		case 12:
			result += "c";
			break;
		case 13:
			result += "d";
			break;
		case 14:
			result += "e";
			break;
		case 15:
			result += "f";
			break;
		}
		return result;
	}
	/**
	 * Produces space-separated two-digit lowercase hex, for example "[0a ff 10]".
	 */
	public static String toHexString(byte[] bytes) {
		StringBuffer b = new StringBuffer();
		b.append("[");
		for(int i = 0; i < bytes.length; ++i) {
			if (i != 0) {
				b.append(" ");
			}
			b.append(toHex(bytes[i]));
		}
		b.append("]");
		return b.toString();
	}
	public static String intToHex(int i) {
		String result = "";
		// Emits the most significant byte first, so 0x1234ABCD becomes "1234abcd", the reverse of
		// the readers' byte order.
		result += toHex((byte)(i >> 24));
		result += toHex((byte)(i >> 16));
		result += toHex((byte)(i >> 8));
		result += toHex((byte)(i));
		return result;
	}
	public byte getByte(int i) {
		return bytes[i];
	}
	protected void setByte(int i, byte value) {
		bytes[i] = value;
	}
	protected void setLong(int i, long l) {
		// Least significant byte first, the order getLong reads back.
		bytes[i + 0] = (byte)(l);
		bytes[i + 1] = (byte)(l >> 8);
		bytes[i + 2] = (byte)(l >> 16);
		bytes[i + 3] = (byte)(l >> 24);
		bytes[i + 4] = (byte)(l >> 32);
		bytes[i + 5] = (byte)(l >> 40);
		bytes[i + 6] = (byte)(l >> 48);
		bytes[i + 7] = (byte)(l >> 56);
	}
	/**
	 * Writes each UTF-16 unit as a little-endian short, then a zero short, so
	 * stringByteLength(text) bytes must fit from offset.
	 */
	protected void setString(int offset, String text) {
		int textLength = text.length();
		for (int i = 0; i < textLength; ++i) {
			short s = (short) text.charAt(i);
			setShort(offset, s);
			offset += 2;
		}
		setShort(offset, (short) 0);
	}
	protected void setShort(int i, short s) {
		bytes[i+0] = (byte)(s);
		bytes[i+1] = (byte)(s >> 8);
	}
	protected void setBytes(int offset, byte[] source) {
		for (int i = 0; i < source.length; ++i) {
			this.bytes[i + offset] = source[i];
		}
	}
	public byte[] getBytes() {
		return bytes;
	}
	public byte[] getBytesRange(int offset, int length) {
		// Returns a copy; a range running past the end is padded with zeros.
		return Arrays.copyOfRange(bytes, offset, offset + length);
	}
	public int getLength() {
		if (bytes == null) {
			return 0;
		}
		return bytes.length;
	}
	public int getInt(int offset) {
		int result = 0;
		int shift = 0;
		for (int i = 0; i < Integer.SIZE / Byte.SIZE; ++i) {
			// Stops at the buffer end and returns what it has, so with one byte 0x05 left the
			// result is 5.
			if (offset + i >= bytes.length) {
				return result;
			}
			// Masking with 0xff stops a negative byte from filling the upper bits with ones.
			result |= (0xff & bytes[offset + i]) << shift;
			shift += Byte.SIZE;
		}
		return result;
	}
	/**
	 * Reads length little-endian bytes, stopping early at the buffer end as getInt does.
	 */
	public int getIntOfLength(int offset, int length) {
		int result = 0;
		int shift = 0;
		for (int i = 0; i < length; ++i) {
			if (offset + i >= bytes.length) {
				return result;
			}
			result |= (0xff & bytes[offset + i]) << shift;
			shift += Byte.SIZE;
		}
		return result;
	}
	public long getLong(int i) {
		// No bounds check here, so i + 7 must lie inside the array.
		return 	  (((long)bytes[i+0]) & 0xff) |
				((0xff & (long)bytes[i+1]) << 8) |
				((0xff & (long)bytes[i+2]) << 16) |
				((0xff & (long)bytes[i+3]) << 24) |
				((0xff & (long)bytes[i+4]) << 32) |
				((0xff & (long)bytes[i+5]) << 40) |
				((0xff & (long)bytes[i+6]) << 48) |
				((0xff & (long)bytes[i+7]) << 56);
	}
	public long getLongOfLength(int offset, int length) {
		long result = 0;
		int shift = 0;
		for (int i = 0; i < length; ++i) {
			if (offset + i >= bytes.length) {
				return result;
			}
			// Casting to long before shifting lets bytes land at bit 32 and above.
			result |= (0xff & ((long)bytes[offset + i])) << shift;
			shift += Byte.SIZE;
		}
		return result;
	}
	protected void setup() {
		
	}
	public short getShortBigEndian(int i) {
		// Big-endian, with the byte at i as the high byte: the reverse of getShort.
		return (short)((short)(((0xff & bytes[i])) << 8) |
				((0xff & bytes[i+1])));
	}
	protected void setInt(int i, int value) {
		bytes[i] = (byte)(value);
		bytes[i+1] = (byte)(value >> 8);
		bytes[i+2] = (byte)(value >> 16);
		bytes[i+3] = (byte)(value >> 24);
	}
	public short getShort(int i) {
		// Little-endian, so bytes 0x34 0x12 at i give 0x1234.
		return (short)((short)(((0xff & bytes[i+1])) << 8) |
				((0xff & bytes[i])));
	}
	public String getString(int offset) {
		if (charBuffer == null) {
			charBuffer = new char[50]; 
		}
		// Stops at a zero character, at 50 characters, or when fewer than two bytes remain; the
		// terminator is not part of the result.
		int i = 0;
		while (i < charBuffer.length &&
				offset + 1 < bytes.length) {
			charBuffer[i] = (char) getShort(offset);
			if (charBuffer[i] == 0) {
				break;
			}
			++i;
			offset += 2;
		}
		return new String(charBuffer, 0, i);
	}
	@Override
	public String toString() {
		return toHexString(bytes);
	}
}
