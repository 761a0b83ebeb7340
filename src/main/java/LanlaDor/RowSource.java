package LanlaDor;

/** Reads rows from its parameters alone: every value of each repeated element, columns discovered. */
public class RowSource extends BaseStep implements ResultHandler {
    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void execute(ExecutionContext context) throws JsonException {
        throw new UnsupportedOperationException("engine-base");
    }

    @Override
    public void handleRow(Row row) throws JsonException {
        m_oOutput.emitRow();
    }
}
