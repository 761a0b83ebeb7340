package LanlaDor;

public enum DataType {
    STRING
}
