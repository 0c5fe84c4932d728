package kd.bos.entity.property;

/* Stand-in of the platform's BooleanProp: a check box field. */
public class BooleanProp extends FieldProp {
    public BooleanProp() {
        propertyType = Boolean.class;
        defaultValue = false;
    }
}
