package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/* Stand-in of the platform's FieldProp: base of the field properties (a stored value of one column). */
public class FieldProp extends DynamicProperty {
}
