/*
 * Collects chunks into one array sized by the first call's totalSize, then hands the bytes over as
 * a packet.
 */
package ptp.stream;

import app.exif.tiff.PtpPacket;

public class DataAccumulator implements DataWriter {

	private byte[] buffer = null;
	private int offset;
	private PtpPacket packet;

	@Override
	public void write(int type, long totalSize, long destOffset, byte[] source, int sourceOffset, int length) {
		if (buffer == null) {
			// Chunks are appended at a running offset and destOffset and type are ignored, so
			// chunks must arrive in order and their total must fit within totalSize.
			buffer = new byte[(int) totalSize];
			offset = 0;
		}
		System.arraycopy(source, sourceOffset, buffer, offset, length);
		offset += length;
	}

	public PtpPacket toPacket() {
		if (buffer != null) {
			packet = new PtpPacket(buffer, false);
			// Clearing the buffer lets the next write start a new transfer; until then, toPacket
			// keeps returning the last packet, and it returns null before any write.
			buffer = null;
		}
		return packet;
	}

}
