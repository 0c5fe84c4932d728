/*
 * Adds missing field-mapping rows to a change model while it is edited in a data model.
 * matchFields runs only for change type CHANGE with both srcbill and xbill set. It looks up the
 * required target fields for the source bill key in matchFieldMap, removes those already present
 * as targetfield in mappingentity, and passes the rest to buildNewMappingEntity. That method walks
 * the target bill's header fields, then the fields of every entry type whose name does not end in
 * "_lk". It appends one mappingentity row per wanted key, and fills the source columns only when
 * the source bill's main type has a property with the same key. matchFieldMap is filled once in
 * the static initializer and only read afterwards.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.business.helper.EntityParseHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BillChangeTypeEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 变更模型根据目标单据元数据和字段匹配过滤刷新字段关系
 */
public class ChangeModelMatchFieldHelper {
    /**
     * Keyed by source bill entity key; only the three keys added in the static block have required
     * fields, and any other source bill makes matchFields return early.
     */
    private static Map<String, Set<String>> matchFieldMap = new HashMap<>(16);
    /**
     * Header fields never given a mapping row; compared case-insensitively in isIgnorableField.
     */
    private static final String[]
        IGNORED_FIELDS = {"billtype", "billstatus", "creator", "createtime", "modifier", "modifytime", "auditor",
        "auditdate", "lastupdateuser", "lastupdatetime"};
    private static final String CLEAR = "clear";

    private static final String CONM_SALCONTRACT = "conm_salcontract";
    private static final String SM_SALORDER = "sm_salorder";

    static {
        // Each source bill key gets the target field keys that must always be mapped for it.
        Set<String> fildSet = new HashSet<>(2);
        fildSet.add("location");
        fildSet.add("isintax");
        matchFieldMap.put("pm_purorderbill", fildSet);

        fildSet = new HashSet<>(2);
        fildSet.add("controlsend");
        fildSet.add("prepayctrlstrategy");
        matchFieldMap.put(CONM_SALCONTRACT, fildSet);

        fildSet = new HashSet<>(2);
        fildSet.add("r_controlsend");
        fildSet.add("r_prepayctrlstrategy");
        matchFieldMap.put(SM_SALORDER, fildSet);
    }


    public static void matchFields(IDataModel dataModel) {
        // 只有变更时才需要处理
        Object changeType = dataModel.getValue("changetype");
        // Create or other change types leave the mappings untouched.
        if (!BillChangeTypeEnum.CHANGE.getValue().equals(changeType)) {
            return;
        }
        Object srcBill = dataModel.getValue("srcbill");
        Object xBill = dataModel.getValue("xbill");
        if (CommonUtils.isNull(srcBill) || CommonUtils.isNull(xBill)) {
            return;
        }
        // The primary keys of the referenced bill objects are cast to String and used below as
        // metadata entity keys.
        String srcBillId = (String) ((DynamicObject) srcBill).getPkValue();
        String xBillId = (String) ((DynamicObject) xBill).getPkValue();

        int rowCount = dataModel.getEntryRowCount("mappingentity");

        // The required set is chosen by the source bill, while the fields are later looked up on
        // the target bill's metadata.
        Set<String> fieldSet = matchFieldMap.get(srcBillId);
        if (CommonUtils.isNull(fieldSet)) {
            return;
        }

        // 已经映射了的目标字段
        Set<String> targetFieldSet = new HashSet<>(16);
        // Collects every current target key; blank rows add null, which never matches a required
        // key.
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            String targetFieldKey = (String) dataModel.getValue("targetfield", rowIndex);
            targetFieldSet.add(targetFieldKey);
        }
        // 还没映射需要补充的目标字段
        Set<String> addFieldSet = new HashSet<>();
        for (String fieldKey : fieldSet) {
            if (!targetFieldSet.contains(fieldKey)) {
                addFieldSet.add(fieldKey);
            }
        }
        // Nothing to add when every required field is already mapped, so repeated calls do not
        // create duplicate rows.
        if (addFieldSet.isEmpty()) {
            return;
        }

