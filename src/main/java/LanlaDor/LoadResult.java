package LanlaDor;

public class LoadResult {
}
