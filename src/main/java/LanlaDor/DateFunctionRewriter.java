/*
 * Rewrites query expressions before handing them to the base rewriter. Scalar calls whose names
 * carry an "fn " prefix lose the prefix, and a few names and timestamp units are swapped for other
 * forms. Comparisons where a side is a date literal function resolved by DateLiteralUtil become
 * comparisons against that literal's lower or upper bound. An optional pass runs first and strips
 * timestamp casts that are compared with time-only literals. The options from setOptions drive
 * these choices and must be set before rewriteScalarFunction runs, because it reads them without a
 * null check.
 */
package LanlaDor;

public class DateFunctionRewriter extends ExpressionRewriter {
    /**
     * Null until setOptions is called; rewriteExpression allows null here, rewriteScalarFunction
     * does not.
     */
    protected SettingsSource options = null;

    public void setOptions(SettingsSource options) {
        this.options = options;
    }

    @Override
    protected ColumnRef rewriteScalarFunction(ColumnRef expr) throws Exception {
        // Nothing changes unless AllowScalarFunctions is on, with true passed as its default, and
        // the call is a scalar FunctionCall.
        if ((this.options.isEnabled(SettingKey.AllowScalarFunctions, true)) && ((expr instanceof FunctionCall)) &&
                (((FunctionCall) expr).isScalar())) {
            String name = expr.getName();
            String newName = "";
            ExprList<Expression> args = ((FunctionCall) expr).getArgs();
            // Any "fn "-prefixed name loses its prefix even when it is not mapped, so "fn CONCAT"
            // becomes CONCAT while "fn UCASE" becomes UPPER; a name without the prefix leaves
            // newName empty and the expression untouched.
            if (name.startsWith("fn ")) {
                newName = name.substring("fn ".length(), name.length());
                if (StringUtil.matches("UCASE", newName)) {
                    newName = "UPPER";
                } else if (StringUtil.matches("LCASE", newName)) {
                    newName = "LOWER";
                } else if (StringUtil.matches("TIMESTAMPADD", newName)) {
                    newName = "DATEADD";
                    // mapTimestampUnit edits args in place, and the same list is passed to the new
                    // call built below.
                    mapTimestampUnit(args);
                } else if (StringUtil.matches("TIMESTAMPDIFF", newName)) {
                    newName = "DATEDIFF";
                    mapTimestampUnit(args);
                }
            }
            if (!StringUtil.isBlank(newName)) {
                // Alias and flags are carried over, so only the name and possibly the first
                // argument differ.
                expr = new FunctionCall(newName, expr.getAlias(), args, ((FunctionCall) expr).getFlags());
            }
        }
        // The base rewriter runs on every expression, rewritten or not.
        return super.rewriteScalarFunction(expr);
    }

    @Override
    protected Predicate rewriteExpression(Predicate expr) throws Exception {
        if ((expr instanceof Comparison)) {
            // unwrapCastTime runs first so that the date-bound rewrite sees the unwrapped
            // comparison; it stays off unless the option is true.
            if ((this.options != null) && (this.options.getBoolean("EnablePowerBICriteriaModifier", false))) {
                expr = unwrapCastTime((Comparison) expr);
            }
            expr = rewriteDateComparison((Comparison) expr);
        }
        return super.rewriteExpression(expr);
    }

