/*
 * Gathers every IdentifierNode reachable from a condition tree into a list. It walks depth first,
 * so identifiers appear in source order with the left operand before the right. collectFromQuery
 * dispatches on condition kinds, collectFromExpression on expression kinds and collectNode on
 * column references, and each calls the others for nested parts. Other ColumnRef kinds add nothing
 * themselves, only what their arguments or inner expression hold. Unrecognised or null handles are
 * skipped, and a repeated identifier is added each time it occurs.
 */
package LanlaDor;

import java.util.ArrayList;
import java.util.List;

class NodeCollector {

    /**
     * Returns a new list, which is empty when the condition holds no identifier.
     */
    public static List<ColumnRef> collectNodes(Condition q) {
        List<ColumnRef> nodes = new ArrayList<ColumnRef>();
        collectFromQuery(nodes, q);
        return nodes;
    }

    private static void collectNode(List<ColumnRef> nodes, ColumnRef node) {
        // A function contributes identifiers from each argument, so f(a, g(b)) yields a then b.
        if (node instanceof FunctionCall) {
            for (AbstractHandle arg : ((FunctionCall)node).getArguments()) {
                collectFromExpression(nodes, arg);
            }
        }
        else if (node instanceof CastNode || node instanceof NestedNode) {
            collectFromExpression(nodes, node.getInner());
        }
        else if (node instanceof IdentifierNode) {
            // Only identifiers are collected, and the node itself is added.
            nodes.add(node);
        }
    }

    private static void collectFromSelectItem(List<ColumnRef> nodes, TableReference item) {
        collectFromExpression(nodes, item.getSource());
        JoinSpec join = item.getJoin();
        if (join != null) {
            collectFromExpression(nodes, join.getCondition());
            collectFromExpression(nodes, join.getTarget());
            for (AbstractHandle arg : item.getColumns().getItems())
                collectFromExpression(nodes, arg);
        }
    }

    private static void collectFromFromClause(List<ColumnRef> nodes, QueryExpression from) {
        if (from instanceof SetOperation) {
            SetOperation operation = (SetOperation)from;
            collectFromExpression(nodes, operation.getLeft());
            collectFromExpression(nodes, operation.getRight());
        }
        else if (from instanceof SelectStatement) {
            SelectStatement s = (SelectStatement)from;
            for (ColumnRef item : s.getColumns())
                collectNode(nodes, item);
            collectFromExpression(nodes, s.getWhere());
            for (TableReference item : s.getTables())
                collectFromSelectItem(nodes, item);
        }
    }

    private static void collectFromExpression(List<ColumnRef> nodes, AbstractHandle arg) {
        // A ColumnRef is handled by collectNode before any other check, and a Condition is passed
        // back to collectFromQuery.
        if (arg instanceof ColumnRef)
            collectNode(nodes, (ColumnRef)arg);
        else if (arg instanceof ParenExpression) {
            collectFromExpression(nodes, ((ParenExpression)arg).getContent());
        }
        else if (arg instanceof PairExpression) {
            // Both halves of a pair are walked, first then second.
            collectFromExpression(nodes, ((PairExpression)arg).getFirst());
            collectFromExpression(nodes, ((PairExpression)arg).getSecond());
        }
        else if (arg instanceof Condition)
            collectFromQuery(nodes,(Condition)arg);
        else if (arg instanceof ListExpression) {
            for (AbstractHandle element : ((ListExpression)arg).getElements())
                collectFromExpression(nodes, element);
        }
    }

    private static void collectFromQuery(List<ColumnRef> nodes, Condition arg) {
        if (arg instanceof BinaryCondition) {
            collectFromExpression(nodes, ((BinaryCondition)arg).getLeft());
            collectFromExpression(nodes, ((BinaryCondition)arg).getRight());
        }
        else if (arg instanceof UnaryCondition) {
            collectFromExpression(nodes, ((UnaryCondition)arg).getOperand());
        }
        else if (arg instanceof NestedCondition) {
            collectFromExpression(nodes, ((NestedCondition)arg).getOperand());
        }
        else if (arg instanceof MatchCondition) {
            collectFromExpression(nodes, ((MatchCondition)arg).getExpression());
            // The option, when set, is read as a ParenExpression and only its content is walked.
            AbstractHandle option = ((MatchCondition)arg).getOption();
            if (option != null)
                collectFromExpression(nodes, ((ParenExpression)option).getContent());
        }
        else if (arg instanceof ComparisonCondition) {
            ComparisonCondition comparison = (ComparisonCondition)arg;
            // Without a left operand the right operand is skipped too, while getExpression is
            // walked in every case.
            if (comparison.getLeft() != null) {
                collectFromExpression(nodes, comparison.getLeft());
                // Under the operator PREDICT TRUE the right operand contributes no identifiers.
                if (!StringUtil.isEqual("PREDICT TRUE", comparison.getOperator()))
                    collectFromExpression(nodes, comparison.getRight());
            }
            collectFromExpression(nodes, ((ComparisonCondition)arg).getExpression());
        }
    }
}
