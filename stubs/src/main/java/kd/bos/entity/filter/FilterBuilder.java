/*
 * Checks each row's leading field against the entity (also without a trailing _id), flattens rows
 * into a token list of filters, and/or words and brackets, then parses it recursively without
 * precedence, so and/or apply left to right; unbalanced brackets throw KDException.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/* Stand-in of the platform's FilterBuilder: turns a FilterCondition into a QFilter on an entity (fields checked). */
public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private QFilter qFilter;
    private List<Object> tokens;
    private int pos;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    public void buildFilter() {
        tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = condition == null ? List.of() : condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow r = rows.get(i);
            String field = r.getFieldName() == null ? "" : r.getFieldName().trim();
            String head = field.split("\\.")[0];
            if (type.findProperty(head) == null && type.findProperty(head.replaceAll("_id$", "")) == null) {
                throw new KDException("过滤条件的字段“" + field + "”在实体“" + type.getName() + "”中不存在。");
            }
            if (i > 0) tokens.add("or".equalsIgnoreCase(r.getLogic()) ? "or" : "and");
            for (char c : (r.getLeftBracket() == null ? "" : r.getLeftBracket().trim()).toCharArray()) tokens.add("(");
            tokens.add(new QFilter(field, r.getCompareType(), r.getValue()));
            for (char c : (r.getRightBracket() == null ? "" : r.getRightBracket().trim()).toCharArray()) tokens.add(")");
        }
        pos = 0;
        qFilter = tokens.isEmpty() ? null : expr();
        if (pos < tokens.size()) throw new KDException("过滤条件的括号不匹配。");
    }

    private QFilter expr() {
        QFilter left = term();
        while (pos < tokens.size() && ("and".equals(tokens.get(pos)) || "or".equals(tokens.get(pos)))) {
            boolean and = "and".equals(tokens.get(pos++));
            QFilter right = term();
            if (and) left.and(right); else left.or(right);
        }
        return left;
    }

    private QFilter term() {
        if (pos >= tokens.size()) throw new KDException("过滤条件不完整。");
        Object t = tokens.get(pos++);
        if (t instanceof QFilter) return (QFilter) t;
        if (!"(".equals(t)) throw new KDException("过滤条件的括号不匹配。");
        QFilter inner = expr();
        if (pos >= tokens.size() || !")".equals(tokens.get(pos++))) throw new KDException("过滤条件的括号不匹配。");
        return new QFilter("1", "=", 1).and(inner);
    }

    /** The built filter; null when the condition has no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }
}