    // Replaces comparisons against date literal functions with comparisons against their bounds.
    protected Predicate rewriteDateComparison(Comparison comp) throws Exception {
        Expression left = comp.getLeft();
        Expression right = comp.getRight();
        Literal ulLiteral = null;
        Literal lrLiteral = null;
        boolean leftFlg = false;
        boolean rightFlg = false;
        Predicate newExpr = null;

        // With L a date literal function whose bounds are lo and hi: L < x becomes hi <= x, x < L
        // becomes x < lo, and L1 < L2 becomes hi1 <= lo2.
        if (comp.getOperator() == CompareOp.SMALLER) {
            if ((left instanceof FunctionCall)) {
                DateLiteral lit = DateLiteralUtil.resolve((FunctionCall) left, this.options);
                if (lit != null) {
                    ulLiteral = lit.getUpperBound();
                    leftFlg = true;
                }
            }
            if ((right instanceof FunctionCall)) {
                DateLiteral lit = DateLiteralUtil.resolve((FunctionCall) right, this.options);
                if (lit != null) {
                    lrLiteral = lit.getLowerBound();
                    rightFlg = true;
                }
            }
            if ((leftFlg) && (!rightFlg)) {
                newExpr = new Comparison(ulLiteral, CompareOp.SMALLER_EQUAL, comp.getMode(), right, comp.getHint());
            } else if ((!leftFlg) && (rightFlg)) {
                newExpr = new Comparison(left, comp.getOperator(), comp.getMode(), lrLiteral, comp.getHint());
            } else if ((leftFlg) && (rightFlg)) {
                newExpr = new Comparison(ulLiteral, CompareOp.SMALLER_EQUAL, comp.getMode(), lrLiteral, comp.getHint());
            }

        } else if (comp.getOperator() == CompareOp.BIGGER) {
            // Here L > x becomes lo > x, x > L becomes x >= hi, and L1 > L2 becomes lo1 >= hi2.
            if ((left instanceof FunctionCall)) {
                DateLiteral lit = DateLiteralUtil.resolve((FunctionCall) left, this.options);
                if (lit != null) {
                    lrLiteral = lit.getLowerBound();
                    leftFlg = true;
                }
            }
            if ((right instanceof FunctionCall)) {
                DateLiteral lit = DateLiteralUtil.resolve((FunctionCall) right, this.options);
                if (lit != null) {
                    ulLiteral = lit.getUpperBound();
                    rightFlg = true;
                }
            }
            if ((leftFlg) && (!rightFlg)) {
                newExpr = new Comparison(lrLiteral, comp.getOperator(), comp.getMode(), right, comp.getHint());
            } else if ((!leftFlg) && (rightFlg)) {
                newExpr = new Comparison(left, CompareOp.BIGGER_EQUAL, comp.getMode(), ulLiteral, comp.getHint());
            } else if ((leftFlg) && (rightFlg)) {
                newExpr = new Comparison(lrLiteral, CompareOp.BIGGER_EQUAL, comp.getMode(), ulLiteral, comp.getHint());
            }

        } else if (comp.getOperator() == CompareOp.EQUAL) {
            // In this branch ulLiteral takes the lower bound and lrLiteral the upper bound, the
            // reverse of their use above.
            if ((left instanceof FunctionCall)) {
                DateLiteral lit = DateLiteralUtil.resolve((FunctionCall) left, this.options);
                if (lit != null) {
                    ulLiteral = lit.getLowerBound();
                    lrLiteral = lit.getUpperBound();
                    leftFlg = true;
                }
            }
            if ((right instanceof FunctionCall)) {
                DateLiteral lit = DateLiteralUtil.resolve((FunctionCall) right, this.options);
                if (lit != null) {
                    ulLiteral = lit.getLowerBound();
                    lrLiteral = lit.getUpperBound();
                    rightFlg = true;
                }
            }

            // Equality with one literal side becomes a half-open range on the other side: x = L
            // turns into x >= lo AND x < hi.
            if ((leftFlg) && (!rightFlg)) {
                Comparison left_store = new Comparison(right, CompareOp.BIGGER_EQUAL, comp.getMode(), ulLiteral, comp.getHint());
                Comparison right_store = new Comparison(right, CompareOp.SMALLER, comp.getMode(), lrLiteral, comp.getHint());
                newExpr = new CompoundPredicate(left_store, LogicOp.And, right_store);
            } else if ((!leftFlg) && (rightFlg)) {
                Comparison left_store = new Comparison(left, CompareOp.BIGGER_EQUAL, comp.getMode(), ulLiteral, comp.getHint());
                Comparison right_store = new Comparison(left, CompareOp.SMALLER, comp.getMode(), lrLiteral, comp.getHint());
                newExpr = new CompoundPredicate(left_store, LogicOp.And, right_store);
            } else if ((leftFlg) && (rightFlg)) {
                // Equality between two date literal functions is rejected instead of being
                // rewritten.
                throw new Exception(Messages.get("Equals is not supported in date literals."));
            }
        }

        // Other operators, and comparisons where neither side resolves to a date literal, come
        // back unchanged.
        if (newExpr != null) {
            return newExpr;
        }
        return comp;
    }

