package LanlaDor;

/**
 * The Huffman code of the code-length symbols 0-18 of a dynamic block header.
 */
public class CodeLengthTree extends HuffmanTree {

    public CodeLengthTree(int numSymbols, int maxBits) {
        super(numSymbols, maxBits);
    }

    public void build() {
        // The tree is built before its codes, in this order.
        buildTree();
        buildCodes();
    }
}
