package kd.bos.entity.property;

/* Stand-in of the platform's IntegerProp: an integer field. */
public class IntegerProp extends FieldProp {
    public IntegerProp() {
        propertyType = Integer.class;
        defaultValue = 0;
    }
}
