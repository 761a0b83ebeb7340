package LanlaDor;

/** A script element that is shown each of its children once they are built. */
public interface Validatable {
    void setChild(RuleNode child);
}
