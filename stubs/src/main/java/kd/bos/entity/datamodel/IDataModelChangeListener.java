package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/* Stand-in of the platform's IDataModelChangeListener: told by a data model of changed values, added rows and rows about to be deleted. */
public interface IDataModelChangeListener {
    default void propertyChanged(PropertyChangedArgs e) {}

    default void afterAddRow(AfterAddRowEventArgs e) {}

    default void beforeDeleteRow(BeforeDeleteRowEventArgs e) {}
}
