package LanlaDor;

/**
 * Root of the components: shared constants and the process-wide FIPS switch (off; nothing here turns it on).
 */
public class CoreBase {

    /**
     * One shared zero-length array, reused instead of allocating new ones.
     */
    static final byte[] EMPTY = ByteUtils.EMPTY;
    static boolean fipsMode;
}
