package LanlaDor;

import java.util.PriorityQueue;

/**
 * A Huffman code for RFC 1951 blocks: code lengths limited to maxBits, canonical codes stored
 * bit-reversed for LSB-first output, and the run-length coding of the lengths.
 */
public class HuffmanTree {

    int[] freqs;
    int[] lengths;
    int[] codes;
    private final int maxBits;
    private BitWriter output;

    public HuffmanTree(int numSymbols, int maxBits) {
        this.freqs = new int[numSymbols];
        this.lengths = new int[numSymbols];
        this.codes = new int[numSymbols];
        this.maxBits = maxBits;
    }

    /** Code lengths from freqs; a lone code gets a partner (inflaters reject it alone), an unused tree stays empty. */
    public void buildTree() {
        int[] f = freqs.clone();
        int used = 0;
        for (int i = 0; i < f.length; i++) if (f[i] > 0) used++;
        // Runs only when exactly one symbol is used: it gives the first unused symbol weight 1,
        // which ends the loop.
        for (int i = 0; used == 1; i++) if (f[i] == 0) { f[i] = 1; used++; }
        // Halving the weights flattens the tree until it fits in maxBits.
        while (!assignLengths(f)) {
            // (f + 1) / 2 rounds up, so a used symbol never falls to 0 and keeps its code. For
            // example, 1 stays 1 and 5 becomes 3.
            for (int i = 0; i < f.length; i++) if (f[i] > 0) f[i] = (f[i] + 1) / 2;
        }
    }

    /** Huffman lengths for the weights f; false when one passes maxBits. */
    private boolean assignLengths(int[] f) {
        // Leaves take slots 0 to n-1 and inner nodes take slots from n up; the last node made,
        // next - 1, is the root.
        int n = f.length, next = n;
        long[] weight = new long[2 * n];
        int[] parent = new int[2 * n];
        // Breaking ties by index makes the same weights always give the same lengths.
        PriorityQueue<Integer> queue = new PriorityQueue<>((a, b) -> weight[a] != weight[b] ? Long.compare(weight[a], weight[b]) : a - b);
        for (int i = 0; i < n; i++) if (f[i] > 0) { weight[i] = f[i]; queue.add(i); }
        while (queue.size() > 1) {
            int a = queue.poll(), b = queue.poll();
            weight[next] = weight[a] + weight[b];
            parent[a] = parent[b] = next;
            queue.add(next++);
        }
        boolean fits = true;
        for (int i = 0; i < n; i++) {
            lengths[i] = 0;
            // A symbol's length is the number of edges from its leaf up to the root.
            if (f[i] > 0) for (int p = i; p != next - 1; p = parent[p]) lengths[i]++;
            fits &= lengths[i] <= maxBits;
        }
        return fits;
    }

    /** Canonical codes (RFC 1951 3.2.2), bit-reversed. */
    public void buildCodes() {
        int[] blCount = new int[maxBits + 1];
        for (int len : lengths) if (len > 0) blCount[len]++;
        int[] next = new int[maxBits + 1];
        for (int bits = 1, code = 0; bits <= maxBits; bits++) {
            // The first code of each length is built from the counts of shorter lengths.
            // blCount[0] stays 0 because unused symbols are skipped.
            code = (code + blCount[bits - 1]) << 1;
            next[bits] = code;
        }
        for (int s = 0; s < lengths.length; s++) {
            // Codes of one length are handed out in symbol order. Reversing and shifting keeps
            // only the length's bits, so code 110 of length 3 becomes 011.
            if (lengths[s] > 0) codes[s] = Integer.reverse(next[lengths[s]]++) >>> (32 - lengths[s]);
        }
    }

    /** Last symbol with a code, plus one; at least 257 for the literal/length alphabet. */
    public int getNumCodes() {
        int n = lengths.length;
        while (n > 0 && lengths[n - 1] == 0) n--;
        // 257 keeps end-of-block symbol 256 in the count; any other alphabet sends at least one
        // code.
        return Math.max(n, lengths.length > 256 ? 257 : 1);
    }

    public void countCodeLengths(CodeLengthTree cl) throws ApiException {
        runLengths(cl, null);
    }

    public void writeTree(BitWriter out, CodeLengthTree cl) throws ApiException {
        runLengths(cl, out);
    }

    /** The lengths as code-length symbols 0-18; counted into cl, or written when out is set. */
    private void runLengths(CodeLengthTree cl, BitWriter out) throws ApiException {
        int n = getNumCodes();
        for (int i = 0; i < n; ) {
            int len = lengths[i], run = 1;
            while (i + run < n && lengths[i + run] == len) run++;
            i += run;
            if (len == 0) {
                // Symbol 18 covers 11 to 138 zeros in 7 extra bits. A run of 140 becomes 138, then
                // 2 single zeros.
                for (; run >= 11; run -= Math.min(run, 138)) lengthSymbol(cl, out, 18, Math.min(run, 138) - 11, 7);
                // Symbol 17 covers 3 to 10 zeros in 3 extra bits.
                if (run >= 3) { lengthSymbol(cl, out, 17, run - 3, 3); run = 0; }
            } else {
                lengthSymbol(cl, out, len, 0, 0);
                // The length is sent once, then symbol 16 repeats it 3 to 6 times in 2 extra bits.
                // A run of 8 gives the length, 16 with 6 repeats, then one more length.
                for (run--; run >= 3; run -= Math.min(run, 6)) lengthSymbol(cl, out, 16, Math.min(run, 6) - 3, 2);
            }
            for (; run > 0; run--) lengthSymbol(cl, out, len, 0, 0);
        }
    }

    private static void lengthSymbol(CodeLengthTree cl, BitWriter out, int symbol, int extra, int extraBits) throws ApiException {
        if (out == null) {
            // The counting pass fills cl.freqs so cl's codes can be built before the writing pass.
            cl.freqs[symbol]++;
        } else {
            out.writeBits(cl.codes[symbol], cl.lengths[symbol]);
            out.writeBits(extra, extraBits);
        }
    }

    public void setOutput(BitWriter out) {
        this.output = out;
    }

    public void writeSymbol(int s) throws ApiException {
        // setOutput must have been called before the first symbol is written.
        output.writeBits(codes[s], lengths[s]);
    }
}
