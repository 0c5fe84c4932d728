package kd.bos.entity.property;

/* Stand-in of the platform's DateTimeProp: a date and time field. */
public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        propertyType = java.util.Date.class;
        defaultValue = null;
    }
}
