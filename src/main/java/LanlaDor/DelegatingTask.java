/*
 * Handles every row with the inherited default processing and adds nothing else.
 */
package LanlaDor;

class DelegatingTask extends RowTask {
    @Override
    protected void process(TaskRow row) throws Exception {
        processDefault(row);
    }
}
