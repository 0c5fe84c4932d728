package kd.bos.entity.property;

/* Stand-in of the platform's TextProp: a text field. */
public class TextProp extends FieldProp {
    public TextProp() {
        propertyType = String.class;
        defaultValue = "";
    }
}