    /**
     * Makes a fresh instance of the same runtime class through its no-argument constructor;
     * options are not carried over, so the copy needs setOptions before it rewrites scalar
     * functions. Null in gives null out.
     */
    public static DateFunctionRewriter copyOf(DateFunctionRewriter srcRewriter) throws Exception {
        if (srcRewriter == null) {
            return null;
        }

        return (DateFunctionRewriter) srcRewriter.getClass().newInstance();
    }


    // Turns CAST(x AS timestamp) compared with "1899-12-30 ..." literals into time comparisons.
    private static Comparison unwrapCastTime(Comparison comp) throws Exception {
        Expression left = comp.getLeft();
        Expression right = comp.getRight();
        // Applies only when the left side is a CAST call and the right side is a literal or a list
        // literal.
        if (((left instanceof FunctionCall)) && (StringUtil.matches("CAST", ((FunctionCall) left).getName())) &&
                (((right instanceof Literal)) || ((right instanceof ListLiteral)))) {
            FunctionCall f = (FunctionCall) left;
            // The cast must have at least a value and a target, and its type code must be
            // TIMESTAMP.
            if ((f.getArgs().size() >= 2) && (FunctionUtil.getTypeCode(f)[0] == java.sql.Types.TIMESTAMP)) {
                Expression e = f.getArgs().get(0);
                if ((right instanceof Literal)) {
                    // substring(11) drops the 11-character date-and-space prefix checked here, so
                    // the remainder, such as 13:45:00, is cast to TIME.
                    if (((Literal) right).getText().startsWith("1899-12-30 ")) {
                        ExprList newArgs = new ExprList();
                        newArgs.add(new Literal(DataType.STRING, ((Literal) right).getText().substring(11)));
                        newArgs.add(new Literal(DataType.STRING, "TIME"));
                        right = new FunctionCall("CAST", newArgs);
                    } else {
                        return comp;
                    }
                } else if ((right instanceof ListLiteral)) {
                    ListLiteral ll = (ListLiteral) right;
                    Expression[] list = new Expression[ll.getItems().length];
                    for (int i = 0; i < ll.getItems().length; i++) {
                        Expression item = ll.getItems()[i];
                        // One item without the prefix leaves the whole comparison as it was; items
                        // are never converted partially.
                        if (((item instanceof Literal)) && (((Literal) item).getText().startsWith("1899-12-30 "))) {
                            ExprList newArgs = new ExprList();
                            newArgs.add(new Literal(DataType.STRING, ((Literal) item).getText().substring(11)));
                            newArgs.add(new Literal(DataType.STRING, "TIME"));
                            list[i] = new FunctionCall("CAST", newArgs);
                        } else {
                            return comp;
                        }
                    }
                    right = new ListLiteral(list);
                } else {
                    return comp;
                }

                // The cast is dropped from the left side, so its first argument is compared
                // directly with the TIME casts.
                comp = new Comparison(e, comp.getOperator(), comp.getMode(), right, comp.getHint());
            }
        }
        return comp;
    }

    private void mapTimestampUnit(ExprList<Expression> args) {
        // Only an identifier in the first argument is mapped, e.g. SQL_TSI_HOUR becomes the string
        // literal hour; an unknown unit keeps its identifier.
        if ((args != null) && (args.size() > 0) && ((args.get(0) instanceof IdentifierLiteral))) {
            String text = ((IdentifierLiteral) args.get(0)).getIdentifier();
            String newText = "";
            if (StringUtil.matches(text, "SQL_TSI_FRAC_SECOND")) {
                newText = "millisecond";
            } else if (StringUtil.matches(text, "SQL_TSI_SECOND")) {
                newText = "second";
            } else if (StringUtil.matches(text, "SQL_TSI_MINUTE")) {
                newText = "minute";
            } else if (StringUtil.matches(text, "SQL_TSI_HOUR")) {
                newText = "hour";
            } else if (StringUtil.matches(text, "SQL_TSI_DAY")) {
                newText = "day";
            } else if (StringUtil.matches(text, "SQL_TSI_WEEK")) {
                newText = "week";
            } else if (StringUtil.matches(text, "SQL_TSI_MONTH")) {
                newText = "month";
            } else if (StringUtil.matches(text, "SQL_TSI_QUARTER")) {
                newText = "quarter";
            } else if (StringUtil.matches(text, "SQL_TSI_YEAR")) {
                newText = "year";
            }
            if (!StringUtil.isBlank(newText)) {
                args.set(0, new Literal(DataType.STRING, newText));
            }
        }
    }
}
