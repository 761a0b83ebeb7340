package LanlaDor;

/**
 * Base of the fixed records; kind tells the record apart.
 */
abstract class RecordBase {

    /**
     * Set once in the constructor; subclasses pass it up.
     */
    final int kind;

    RecordBase(int kind) {
        this.kind = kind;
    }
}
