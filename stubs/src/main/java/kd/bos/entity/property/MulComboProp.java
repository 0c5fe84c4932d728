package kd.bos.entity.property;

import java.util.StringJoiner;

/* Stand-in of the platform's MulComboProp: a multi-select combo; its value is ",A,B,". */
public class MulComboProp extends ComboProp {
    /** Display names of the selected values, joined by ",". */
    @Override
    public String getItemByName(String value) {
        StringJoiner names = new StringJoiner(",");
        if (value != null) {
            for (String v : value.split(",")) {
                if (!v.isEmpty()) names.add(super.getItemByName(v));
            }
        }
        return names.toString();
    }
}
