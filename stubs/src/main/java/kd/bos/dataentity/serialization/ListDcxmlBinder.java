package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;

/* Stand-in of the platform's ListDcxmlBinder: the list of types a serializer may build. */
public class ListDcxmlBinder {
    private final boolean onlyDbProperty;
    private final List<IDataEntityType> types;

    public ListDcxmlBinder(boolean onlyDbProperty, List<IDataEntityType> types) {
        this.onlyDbProperty = onlyDbProperty;
        this.types = new ArrayList<>(types);
    }

    /** The type named by a "_Type_" value, else the first type. */
    public IDataEntityType bindToType(String typeName) {
        for (IDataEntityType t : types) {
            if (t.getName().equalsIgnoreCase(typeName)) return t;
        }
        return types.isEmpty() ? null : types.get(0);
    }
}
