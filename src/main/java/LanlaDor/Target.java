package LanlaDor;

public interface Target {
}
