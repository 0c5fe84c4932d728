package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/* Stand-in of the platform's DynamicPropertyCollection: the properties of a DynamicObjectType. */
public class DynamicPropertyCollection extends DataEntityPropertyCollection {
}
