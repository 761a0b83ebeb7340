package LanlaDor;

import java.nio.charset.StandardCharsets;

/**
 * A seeded string hash (MurmurHash3, 32-bit, over UTF-8), never negative.
 */
public class StringHasher {

    public int hash(String s, int seed) {
        byte[] data = s.getBytes(StandardCharsets.UTF_8);
        int h = seed, i = 0;
        for (; i + 4 <= data.length; i += 4) {
            int k = (data[i] & 0xff) | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff) << 16 | data[i + 3] << 24;
            h = Integer.rotateLeft(h ^ mix(k), 13) * 5 + 0xe6546b64;
        }
        int k = 0;
        for (int j = data.length - 1; j >= i; j--) k = k << 8 | (data[j] & 0xff);
        h ^= mix(k) ^ data.length;
        h = (h ^ (h >>> 16)) * 0x85ebca6b;
        h = (h ^ (h >>> 13)) * 0xc2b2ae35;
        return (h ^ (h >>> 16)) & 0x7fffffff;
    }

    private static int mix(int k) {
        return Integer.rotateLeft(k * 0xcc9e2d51, 15) * 0x1b873593;
    }
}
