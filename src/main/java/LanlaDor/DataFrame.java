package LanlaDor;

/** The HTTP/3 DATA frame (type 0): body bytes. */
class DataFrame extends Http3Frame {

    DataFrame() {
        super(0, "DATA");
    }

    public void setData(byte[] data) {
        // Keeps the given array itself, so later changes to it show in the frame.
        payload = data;
    }

    public byte[] getData() {
        return payload;
    }
}
