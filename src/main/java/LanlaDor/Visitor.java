package LanlaDor;

/** The evaluation environment: collation, locale and null ordering. */
public class Visitor {
}
