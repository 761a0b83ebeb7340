package LanlaDor;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.compressors.z.ZCompressorInputStream;

/**
 * Decompressing copy: Unix compress (.Z) and gzip input is decoded, anything else copied as it is.
 */
public class StreamCopier {

    /** Progress counts the input bytes read against total. */
    public void copy(InputStream in, OutputStream out, ProgressListener pl, long total) throws IOException {
        long[] done = {0};
        InputStream raw = new BufferedInputStream(new FilterInputStream(in) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                done[0] += Math.max(n, 0);
                return n;
            }
        });
        raw.mark(2);
        int magic = raw.read() << 8 | raw.read();
        raw.reset();
        InputStream src = magic == 0x1F9D ? new ZCompressorInputStream(raw) : magic == 0x1F8B ? new GZIPInputStream(raw) : raw;
        byte[] buf = new byte[16384];
        for (int n; (n = src.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            if (pl != null) pl.progress(0, done[0], total, total > 0 ? (int) (done[0] * 100 / total) : 0);
        }
    }
}
