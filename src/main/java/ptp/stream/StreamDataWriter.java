package ptp.stream;

import java.io.IOException;
import java.io.OutputStream;

public class StreamDataWriter implements DataWriter {
	private OutputStream out;

	public StreamDataWriter(OutputStream out) {
		this.out = out;
	}
	@Override
	public void write(int command, long totalSize, long offset, byte[] source, int start, int size) {
		try {
			out.write(source, start, size);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
