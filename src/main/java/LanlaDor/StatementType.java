package LanlaDor;

public enum StatementType {
    SELECT, SELECTINTO, INSERT, UPDATE, UPSERT, DELETE
}