        buildNewMappingEntity(dataModel, xBillId, srcBillId, addFieldSet);
    }

    /**
     * 根据目标单据和源单据的元数据，为需要补充的字段新增映射行
     *
     * @param dataModel 视图模型
     * @param xBillId 目标单据实体id
     * @param srcBillId 源单据实体id
     * @param addFieldSet 需要映射的字段
     */
    private static void buildNewMappingEntity(IDataModel dataModel, String xBillId, String srcBillId,
        Set<String> addFieldSet) {
        // 通过标识获取单据的元数据
        MainEntityType xBillEntity = MetadataServiceHelper.getDataEntityType(xBillId);
        MainEntityType srcBillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);
        // 逐个属性遍历，找到需要补充的属性，补充数据
        Map<String, IDataEntityProperty> fields = xBillEntity.getFields();
        // Header fields: system fields are skipped here, but the ignore list is not applied to
        // entry fields below.
        for (Map.Entry<String, IDataEntityProperty> field : fields.entrySet()) {
            String fieldKey = field.getKey();
            // 框架系统字段 不需要处理
            if (isIgnorableField(fieldKey)) {
                continue;
            }
            if (addFieldSet.contains(fieldKey)) {
                // The row is created and its target columns are set before the source lookup, so a
                // field absent from the source bill still gets a row with only target data.
                int newRowIndex = dataModel.createNewEntryRow("mappingentity");
                DynamicProperty findProperty = xBillEntity.findProperty(fieldKey);
                String targetFieldName = EntityParseHelper.buildPropFullCaption(findProperty);
                dataModel.setValue("targetfield", fieldKey, newRowIndex);
                dataModel.setValue("targetfieldname", targetFieldName, newRowIndex);
                // New rows are marked to clear the source field, the same marker the upgrade
                // helper writes.
                dataModel.setValue("clearsourcefield", CLEAR, newRowIndex);
                // 源字段同名，源字段名称需要设置
                DynamicProperty sourceField = srcBillMainType.findProperty(fieldKey);
                if (sourceField == null) {
                    // 源单主实体如果没有该字段，则跳过
                    continue;
                }
                String sourceFieldName = EntityParseHelper.buildPropFullCaption(sourceField);
                dataModel.setValue("sourcefield", sourceField.getName(), newRowIndex);
                dataModel.setValue("sourcefieldname", sourceFieldName, newRowIndex);
            }
        }
        // 遍历分录
        Map<String, EntityType> entityTypes = xBillEntity.getAllEntities();
        // Only entry types are scanned here, because header fields were handled above.
        for (EntityType entityType : entityTypes.values()) {
            if (!(entityType instanceof EntryType)) {
                continue;
            }
            // 跳过_lk关联分录
            if (entityType.getName().endsWith("_lk")) {
                continue;
            }
            Map<String, IDataEntityProperty> entryFields = entityType.getFields();
            for (Map.Entry<String, IDataEntityProperty> entryField : entryFields.entrySet()) {
                String entryFieldKey = entryField.getKey();
                // The same addFieldSet is checked for every entry, so a key found in an entry gets
                // a row just as a header key does.
                if (addFieldSet.contains(entryFieldKey)) {
                    int newEntryRowIndex = dataModel.createNewEntryRow("mappingentity");
                    dataModel.setValue("targetfield", entryFieldKey, newEntryRowIndex);
                    DynamicProperty findEntryProperty = xBillEntity.findProperty(entryFieldKey);
                    // 目标字段全名称
                    String targetEntryFieldName = EntityParseHelper.buildPropFullCaption(findEntryProperty);
                    dataModel.setValue("targetfieldname", targetEntryFieldName, newEntryRowIndex);
                    dataModel.setValue("clearsourcefield", CLEAR, newEntryRowIndex);
                    // 源字段
                    DynamicProperty sourceEntryField = srcBillMainType.findProperty(entryFieldKey);
                    if (sourceEntryField == null) {
                        // 源单主实体如果没有该字段，则跳过
                        continue;
                    }
                    String sourceEntryFieldName = EntityParseHelper.buildPropFullCaption(sourceEntryField);
                    dataModel.setValue("sourcefield", sourceEntryField.getName(), newEntryRowIndex);
                    dataModel.setValue("sourcefieldname", sourceEntryFieldName, newEntryRowIndex);
                }
            }
        }
    }

    /**
     * Linear scan of the ignore list; a null fieldName returns false because
     * equalsIgnoreCase(null) is false.
     */
    private static boolean isIgnorableField(String fieldName) {
        for (String ignoredField : IGNORED_FIELDS) {
            if (ignoredField.equalsIgnoreCase(fieldName)) {
                return true;
            }
        }
        return false;
    }
}
