package kd.bos.entity.datamodel;

import java.util.ArrayList;

/* Stand-in of the platform's ListSelectedRowCollection: the primary keys of the rows selected in a list. */
public class ListSelectedRowCollection extends ArrayList<Object> {
    public Object[] getPrimaryKeyValues() { return toArray(); }
}
