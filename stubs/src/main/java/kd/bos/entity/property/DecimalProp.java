package kd.bos.entity.property;

import java.math.BigDecimal;

/* Stand-in of the platform's DecimalProp: a decimal field; its precision may come from a control field (unit, currency). */
public class DecimalProp extends FieldProp {
    protected String controlPropName;

    public DecimalProp() {
        propertyType = BigDecimal.class;
        defaultValue = BigDecimal.ZERO;
    }

    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
