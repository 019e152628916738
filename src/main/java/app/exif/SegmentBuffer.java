/*
 * Collects a fixed number of bytes that may arrive spread over several chunks: allocate sets the
 * size and resets the state, and fill copies until it is full.
 */
package app.exif;

class SegmentBuffer {

    private byte[] data;
    private int remaining;
    private int position;

    private boolean active = false;
    private boolean complete = false;

    void allocate(int length) {
        remaining = length;
        position = 0;
        data = new byte[remaining];
        active = true;
        complete = false;
    }

    /**
     * Takes at most the bytes still missing from [offset, max); calls made while inactive or
     * complete, or with a negative range, do nothing.
     */
    void fill(byte[] bytes, int offset, int max) {
        if (!active) return;
        if (complete) return;

        int len = max - offset;
        if (offset < 0 || len < 0) return;
        int read = Math.min(len, remaining);
        System.arraycopy(bytes, offset, data, position, read);
        remaining -= read;
        position += read;

        if (remaining == 0) {
            active = false;
            complete = true;
        }
    }

    byte[] getData() {
        return data;
    }

    boolean isComplete() {
        return complete;
    }

    boolean isActive() {
        return active;
    }

}
