package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/* Stand-in of the platform's FilterCondition: a filter written as JSON rows, turned into a QFilter by FilterBuilder.
   JSON shape (keys are case-insensitive):
     {"filterRow": [
        {"fieldName": "billno", "compareType": "=", "value": "PO-001"},
        {"logic": "and", "leftBracket": "(", "fieldName": "org.number", "compareType": "in", "value": ["100", "200"]},
        {"logic": "or", "fieldName": "billentry.qty", "compareType": ">", "value": 5, "rightBracket": ")"}]}
   fieldName: a field or dotted path (entries, base data: "billentry.material.number", "org.id", "org").
   compareType: =, !=, <>, >, <, >=, <=, in, not in, like, not like, is null, is not null.
   value: text, number, boolean, or a list for in / not in ("a,b" text is split too).
   logic: "and" (default) / "or", joining the row to the rows before it; rows are combined left to right, so
   "a or b and c" is "(a or b) and c"; brackets ("(", "((", ")") group rows. */
public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
    }

    /** Normalizes the rows: compare types in lower case ("<>" -> "!="), logic "and"/"or", in-lists as lists. */
    public void createMetaData() {
        for (SimpleFilterRow r : filterRow) {
            String cp = r.getCompareType() == null ? "=" : r.getCompareType().trim().toLowerCase().replaceAll("\\s+", " ");
            r.setCompareType("<>".equals(cp) ? "!=" : "notin".equals(cp) ? "not in" : cp);
            r.setLogic("or".equalsIgnoreCase(r.getLogic() == null ? "" : r.getLogic().trim()) ? "or" : "and");
            if (cp.endsWith("in") && r.getValue() instanceof String) r.setValue(new ArrayList<>(Arrays.asList(((String) r.getValue()).split("\\s*,\\s*"))));
        }
    }
}
