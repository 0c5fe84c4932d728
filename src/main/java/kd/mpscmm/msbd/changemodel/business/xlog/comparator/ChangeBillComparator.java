/*
 * Compares a source bill with its change bill level by level and records each field difference as
 * a LogEntryInfo in the inherited resultMap. The recursive compareDiff first handles the current
 * object's fields. It then pairs the source and change rows of each child entry by key and
 * recurses into each pair. entryAndOp, keyed by entry entity name, supplies the names of the row
 * fields holding each row's change type and source row id. Additions and cancellations in the
 * xsattentry attachment collection are logged separately by compareXSAttEntryDiff. Callers pass
 * all state through the constructor, then call compareDiff() and, if needed,
 * compareXSAttEntryDiff() before reading getResultMap().
 */
package kd.mpscmm.msbd.changemodel.business.xlog.comparator;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.DBServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeResumeLogHelper;
import kd.mpscmm.msbd.changemodel.business.helper.XlogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LevelFieldsInfo;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeResumeLogInfo;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class ChangeBillComparator extends AbstractBillComparator {

    /**
     * The inner map's "changetype" value names the row field that carries the change type, and its
     * "srcid" value names the row field that holds the matching source row's pk; a null outer map
     * makes every comparison return false.
     */
    private Map<String, Map<String, String>> entryAndOp;

    public ChangeBillComparator(DynamicObject srcBill, DynamicObject changeBill, Set<String> logFields, Map<String, Map<String, String>> entryAndOp) {
        this.logFields = logFields;
        this.srcBill = srcBill;
        this.changeBill = changeBill;
        this.entryAndOp = entryAndOp;
    }

    @Override
    protected boolean compareDiff(LevelFieldsInfo levelFields, DynamicObject srcDyn, DynamicObject changeDyn, Object parentId) {
        // Delegates with null bills, so the control-field lookups in the entry branches receive no
        // bill arguments.
        return compareDiff(levelFields, srcDyn, changeDyn, parentId, null, null);
    }

    @Override
    public void compareXSAttEntryDiff() {
        super.compareXSAttEntryDiff();
        IDataEntityType dataEntityType = this.changeBill.getDataEntityType();
        // Only a MainEntityType exposes getAllEntities, so any other type is skipped before the
        // xsattentry check.
        if (!(dataEntityType instanceof MainEntityType)) {
            return;
        }
        Map<String, EntityType> allEntities = ((MainEntityType) dataEntityType).getAllEntities();
        boolean containsXsAttEntry = allEntities.containsKey("xsattentry");
        if (!containsXsAttEntry) {
            return;
        }
        DynamicObjectCollection xsAttEntry = this.changeBill.getDynamicObjectCollection("xsattentry");
        if(xsAttEntry==null || xsAttEntry.size()==0){
            return;
        }
        ChangeResumeLogInfo log = new ChangeResumeLogInfo();
        log.setKey_caption("xsattentry");
        for (DynamicObject xsAttEntryRow : xsAttEntry) {
            String changetype = xsAttEntryRow.getString("xsattchangetype");
            // Rows whose change type is anything other than ADDNEW or CANCEL produce no record.
            if (!ChangeTypeEnum.ADDNEW.getValue().equals(changetype) && !ChangeTypeEnum.CANCEL.getValue().equals(changetype)) {
                continue;
            }else{
                // 日志记录逻辑
                if (ChangeTypeEnum.ADDNEW.getValue().equals(changetype)) {
                    String rowid = xsAttEntryRow.getString("id");
                    // A new attachment is logged with a null old value and its name as the new
                    // value, under parent "0", keyed by row id plus "xsattachname" in the same key
                    // form that entry field records use.
                    LogEntryInfo newLog = new LogEntryInfo(rowid, "0", "xsattentry", "xsattachname", null, xsAttEntryRow.getString("xsattachname"), ChangeTypeEnum.ADDNEW.getValue());
                    resultMap.put(rowid+"xsattachname", newLog);
                }else if(ChangeTypeEnum.CANCEL.getValue().equals(changetype)) {
                    String rowid = xsAttEntryRow.getString("id");
                    // A cancellation swaps the sides: the attachment name becomes the old value
                    // and the new value is null.
                    LogEntryInfo newLog = new LogEntryInfo(rowid, "0", "xsattentry", "xsattachname", xsAttEntryRow.getString("xsattachname"), null, ChangeTypeEnum.CANCEL.getValue());
                    resultMap.put(rowid+"xsattachname", newLog);
                }
            }
        }
    }

    /**
     * 判断两个数据包是否有差异
     *
     * @param levelFields
     * @param src
     * @param change
     * @param parentId
     * @param srcBill
     * @param changeBill
     * @return
     */
    @Override
    protected boolean compareDiff(LevelFieldsInfo levelFields, DynamicObject src, DynamicObject change, Object parentId, DynamicObject srcBill, DynamicObject changeBill) {
        // Returning false also tells the parent's loop that this pair changed nothing, so a
        // missing field tree, a source row with no change counterpart (change is null) or a null
        // entryAndOp adds no records.
        if (CommonUtils.isNull(levelFields) || change == null || this.entryAndOp == null) {
            return false;
        }
        // 获取单据字段和Key信息
        DynamicObjectType dynType = change.getDynamicObjectType();

        // Buffers only this object's own differences, so the code can later tell whether the row
        // itself changed, apart from its children.
        Map<String, LogEntryInfo> curDiffMap = new LinkedHashMap<>(8);
        // Entry rows are logged according to their change-type field, while the head is compared
        // field by field.
        if (change.getDataEntityType() instanceof EntryType) {
            // An entry with no entryAndOp options or no change-type field name logs no field
            // records of its own, though its children are still walked below.
            if (this.entryAndOp.size() > 0 && this.entryAndOp.get(change.getDataEntityType().getName()) != null) {
                String entryKey = change.getDataEntityType().getName();
                String entryChangeType = this.entryAndOp.get(change.getDataEntityType().getName()).get("changetype");
                if (StringUtils.isNotBlank(entryChangeType)) {
                    // 如果是修改, 且变更单的更新状态字段为更新时
                    if (BizChangeTypeEnum.UPDATE.getValue().equals(change.getString(entryChangeType)) && src != null) {
                        // The row id comes from the source row, because an updated change row was
                        // paired with it through its source-id field.
                        String rowid = src.getPkValue().toString();
                        for (String field : levelFields.getFields()) {
                            if (!ChangeResumeLogHelper.compareField(src.get(field), change.get(field))) {
                                // The control field is looked up separately on each side, so the
                                // old and new values are each displayed with objects from their
                                // own bill and row.
                                DynamicObject newControlField = ChangeResumeLogHelper.getControlField(dynType.getProperty(field), changeBill, change);
                                DynamicObject srcControlField = ChangeResumeLogHelper.getControlField(dynType.getProperty(field), srcBill, src);

                                String oldValue = ChangeResumeLogHelper.displayFieldValue(src.get(field), dynType.getProperty(field), srcControlField);
                                String newValue = ChangeResumeLogHelper.displayFieldValue(change.get(field), dynType.getProperty(field), newControlField);
                                oldValue = XlogHelper.subStringValue(oldValue);
                                newValue = XlogHelper.subStringValue(newValue);
                                LogEntryInfo oldLog = new LogEntryInfo(rowid, parentId.toString(), entryKey, field, oldValue, newValue, ChangeTypeEnum.UPDATE.getValue());
                                curDiffMap.put(rowid + field, oldLog);
                            }
                        }
                    }
                    // 如果操作为取消时且srcData有值时
                    if (BizChangeTypeEnum.CANCEL.getValue().equals(change.getString(entryChangeType)) && src != null) {
                        String rowid = src.getPkValue().toString();
                        for (String field : levelFields.getFields()) {
                            DynamicObject srcControlField = ChangeResumeLogHelper.getControlField(dynType.getProperty(field), srcBill, src);

                            String oldValue = ChangeResumeLogHelper.displayFieldValue(src.get(field), dynType.getProperty(field), srcControlField);
                            oldValue = XlogHelper.subStringValue(oldValue);
                            LogEntryInfo oldLog = new LogEntryInfo(rowid, parentId.toString(), entryKey, field, oldValue, null, ChangeTypeEnum.CANCEL.getValue());
                            curDiffMap.put(rowid + field, oldLog);
                        }
                    }
                    // 如果为新增时
                    if (BizChangeTypeEnum.ADDNEW.getValue().equals(change.getString(entryChangeType))) {
                        String rowid = change.getPkValue().toString();
                        for (String field : levelFields.getFields()) {
                            DynamicObject newControlField = ChangeResumeLogHelper.getControlField(dynType.getProperty(field), changeBill, change);
                            String newValue = ChangeResumeLogHelper.displayFieldValue(change.get(field), dynType.getProperty(field), newControlField);
                            newValue = XlogHelper.subStringValue(newValue);
                            // A blank display value or a displayed "0" is skipped, so a new row's
                            // empty or zero fields do not create records.
                            if (StringUtils.isNotBlank(newValue) && !"0".equals(newValue)) {
                                LogEntryInfo newLog = new LogEntryInfo(rowid, parentId.toString(), entryKey, field, null, newValue, ChangeTypeEnum.ADDNEW.getValue());
                                curDiffMap.put(rowid + field, newLog);
                            }
                        }
                    }
                }
            }
        } else {
            // Head fields have no row id, so their key is the bare field name and their entry key
            // is empty.
            for (String field : levelFields.getFields()) {
                // 如果src 和 change字段不一样
                if (!ChangeResumeLogHelper.compareField(src.get(field), change.get(field))) {

                    // On the head, the control field is looked up on the head objects themselves,
                    // with no row argument.
                    DynamicObject newControlField = ChangeResumeLogHelper.getControlField(dynType.getProperty(field), change, null);
                    DynamicObject srcControlField = ChangeResumeLogHelper.getControlField(dynType.getProperty(field), src, null);

                    String oldValue = ChangeResumeLogHelper.displayFieldValue(src.get(field), dynType.getProperty(field), srcControlField);
                    String newValue = ChangeResumeLogHelper.displayFieldValue(change.get(field), dynType.getProperty(field), newControlField);
                    oldValue = XlogHelper.subStringValue(oldValue);
                    newValue = XlogHelper.subStringValue(newValue);
                    LogEntryInfo oldLog = new LogEntryInfo("", parentId.toString(), "", field, oldValue, newValue, ChangeTypeEnum.UPDATE.getValue());
                    curDiffMap.put(field, oldLog);
                }
            }
        }

        // Merged into the shared result before the children are walked, so a row's records come
        // before those of its descendants.
        if (curDiffMap.size() > 0) {
            resultMap.putAll(curDiffMap);
        }
        boolean isHasSon = false;
        if (levelFields.getNextLeves() != null) {
            for (LevelFieldsInfo level : levelFields.getNextLeves()) {
                String curEntryKey = level.getCurrentApKey();

                // Either side may be absent: a null src means a new row, and a null change means a
                // source row with no change counterpart.
                DynamicObjectCollection srcEntry = src == null ? null : src.getDynamicObjectCollection(curEntryKey);
                DynamicObjectCollection changeEntry = change == null ? null : change.getDynamicObjectCollection(curEntryKey);

                Map<Object, DynamicObject> srcPkMap = new LinkedHashMap<>(8);
                Map<Object, DynamicObject> changePkMap = new LinkedHashMap<>(8);

                if (srcEntry != null && srcEntry.size() > 0) {
                    // Source rows are keyed by their own pk; Collectors.toMap throws
                    // IllegalStateException if two rows share a pk.
                    srcPkMap = srcEntry.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, k -> k));
                }
                if (changeEntry != null && changeEntry.size() > 0) {
                    // The options are looked up by the change collection's type name; without them
                    // the whole level is skipped, its source rows included.
                    Map<String, String> entryOpMap = this.entryAndOp.get(changeEntry.getDynamicObjectType().getName());
                    if (entryOpMap == null) {
                        continue;
                    }
                    String entrySrcId = entryOpMap.get("srcid");
                    String entryChangeType = entryOpMap.get("changetype");
                    for (DynamicObject entry : changeEntry) {
                        // Rows are only paired when a change-type field is configured; otherwise
                        // no change row enters changePkMap, and each source row recurses with a
                        // null change row, which returns false.
                        if (StringUtils.isNotBlank(entryChangeType)) {
                            String changeType = (String) entry.get(entryChangeType);
                            // 当分录行操作类型为新增时，把pkId为空的值 用生成pkid的方法进行赋值，且放到changePkMap中去
                            if (ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
                                // A new row has no source counterpart, so it is keyed by its own
                                // pk; a missing or zero pk is replaced by a generated global id
                                // written into the row's "id", which gives the recursive call a
                                // row id to use.
                                if (entry.getPkValue() == null || entry.getPkValue().equals(0L)) {
                                    // 如果pkid为空,临时赋值
                                    long id = DBServiceHelper.genGlobalLongId();
                                    entry.set("id", id);
                                    changePkMap.put(id, entry);
                                } else {
                                    changePkMap.put(entry.getPkValue(), entry);
                                }
                            } else {
                                // Other rows are keyed by their source-id value, so each meets the
                                // source row with that pk in the shared key set below.
                                changePkMap.put(entry.get(entrySrcId), entry);
                            }
                        }
                    }
                }
                // Builds an insertion-ordered union of source keys followed by change-only keys,
                // and compares each key once with whichever sides exist; for example, source rows
                // {1,2} plus a change row with srcid 2 and a new row 9 give keys 1, 2, 9 and the
                // pairs (src1,null), (src2,chg2), (null,chg9).
                Set<Object> pks = new LinkedHashSet<>(8);
                pks.addAll(srcPkMap.keySet());
                pks.addAll(changePkMap.keySet());
                // Child records take this object's pk as their parent, using the source pk when a
                // source row exists.
                Object ptId = src != null ? src.getPkValue() : change.getPkValue();
                for (Object id : pks) {
                    boolean isDiff = compareDiff(level, srcPkMap.get(id), changePkMap.get(id), ptId, srcBill, changeBill);
                    if (isDiff) {

                        isHasSon = true;
                    }
                }
            }
            // An entry row with no field change of its own but a changed child gets a placeholder
            // UPDATE record keyed by its bare pk, with empty field and values, so the log still
            // names the row that leads to the change.
            if (curDiffMap.size() == 0 && isHasSon && src !=null && src.getDataEntityType() instanceof EntryType) {
                LogEntryInfo entryLog = new LogEntryInfo(src.getPkValue().toString(), parentId.toString(), src.getDataEntityType().getName(), "", "", "", ChangeTypeEnum.UPDATE.getValue());
                resultMap.put(src.getPkValue().toString(), entryLog);
            }
        }

        // True when this object or any descendant produced a record, which drives the placeholder
        // check in the caller.
        if (curDiffMap.size() > 0 || isHasSon) {
            return true;
        } else {
            return false;
        }
    }
}
