/*
 * Sink for transferred data, passed in pieces as slices of source, each with its type, total size
 * and position.
 */
package ptp.stream;

public interface DataWriter {
	public void write(int type, long totalSize, long offset, byte[] source, int sourceOffset, int length);
}
