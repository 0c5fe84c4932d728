package kd.bos.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/* Stand-in of the platform's bill view: opens a bill (by pk, or new) of an entity with the form plug-ins its metadata
   names, fires their events in the platform's order and offers the user's actions (select and click rows, click toolbar
   items, run operations; values are set on getModel()). Records tips, shown forms, enable states per field and row,
   the operations run and the page cache; grids keep their cell styles (a row's cell hidden by font size 0). */
public class BillView implements IFormView {
    private static final Log log = LogFactory.getLog(BillView.class);
    private final FormShowParameter showParameter;
    private final String entity;
    private final DataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, BarItemAp> items = new LinkedHashMap<>();
    private final Map<String, Boolean> enables = new HashMap<>();
    private final Map<DynamicObject, Map<String, Boolean>> rowEnables = new IdentityHashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<FormOperate, OperationResult> operations = new LinkedHashMap<>();

    /** Opens a bill of an entity: by its pk in the edit state, or a new one (pk null). */
    public static BillView open(String entity, Object pk) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(entity);
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        FormConfig config = new FormConfig();
        config.setEntityTypeId(entity);
        p.setFormConfig(config);
        return new BillView(p);
    }

    /** Loads the bill (or a new one with default values), creates the plug-ins, fires initialize, registerListener,
        preOpenForm (a refusal throws its message), afterCreateNewData for a new bill, then binds the data. */
    public BillView(FormShowParameter showParameter) {
        this.showParameter = showParameter;
        this.entity = showParameter.getFormId();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        boolean isNew = showParameter.getStatus() == OperationStatus.ADDNEW;
        DynamicObject bill = isNew ? new DynamicObject(type) : BusinessDataServiceHelper.loadSingle(showParameter.getPkId(), entity);
        if (bill == null) {
            throw new KDBizException("单据不存在或已被删除：" + showParameter.getPkId());
        }
        model = new DataModel(bill);
        for (EntityType t : type.getAllEntities().values()) {
            if (t instanceof EntryType) {
                controls.put(t.getName(), new EntryGrid(t.getName()));
                if (t.getParent() instanceof EntryType) grid(t.getParent().getName()).getSubEntryGrids().add(t.getName());
            }
        }
        for (ControlAp<?> ap : EntityMetadataCache.getFormMetadata(entity).getItems()) {
            controls.putIfAbsent(ap.getKey(), new Control(ap.getKey()));
            if (ap instanceof BarItemAp) {
                items.put(ap.getKey(), (BarItemAp) ap);
                controls.putIfAbsent(toolbar(ap.getKey()), new Control(toolbar(ap.getKey())));
            }
        }
        for (String name : EntityMetadataCache.getFormMetadata(entity).getPlugins()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                model.addDataModelChangeListener(plugin);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new KDException("无法创建表单插件 " + name, e);
            }
        }
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs open = new PreOpenFormEventArgs(this, showParameter);
        for (AbstractFormPlugin p : plugins) {
            p.preOpenForm(open);
        }
        if (open.isCancel()) {
            throw new KDBizException(open.getCancelMessage());
        }
        if (isNew) {
            plugins.forEach(p -> p.afterCreateNewData(new EventObject(this)));
        }
        bindData();
    }

    /** beforeBindData, the grids get their rows, afterBindData, then each grid's bind-data listeners. */
    public void bindData() {
        plugins.forEach(p -> p.beforeBindData(new EventObject(this)));
        refreshGrids();
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
        for (Control c : controls.values()) {
            if (c instanceof EntryGrid) fireGridBind((EntryGrid) c);
        }
    }

    private void refreshGrids() {
        for (Control c : controls.values()) {
            if (c instanceof EntryGrid) {
                DynamicObjectCollection rows = model.getEntryEntity(c.getKey());
                ((EntryGrid) c).setEntryData(new EntryData(rows.toArray(new DynamicObject[0]), 0, rows.size(), rows.isEmpty() ? 0 : 1));
            }
        }
    }

    private void fireGridBind(EntryGrid grid) {
        List<RowDataEntity> rows = new ArrayList<>();
        DynamicObject[] data = grid.getEntryData().getDataEntitys();
        for (int i = 0; i < data.length; i++) rows.add(new RowDataEntity(i, data[i]));
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(grid, rows);
        new ArrayList<>(grid.getDataBindListeners()).forEach(l -> l.entryGridBindData(e));
    }

    private EntryGrid grid(String entryKey) {
        if (!(controls.get(entryKey) instanceof EntryGrid)) throw new KDException("表单没有分录 " + entryKey);
        return (EntryGrid) controls.get(entryKey);
    }

    private String toolbar(String itemKey) {
        Object parent = items.get(itemKey).getSettings().get("parent");
        return parent == null ? "tbmain" : parent.toString();
    }

    /** The user selects rows of an entry grid. */
    public void selectRows(String entryKey, int... rows) {
        grid(entryKey).setSelectRows(rows);
    }

    /** The user clicks a row: it becomes current, its sub-entry grids bind its rows, the row-click listeners are told. */
    public void clickRow(String entryKey, int row) {
        EntryGrid grid = grid(entryKey);
        model.setEntryCurrentRowIndex(entryKey, row);
        refreshGrids();
        for (String sub : grid.getSubEntryGrids()) fireGridBind(grid(sub));
        RowClickEvent e = new RowClickEvent(grid, row);
        new ArrayList<>(grid.getRowClickListeners()).forEach(l -> l.entryRowClick(e));
    }

    /** The user clicks a toolbar item: beforeItemClick (may be cancelled) and itemClick go to the plug-ins listening to
        its toolbar, then its operation runs; returns the operation's result (null: cancelled or no operation). */
    public OperationResult clickItem(String itemKey) {
        if (!items.containsKey(itemKey)) throw new KDException("表单没有工具栏按钮 " + itemKey);
        refreshGrids();
        Control bar = controls.get(toolbar(itemKey));
        BeforeItemClickEvent before = new BeforeItemClickEvent(bar, itemKey);
        ItemClickEvent click = new ItemClickEvent(bar, itemKey);
        List<AbstractFormPlugin> listening = new ArrayList<>();
        plugins.stream().filter(p -> p.getItemClickKeys().contains(bar.getKey())).forEach(listening::add);
        listening.forEach(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            log.info("BillView: click on " + itemKey + " cancelled by a plug-in");
            return null;
        }
        listening.forEach(p -> p.itemClick(click));
        String opKey = items.get(itemKey).getOperationKey();
        return opKey == null ? null : invoke(opKey, (String) items.get(itemKey).getSettings().get("entry"));
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invoke(operateKey, null);
    }

    /** beforeDoOperation (may be cancelled: null), the operation - an entry's new / delete row on the model, else the
        operation service on the model's bill (save persists it) - then afterDoOperation. */
    private OperationResult invoke(String operateKey, String entryKey) {
        FormOperate operate = new FormOperate(operateKey, entity, OperateOption.create());
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        DynamicObject bill = model.getDataEntity(true);
        if (bill.getPkValue() != null && !Long.valueOf(0L).equals(bill.getPkValue())) selected.add(bill.getPkValue());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            log.info("BillView: " + operateKey + " cancelled by a plug-in");
            return null;
        }
        String type = (String) OperationServiceHelper.getOperation(entity, operateKey).get("type");
        OperationResult result;
        if ("newentry".equals(type) || "deleteentry".equals(type)) {
            if (entryKey == null) throw new KDException("操作 " + operateKey + " 须由分录的工具栏按钮执行");
            if ("newentry".equals(type)) {
                model.createNewEntryRow(entryKey);
            } else if (grid(entryKey).getSelectRows().length > 0) {
                int count = model.getEntryRowCount(entryKey);
                model.deleteEntryRows(entryKey, grid(entryKey).getSelectRows());
                if (model.getEntryRowCount(entryKey) < count) grid(entryKey).setSelectRows();
            }
            result = new OperationResult();
            result.setSuccess(true);
        } else {
            result = OperationServiceHelper.executeOperate(operateKey, entity, new DynamicObject[]{bill}, operate.getOption());
        }
        operations.put(operate, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    /** The operations that ran (not cancelled), in order, with their options and results. */
    public Map<FormOperate, OperationResult> getOperations() { return operations; }

    @Override
    public DataModel getModel() { return model; }

    @Override
    public PageCache getPageCache() { return pageCache; }

    @Override
    public FormShowParameter getFormShowParameter() { return showParameter; }

    /** An entry grid (by entry key), a toolbar item or a toolbar; null when the form has none. */
    @Override
    public Control getControl(String key) { return controls.get(key); }

    /** The bill number the form shows: the value of the bill type's number field. */
    public String getBillNo() {
        String field = model.getDataEntityType() instanceof BillEntityType ? ((BillEntityType) model.getDataEntityType()).getBillNo() : null;
        return field == null ? null : (String) model.getValue(field);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) enables.put(key, enable);
    }

    /** Sets fields of one entry row; the state stays with that row when other rows are added or removed. */
    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            DynamicObject row = rowOf(key, rowIndex);
            if (row == null) enables.put(key + "#" + rowIndex, enable);
            else rowEnables.computeIfAbsent(row, r -> new HashMap<>()).put(key, enable);
        }
    }

    /** Whether a header field / control is enabled (true unless a plug-in disabled it). */
    public boolean isEnable(String key) { return enables.getOrDefault(key, true); }

    /** Whether an entry field is enabled on a row: the row's own state, else the column's, else true. */
    public boolean isEnable(String key, int rowIndex) {
        Map<String, Boolean> row = rowEnables.get(rowOf(key, rowIndex));
        Boolean state = row != null && row.containsKey(key) ? row.get(key) : enables.get(key + "#" + rowIndex);
        return state != null ? state : isEnable(key);
    }

    /** The row of the entry holding this field (or date range); null when there is none. */
    private DynamicObject rowOf(String key, int rowIndex) {
        String entry = null;
        if (model.getProperty(key) != null) {
            entry = model.getEntryKey(key);
        } else {
            for (EntityItem item : EntityMetadataCache.getEntityMetadata(entity).getItems()) {
                if (key.equals(item.getKey())) entry = item.getParentId();
            }
        }
        DynamicObjectCollection rows = entry == null ? null : model.getEntryEntity(entry);
        return rows != null && rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public void showTipNotification(String message) {
        log.info("BillView tip: " + message);
        tips.add(message);
    }

    public List<String> getTips() { return tips; }

    @Override
    public void showForm(FormShowParameter parameter) {
        log.info("BillView shows form " + parameter.getFormId());
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() { return shownForms; }
}
