package ptp.stream;

import java.io.IOException;
import java.io.OutputStream;

public class StreamDataWriter implements DataWriter {
	private OutputStream out;
	private IOException error;

	public StreamDataWriter(OutputStream out) {
		this.out = out;
	}
	/**
	 * A failed write is kept for check(), so that the transfer still reads the rest of its data
	 * from the camera.
	 */
	@Override
	public void write(int type, long totalSize, long offset, byte[] source, int start, int size) {
		try {
			out.write(source, start, size);
		} catch (IOException e) {
			error = e;
		}
	}

	/** Throws the last write failure, if any, once the transfer is over. */
	public void check() throws IOException {
		if (error != null) {
			throw error;
		}
	}
}
