/*
 * A block of type 48 that writes a header, a payload and then the type byte, and that on parsing
 * reads the header and the payload before leaving the rest to parseBody.
 */
package LanlaDor;

class SequencedBlock extends BaseBlock {
    HeaderField header = new HeaderField();
    PayloadField payload = new PayloadField();

    public SequencedBlock() {
        this.type = 48;
    }

    @Override
    public void serialize(Output O) throws ApiException {
        Output OO = new Output();
        this.header.write(OO);
        this.payload.write(OO);
        OO.writeByte(this.type);
        O.write(OO.toBytes());
    }

    @Override
    protected int parseLength(byte[] bytes, int p) {
        // Each read returns the next offset, so this order must match serialize.
        p = this.header.read(bytes, p);
        p = this.payload.read(bytes, p);
        return parseBody(bytes, p);
    }
}
