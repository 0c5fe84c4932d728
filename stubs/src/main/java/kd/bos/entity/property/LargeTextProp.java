package kd.bos.entity.property;

/* Stand-in of the platform's LargeTextProp: a large text field (its full text is in the companion <key>_tag field). */
public class LargeTextProp extends TextProp {
    public LargeTextProp() {
        propertyType = String.class;
        defaultValue = "";
    }
}
