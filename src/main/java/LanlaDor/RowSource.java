package LanlaDor;

/** Reads rows from its parameters alone: every value of each repeated element, columns discovered. */
public class RowSource extends BaseStep implements ResultHandler {
    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void execute(ExecutionContext context) throws JsonException {
        prepare(context);
        // Falls back to TableName when table is unset.
        if (m_oProperties.get("table") == null)
            m_oProperties.set("table", m_oProperties.get("TableName"));
        processResults(m_oOutput, new ResultColumns(ColumnDiscovery.discover(m_oOutput, m_oProperties)), m_oProperties, this);
    }

    @Override
    public void handleRow(Row row) throws JsonException {
        // The row passed in is not used; the output's current row is emitted.
        m_oOutput.emitRow();
    }
}
