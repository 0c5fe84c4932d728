package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/* Stand-in of the platform's ComboProp: a combo field with its items (value, display name). */
public class ComboProp extends FieldProp {
    protected List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        propertyType = String.class;
        defaultValue = "";
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** Display name of the item with this value ("" when there is none). */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(value)) return item.getName() == null ? "" : item.getName().getLocaleValue();
        }
        return "";
    }
}
