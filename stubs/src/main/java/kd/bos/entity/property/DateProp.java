package kd.bos.entity.property;

/* Stand-in of the platform's DateProp: a date field. */
public class DateProp extends FieldProp {
    public DateProp() {
        propertyType = java.util.Date.class;
        defaultValue = null;
    }
}
