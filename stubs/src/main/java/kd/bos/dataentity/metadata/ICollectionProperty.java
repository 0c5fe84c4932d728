package kd.bos.dataentity.metadata;

/* Stand-in of the platform's ICollectionProperty: a property whose value is a collection of rows of getItemType(). */
public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
