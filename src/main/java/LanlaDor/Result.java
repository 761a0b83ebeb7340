package LanlaDor;

public interface Result {
}
