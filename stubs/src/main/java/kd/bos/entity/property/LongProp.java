package kd.bos.entity.property;

/* Stand-in of the platform's LongProp: a long integer field. */
public class LongProp extends FieldProp {
    public LongProp() {
        propertyType = Long.class;
        defaultValue = 0L;
    }
}
