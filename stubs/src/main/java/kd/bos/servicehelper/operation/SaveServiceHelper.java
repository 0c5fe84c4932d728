package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/* Stand-in of the platform's SaveServiceHelper: writes objects straight to the database (no operation, no
   validation): insert or update with all entry rows; new objects and rows get ids. */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        return ORM.save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        ORM.save(dataEntities);
    }
}
