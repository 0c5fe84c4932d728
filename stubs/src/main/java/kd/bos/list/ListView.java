package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/* Stand-in of the platform's ListView: lists an entity's bills through its list plug-ins (their setFilter filters
   join the query), lets the user select rows and run operations on them, and records tips, shown forms, enable
   states, page cache and the operations run. */
public class ListView implements IListView {
    private static final Log log = LogFactory.getLog(ListView.class);
    private final ListShowParameter showParameter;
    private final List<AbstractListPlugin> plugins = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final List<String> tips = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Boolean> enables = new LinkedHashMap<>();
    private final Map<FormOperate, OperationResult> operations = new LinkedHashMap<>();

    /** Opens the list: creates the list plug-ins of the entity's form, fires initialize, registerListener,
        preOpenForm (a refusal throws its message), loads the rows, then beforeBindData and afterBindData. */
    public ListView(ListShowParameter showParameter) {
        this.showParameter = showParameter;
        for (String name : EntityMetadataCache.getFormMetadata(getBillFormId()).getListPlugins()) {
            try {
                AbstractListPlugin plugin = (AbstractListPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new KDException("无法创建列表插件 " + name, e);
            }
        }
        plugins.forEach(AbstractListPlugin::initialize);
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs open = new PreOpenFormEventArgs(this, showParameter);
        for (AbstractListPlugin p : plugins) {
            p.preOpenForm(open);
            if (open.isCancel()) {
                throw new KDBizException(open.getCancelMessage());
            }
        }
        refresh();
        plugins.forEach(p -> p.beforeBindData(new EventObject(this)));
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
    }

    /** Reloads the rows: the filters every list plug-in adds in setFilter; selected rows no longer listed drop out. */
    public void refresh() {
        SetFilterEvent e = new SetFilterEvent();
        plugins.forEach(p -> p.setFilter(e));
        rows.clear();
        rows.addAll(ORM.load(EntityMetadataCache.getDataEntityType(getBillFormId()), e.getQFilters().toArray(new QFilter[0])));
        selected.retainAll(getRowKeys());
    }

    public List<DynamicObject> getRows() { return rows; }

    public List<Object> getRowKeys() {
        List<Object> keys = new ArrayList<>();
        rows.forEach(r -> keys.add(r.getPkValue()));
        return keys;
    }

    /** The user selects these listed rows (by primary key, any number type); a key not listed cannot be selected. */
    public void selectRows(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(getRowKeys().stream().filter(k -> String.valueOf(k).equals(String.valueOf(pk))).findFirst()
                .orElseThrow(() -> new KDException("列表中没有行 " + pk)));
        }
    }

    /** Runs an operation of the list's entity on the selected rows: beforeDoOperation (a plug-in may cancel: null
        is returned), the operation with the option the plug-ins filled, afterDoOperation, then the list reloads. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey, getBillFormId(), OperateOption.create());
        ListSelectedRowCollection rowsOfOp = new ListSelectedRowCollection();
        rowsOfOp.addAll(selected);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, rowsOfOp);
        for (AbstractListPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            log.info("ListView: " + operateKey + " cancelled by a plug-in");
            return null;
        }
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, getBillFormId(), rowsOfOp.getPrimaryKeyValues(), operate.getOption());
        operations.put(operate, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        refresh();
        return result;
    }

    /** The operations that ran (not cancelled), in order, with their results. */
    public Map<FormOperate, OperationResult> getOperations() { return operations; }

    @Override
    public String getBillFormId() { return showParameter.getBillFormId(); }

    /** A list edits no single bill: it has no data model. */
    @Override
    public IDataModel getModel() { throw new KDException("列表没有单据数据模型"); }

    @Override
    public IPageCache getPageCache() { return pageCache; }

    @Override
    public FormShowParameter getFormShowParameter() { return showParameter; }

    /** The list shows only its rows here: it has no other controls. */
    @Override
    public Control getControl(String key) { return null; }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enables.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enables.put(key + "#" + rowIndex, enable);
        }
    }

    /** Enable state per key (and "key#row"), as the plug-ins set it. */
    @Override
    public void showTipNotification(String message) {
        log.info("ListView tip: " + message);
        tips.add(message);
    }

    public List<String> getTips() { return tips; }

    @Override
    public void showForm(FormShowParameter parameter) {
        log.info("ListView shows form " + (parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() + " (list)" : parameter.getFormId()));
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() { return shownForms; }
}
