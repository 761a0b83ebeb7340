package LanlaDor;

public class ResultDescriptor {
}
