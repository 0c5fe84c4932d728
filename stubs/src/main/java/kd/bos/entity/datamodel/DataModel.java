package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;

/* Stand-in of the platform's data model: one object (a bill with its entries) edited by field key and row index. It keeps
   a current row per entry (a sub-entry's rows are those under its parent entry's current row) and tells its listeners
   of changed values (propertyChanged), added rows (afterAddRow) and rows about to be deleted (beforeDeleteRow). */
public class DataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();

    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) { listeners.add(listener); }

    @Override
    public MainEntityType getDataEntityType() { return (MainEntityType) dataEntity.getDataEntityType(); }

    @Override
    public DynamicObject getDataEntity() { return dataEntity; }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) { return dataEntity; }

    /** A field (header first) or an entry of any level, or null. */
    @Override
    public DynamicProperty getProperty(String key) { return getDataEntityType().findProperty(key); }

    /** The entry whose rows hold this field or entry (null for the header). */
    public String getEntryKey(String key) {
        DynamicProperty p = getProperty(key);
        if (p == null) throw new KDException("实体“" + getDataEntityType().getName() + "”不存在属性“" + key + "”。");
        return p.getParent() instanceof EntryType ? p.getParent().getName() : null;
    }

    /** A header value; an entry field gives its value on the entry's current row. */
    @Override
    public Object getValue(String key) {
        String entry = getEntryKey(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    /** The value of a field on a row of its entry ("entry.field" names the entry); null for a row that is not there. */
    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject owner = owner(key, rowIndex);
        return owner == null ? null : owner.get(field(key));
    }

    /** Sets a header value (an entry field: on the entry's current row). */
    public void setValue(String key, Object value) {
        String entry = getEntryKey(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    /** Sets a value; when it changed, the listeners get propertyChanged with the old and new value. */
    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject owner = owner(key, rowIndex);
        if (owner == null) throw new KDException("分录没有第 " + rowIndex + " 行，不能设置“" + key + "”。");
        DynamicProperty p = owner.getDynamicObjectType().getProperty(field(key));
        Object old = owner.get(p);
        if (old instanceof DynamicObjectCollection && p instanceof MulBasedataProp) {
            DynamicObjectCollection copy = new MulBasedataDynamicObjectCollection(((DynamicObjectCollection) old).getDynamicObjectType(), null);
            copy.addAll((DynamicObjectCollection) old);
            old = copy;
        }
        owner.set(p, value);
        Object now = owner.get(p);
        if (!same(old, now)) {
            PropertyChangedArgs e = new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(rowIndex, owner, old, now)});
            listeners.forEach(l -> l.propertyChanged(e));
        }
    }

    private DynamicObject owner(String key, int rowIndex) {
        int dot = key.indexOf('.');
        String head = dot > 0 ? key.substring(0, dot) : key;
        String entry = dot > 0 && getProperty(head) instanceof EntryProp ? head : getEntryKey(head);
        if (entry == null) return dataEntity;
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    private String field(String key) {
        int dot = key.indexOf('.');
        return dot > 0 && getProperty(key.substring(0, dot)) instanceof EntryProp ? key.substring(dot + 1) : key;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            DynamicObject x = (DynamicObject) a, y = (DynamicObject) b;
            return x.containsProperty("fbasedataid") ? same(x.get("fbasedataid"), y.get("fbasedataid")) : Objects.equals(x.getPkValue(), y.getPkValue());
        }
        if (a instanceof Collection && b instanceof Collection) {
            List<?> x = new ArrayList<>((Collection<?>) a), y = new ArrayList<>((Collection<?>) b);
            for (int i = 0; i < x.size() && x.size() == y.size(); i++) if (!same(x.get(i), y.get(i))) return false;
            return x.size() == y.size();
        }
        return a instanceof BigDecimal && b instanceof BigDecimal ? ((BigDecimal) a).compareTo((BigDecimal) b) == 0 : Objects.equals(a, b);
    }

    /** The rows of an entry; a sub-entry's rows under its parent entry's current row (none without one). */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = getEntryKey(entryKey);
        if (parent == null) return dataEntity.getDynamicObjectCollection(entryKey);
        int row = getEntryCurrentRowIndex(parent);
        return row < 0 ? new DynamicObjectCollection(((EntryProp) getProperty(entryKey)).getItemType(), null)
            : getEntryEntity(parent).get(row).getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) { return getEntryEntity(entryKey).size(); }

    /** The entry's current row: the one last clicked, added or set, else the first; -1 without rows. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int count = getEntryRowCount(entryKey);
        return Math.min(currentRows.getOrDefault(entryKey, 0), count - 1);
    }

    /** Makes a row current; the sub-entries then show that row's rows, from their first. */
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
        for (EntryProp sub : ((EntityType) ((EntryProp) getProperty(entryKey)).getItemType()).getEntryProps().values()) {
            currentRows.remove(sub.getName());
        }
    }

    /** Adds a row holding its fields' default values at the end of the entry, makes it current, fires afterAddRow. */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows.getParent() == null) throw new KDException("分录“" + entryKey + "”没有上级分录行，不能新增行。");
        DynamicObject row = rows.addNew();
        int index = rows.size() - 1;
        setEntryCurrentRowIndex(entryKey, index);
        AfterAddRowEventArgs e = new AfterAddRowEventArgs((EntryProp) getProperty(entryKey), new RowDataEntity[]{new RowDataEntity(index, row)});
        listeners.forEach(l -> l.afterAddRow(e));
        return index;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[]{rowIndex});
    }

    /** Fires beforeDeleteRow with the rows; unless a listener cancels, removes them and numbers the rest again. */
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs((EntryProp) getProperty(entryKey), rowIndexs);
        listeners.forEach(l -> l.beforeDeleteRow(e));
        if (e.isCancel()) {
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) rows.remove(sorted[i]);
        for (int i = 0; i < rows.size(); i++) rows.get(i).set("seq", i + 1);
    }
}
