package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

/* Stand-in of the platform's AbstractFormPlugin: base of form plug-ins; the view sets itself and fires the events. */
public abstract class AbstractFormPlugin implements IDataModelChangeListener {
    private IFormView view;
    private final Set<String> itemClickKeys = new LinkedHashSet<>();

    public void setView(IFormView view) { this.view = view; }

    public IFormView getView() { return view; }

    public IDataModel getModel() { return view.getModel(); }

    public IPageCache getPageCache() { return view.getPageCache(); }

    public Control getControl(String key) { return view.getControl(key); }

    /** Toolbars whose item clicks this plug-in wants (beforeItemClick / itemClick). */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            itemClickKeys.add(key);
        }
    }

    public Set<String> getItemClickKeys() { return itemClickKeys; }

    public void initialize() {}

    public void registerListener(EventObject e) {}

    public void preOpenForm(PreOpenFormEventArgs e) {}

    public void afterCreateNewData(EventObject e) {}

    public void beforeBindData(EventObject e) {}

    public void afterBindData(EventObject e) {}

    public void beforeItemClick(BeforeItemClickEvent evt) {}

    public void itemClick(ItemClickEvent evt) {}

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {}

    public void afterDoOperation(AfterDoOperationEventArgs args) {}

    public void propertyChanged(PropertyChangedArgs e) {}

    public void afterAddRow(AfterAddRowEventArgs e) {}

    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {}
}
