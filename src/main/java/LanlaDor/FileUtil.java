/*
 * Writes text to output streams and opens files for writing, turning every IOException into a
 * JsonException with the "File" code.
 */
package LanlaDor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class FileUtil {
    private FileUtil() {}

    public static void write(OutputStream out, String text, String charset) throws JsonException {
        try {
            out.write(text.getBytes(charset));
            out.flush();
        } catch (IOException e) {
            throw new JsonException("File", StringUtil.getMessage(e), e);
        }
    }

    /** Opens a file for writing (mode 2: create or overwrite), making its folders first. */
    public static OutputStream openOutput(ExecutionContext env, String file, int mode, boolean append) throws JsonException {
        try {
            // The absolute path always has a parent, so its folders can be made. If mkdirs fails,
            // opening the stream throws, and that error is reported.
            File f = new File(file).getAbsoluteFile();
            f.getParentFile().mkdirs();
            // env and mode are not read; append alone decides whether writing starts at the end of
            // the file.
            return new FileOutputStream(f, append);
        } catch (IOException e) {
            throw new JsonException("File", StringUtil.getMessage(e), e);
        }
    }
}
