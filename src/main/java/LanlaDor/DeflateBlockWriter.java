/*
 * Collects the literals and matches of one DEFLATE block and writes it with dynamic Huffman codes
 * to a BitWriter. addLiteral and addMatch append entries to parallel arrays and count symbol
 * frequencies in the literal/length tree and the distance tree. Each returns true once 16384
 * entries are held. writeBlock builds both trees and the code-length code from those counts, then
 * writes the header, every entry and the end-of-block symbol. It leaves count and frequencies as
 * they are, so reset() must clear them before the next block.
 */
package LanlaDor;

public class DeflateBlockWriter {

    /**
     * Transmit order of the 19 code-length code lengths in the block header. writeBlock writes the
     * lengths in this order and trims trailing zeros by it.
     */
    byte[] CODE_LENGTH_ORDER = new byte[19];
    {
        CODE_LENGTH_ORDER[0] = 16;
        CODE_LENGTH_ORDER[1] = 17;
        CODE_LENGTH_ORDER[2] = 18;
        CODE_LENGTH_ORDER[3] = 0;
        CODE_LENGTH_ORDER[4] = 8;
        CODE_LENGTH_ORDER[5] = 7;
        CODE_LENGTH_ORDER[6] = 9;
        CODE_LENGTH_ORDER[7] = 6;
        CODE_LENGTH_ORDER[8] = 10;
        CODE_LENGTH_ORDER[9] = 5;
        CODE_LENGTH_ORDER[10] = 11;
        CODE_LENGTH_ORDER[11] = 4;
        CODE_LENGTH_ORDER[12] = 12;
        CODE_LENGTH_ORDER[13] = 3;
        CODE_LENGTH_ORDER[14] = 13;
        CODE_LENGTH_ORDER[15] = 2;
        CODE_LENGTH_ORDER[16] = 14;
        CODE_LENGTH_ORDER[17] = 1;
        CODE_LENGTH_ORDER[18] = 15;
    }

    HuffmanTree literalTree;
    HuffmanTree distanceTree;
    CodeLengthTree codeLengthTree;

    /**
     * Parallel arrays. A zero distance marks a literal byte. Otherwise literals holds the match
     * length minus 3 (0-255) and distances holds the match distance.
     */
    byte[]  literals;
    short[] distances;
    int     count;

    public DeflateBlockWriter() {
        literalTree = new HuffmanTree(286, 15);
        distanceTree = new HuffmanTree(30, 15);
        codeLengthTree = new CodeLengthTree(19, 7);

        literals = new byte[16384];
        distances = new short[16384];
        count = 0;
    }

    public void reset() {
        literalTree    = new HuffmanTree(286, 15);
        distanceTree   = new HuffmanTree(30, 15);
        codeLengthTree = new CodeLengthTree(19, 7);

        for (int i = 0; i < 16384; i++) {
            literals[i]  = 0;
            distances[i] = 0;
        }
        count = 0;
    }

    /**
     * Converts a match length (minus 3) to a symbol from 257-285
     */
    private int getLengthCode(int length) {
        // Example: length 13 arrives as 10; one halving gives result 261 and length 5, so the
        // symbol is 266. The value 255 (length 258) maps straight to 285.
        if (length == 255)
            return 285;
        int result = 257;
        while (length >= 8) {
            result += 4;
            length >>= 1;
        }
        return result + length;
    }

    /**
     * Converts a match distance to a symbol from 0-29
     */
    private int getDistanceCode(int distance) {
        // Example: distance 100 becomes 99. Being over 31 gives result 8 and value 6; being over 3
        // then gives 10 and 3, so the symbol is 13.
        distance--;
        int result = 0;
        if (distance > 511) {
            result += 16;
            distance >>= 8;
        }
        if (distance > 31) {
            result += 8;
            distance >>= 4;
        }
        if (distance > 7) {
            result += 4;
            distance >>= 2;
        }
        if (distance > 3) {
            result += 2;
            distance >>= 1;
        }
        return result + distance;
    }

