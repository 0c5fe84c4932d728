/*
 * Plain holder of one filter row's fields; setters store values unchecked, and
 * FilterCondition.createMetaData normalizes them in place.
 */
package kd.bos.entity.filter;

/* Stand-in of the platform's SimpleFilterRow: one row of a FilterCondition (see FilterCondition for the JSON). */
public class SimpleFilterRow {
    private String fieldName;
    private String compareType;
    private Object value;
    private String logic;
    private String leftBracket;
    private String rightBracket;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }
}
