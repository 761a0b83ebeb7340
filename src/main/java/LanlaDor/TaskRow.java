package LanlaDor;

public class TaskRow {
}