    /**
     * When this returns true, writeBlock and reset must run before the next add, because a further
     * add would index beyond the 16384-entry arrays.
     */
    public boolean addLiteral(int b) {
        this.literals[this.count] = (byte) b;
        this.distances[this.count] = 0;
        this.count++;
        this.literalTree.freqs[b]++;
        return (this.count == 16384);
    }

    public boolean addMatch(int length, int distance) {
        // The length is stored minus 3, the shortest match length
        this.literals[this.count] = (byte) (length - 3);
        this.distances[this.count] = (short) distance;
        this.count++;

        this.literalTree.freqs[getLengthCode(length - 3)]++;
        this.distanceTree.freqs[getDistanceCode(distance)]++;
        return (this.count == 16384);
    }

    public void writeBlock(BitWriter out, boolean lastBlock) throws ApiException {

        this.literalTree.freqs[256]++; // end of block character

        // Steps run in dependency order: tree lengths before codes, and both trees' code-length
        // counts before codeLengthTree.build, whose lengths the header then writes.
        this.literalTree.buildTree();
        this.distanceTree.buildTree();

        this.literalTree.buildCodes();
        this.distanceTree.buildCodes();

        this.literalTree.countCodeLengths(this.codeLengthTree);
        this.distanceTree.countCodeLengths(this.codeLengthTree);

        this.codeLengthTree.build();

        // Start with 4, because there are always at least 4 code lengths
        int numCodeLengths = 4;
        // Trims trailing zero lengths in transmit order, keeping at least the 4 that HCLEN
        // requires; index 4 (symbol 8) is tested too.
        for (int i = 18; i >= numCodeLengths; --i)
            if (this.codeLengthTree.lengths[this.CODE_LENGTH_ORDER[i]] != 0)
                numCodeLengths = i + 1;

        out.writeBits(lastBlock ? 1 : 0, 1); // Indicates last block
        out.writeBits(2, 2); // 2 == Huffman compressed block
        out.writeBits(this.literalTree.getNumCodes() - 257, 5); // Number of literal/length codes
        out.writeBits(this.distanceTree.getNumCodes() - 1, 5); // Number of distance codes
        out.writeBits(numCodeLengths - 4, 4); // Number of code lengths
        for (int i = 0; i < numCodeLengths; ++i)
            out.writeBits(this.codeLengthTree.lengths[this.CODE_LENGTH_ORDER[i]], 3);

        this.literalTree.writeTree(out, this.codeLengthTree);
        this.distanceTree.writeTree(out, this.codeLengthTree);

        this.literalTree.setOutput(out);
        this.distanceTree.setOutput(out);

        // Entries are replayed in the order they were added, with a zero distance selecting the
        // literal path.
        for (int i = 0; i < this.count; i++) {
            if (this.distances[i] == 0)
                this.literalTree.writeSymbol(((int) this.literals[i] & 0xFF));
            else {
                int   lit  = (int) this.literals[i] & 0xFF,
                    dist = (int) this.distances[i] & 0xFFFF;
                int lengthCode = getLengthCode(lit);
                int distanceCode = getDistanceCode(dist);
                this.literalTree.writeSymbol(lengthCode);
                // Length symbols 257-260 and 285 carry no extra bits. For 261-284 the low
                // (code-261)/4 bits of the stored length follow; for example, 266 writes 1 bit, 10
                // & 1 = 0.
                if (lengthCode >= 261 && lengthCode <= 284) {
                    int extraBits = (lengthCode - 261) / 4;
                    out.writeBits(lit & ((1 << extraBits) - 1), extraBits);
                }
                this.distanceTree.writeSymbol(distanceCode);
                // Distance codes 0-3 carry no extra bits. Code 13 from the example writes 5 bits,
                // 99 & 31 = 3.
                if (distanceCode >= 4) {
                    int extraBits = (distanceCode - 2) / 2;
                    out.writeBits((dist - 1) & ((1 << extraBits) - 1), extraBits);
                }
            }
        }

        // Now write the end of block character (Code 256)
        this.literalTree.writeSymbol(256);
    }

}
