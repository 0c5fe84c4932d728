package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/* Stand-in of the platform's IDataEntityType: a data entity type (name, properties, parent type). */
public interface IDataEntityType {
    String getName();

    LocaleString getDisplayName();

    DataEntityPropertyCollection getProperties();

    IDataEntityType getParent();

    IDataEntityProperty getPrimaryKey();
}
