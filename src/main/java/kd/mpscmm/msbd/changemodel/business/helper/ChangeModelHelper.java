/*
 * Builds change bills from source bills and answers questions about them, using change-model
 * records of entity plat_changemodel that are read through the business-data cache. generateXBilll
 * finds the model for a source entity, resolves the per-entry operation map, creates an empty
 * change bill, and then fills it in a fixed order: mapped fields, attachments, fixed header
 * values, and cleared fields, with plugin hooks before and after. Most other public methods read
 * the model's mappingentity rows to list which change-bill fields may be logged, written back or
 * edited, either on the header or on one named entry, and add date-range fields next to their
 * start or end keys. Plugin classes named on the model, or picked by change-bill entity id, are
 * loaded by reflection to supply entry metadata, extra locked fields and hook methods. The class
 * keeps no state of its own apart from its logger, so callers can use any method on its own.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.msbd.business.helper.BillTypeHelper;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BillChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizCancelStatusEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizValidStatusEnum;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MetadataUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * All members are static and the only field is the logger, so the methods do not depend on each
 * other through shared state; each lookup goes back to the cached change models.
 */
@SdkDeprecated
public class ChangeModelHelper {
    private static final Log logger = LogFactory.getLog(ChangeModelHelper.class);

    /**
     * Returns an enabled model of change type CHANGE whose srcbill equals the given entity id, or
     * null when CommonUtils.isNull rejects the loaded map. When several models match, the first
     * value of the map comes back, so which one is returned depends on the map's iteration order.
     */
    public static DynamicObject getChangeModel4SrcBill(String srcBillEntiyId) {
        QFilter qf1 = new QFilter("srcbill", "=", srcBillEntiyId);
        QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        QFilter qf3 = new QFilter("changetype", "=", BillChangeTypeEnum.CHANGE.getValue());
        // loadFromCache returns the models keyed by primary key, so the values are copied into a
        // list just to take the first one.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel", new QFilter[]{qf1, qf2, qf3});
        if (!CommonUtils.isNull(map)) {
            ArrayList<DynamicObject> list = new ArrayList<>(map.values());
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Same lookup as getChangeModel4SrcBill, but it matches the change-bill entity held in xbill
     * instead of the source entity. Most of the field-list and validation helpers further down go
     * through this method, passing the change bill's entity name.
     */
    public static DynamicObject getChangeModel4XBill(String xBillEntiyId) {
        QFilter qf1 = new QFilter("xbill", "=", xBillEntiyId);
        QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        QFilter qf3 = new QFilter("changetype", "=", BillChangeTypeEnum.CHANGE.getValue());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel", new QFilter[]{qf1, qf2, qf3});
        if (!CommonUtils.isNull(map)) {
            ArrayList<DynamicObject> list = new ArrayList<>(map.values());
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Finds an enabled BATCHANGE model by its batchxbill entity id and returns the first match or
     * null, as the other lookups do.
     */
    public static DynamicObject getChangeModel4BatchXBill(String batchXBillEntiyId) {
        QFilter qf1 = new QFilter("batchxbill", "=", batchXBillEntiyId);
        QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        QFilter qf3 = new QFilter("changetype", "=", BillChangeTypeEnum.BATCHANGE.getValue());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel", new QFilter[]{qf1, qf2, qf3});
        if (!CommonUtils.isNull(map)) {
            ArrayList<DynamicObject> list = new ArrayList<>(map.values());
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Batch-change counterpart of getChangeModel4SrcBill: it matches srcbill but accepts only
     * change type BATCHANGE.
     */
    public static DynamicObject getChangeModel4BatchSrcBill(String srcBillEntiyId) {
        QFilter qf1 = new QFilter("srcbill", "=", srcBillEntiyId);
        QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        QFilter qf3 = new QFilter("changetype", "=", BillChangeTypeEnum.BATCHANGE.getValue());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel", new QFilter[]{qf1, qf2, qf3});
        if (!CommonUtils.isNull(map)) {
            ArrayList<DynamicObject> list = new ArrayList<>(map.values());
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Finds the enabled REVISE model for a source entity. Models of other change types for the
     * same source are ignored.
     */
    public static DynamicObject getChangeModel4Revise(String entityId) {
        QFilter qf1 = new QFilter("srcbill", "=", entityId);
        QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        QFilter qf3 = new QFilter("changetype", "=", BillChangeTypeEnum.REVISE.getValue());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel", new QFilter[]{qf1, qf2, qf3});
        if (!CommonUtils.isNull(map)) {
            ArrayList<DynamicObject> list = new ArrayList<>(map.values());
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Has no change-type condition, so an enabled model of any type (change, batch change or
     * revise) registered for this source entity can be returned.
     */
    public static DynamicObject getChangeModel(String entityId) {
        QFilter qf1 = new QFilter("srcbill", "=", entityId);
        QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel", new QFilter[]{qf1, qf2});
        if (!CommonUtils.isNull(map)) {
            ArrayList<DynamicObject> list = new ArrayList<>(map.values());
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns the primary key of the model's xbilllog reference as the log entity id. It falls
     * back to plat_xbilllog when the model is null or has no log entity set.
     */
    public static String getXlogEntityId(DynamicObject changeModel) {
        String xLogEntity = "plat_xbilllog";
        if (changeModel != null && changeModel.getDynamicObject("xbilllog") != null) {
            xLogEntity = (String)changeModel.getDynamicObject("xbilllog").getPkValue();
        }

        return xLogEntity;
    }

    /**
     * Resolves the model through getChangeModel, so any change type for this source entity counts,
     * then applies the same plat_xbilllog fallback.
     */
    public static String getXlogEntityId(String entityId) {
        DynamicObject changeModel = getChangeModel(entityId);
        String xLogEntity = "plat_xbilllog";
        if (changeModel != null && changeModel.getDynamicObject("xbilllog") != null) {
            xLogEntity = (String)changeModel.getDynamicObject("xbilllog").getPkValue();
        }

        return xLogEntity;
    }

    /**
     * Same as the source-entity variant, but the model is found from the change-bill entity
     * through getChangeModel4XBill.
     */
    public static String getXlogEntityId4XBill(String entityId) {
        DynamicObject changeModel = getChangeModel4XBill(entityId);
        String xLogEntity = "plat_xbilllog";
        if (changeModel != null && changeModel.getDynamicObject("xbilllog") != null) {
            xLogEntity = (String)changeModel.getDynamicObject("xbilllog").getPkValue();
        }

        return xLogEntity;
    }

    /**
     * Returns false for a null or empty id, when no model exists, when the model type has no
     * rowcancel property (checked with MetadataUtils.checkProperty), or when the value is null;
     * otherwise it returns the stored flag.
     */
    public static Boolean isRowCancel(String xBillEntiyId) {
        if (xBillEntiyId != null && !xBillEntiyId.isEmpty()) {
            DynamicObject changeModel = getChangeModel4XBill(xBillEntiyId);
            return changeModel != null && MetadataUtils.checkProperty(changeModel, "rowcancel") && changeModel.get("rowcancel") != null ? changeModel.getBoolean("rowcancel") : Boolean.FALSE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Builds one unsaved change bill for the source bill with the given id, or returns null when
     * no CHANGE model exists, the source bill cannot be loaded, or the model has no xbill entity.
     * The steps run in a fixed order, and each later step relies on what the earlier ones wrote,
     * as noted below.
     */
    public static DynamicObject generateXBilll(String srcBillEntiy, long srcBillId) {
        DynamicObject changeModel = getChangeModel4SrcBill(srcBillEntiy);
        if (changeModel == null) {
            return null;
        } else {
            // The entry operation map is resolved before the source bill is loaded, so a badly
            // configured plugin or custom parameter raises KDBizException even when the bill id
            // does not exist.
            Map<String, Map<String, String>> entryAndOp = getXBillEntryAndOp(changeModel);
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcBillId, srcBillEntiy);
            if (CommonUtils.isNull(srcBill)) {
                return null;
            } else {
                // The before hook fires even when the model turns out to have no xbill entity and
                // null is returned. Any failure inside a plugin is only printed by
                // excutePluginMethod and does not stop the build.
                excutePluginMethod(changeModel, "beforeSrcBillChange", srcBill);
                String xbilldtstr = "";
                if (changeModel.getDynamicObject("xbill") != null && changeModel.getDynamicObject("xbill").getPkValue() != null) {
                    xbilldtstr = (String)changeModel.getDynamicObject("xbill").getPkValue();
                    EntityType xBillDt = MetadataServiceHelper.getDataEntityType(xbilldtstr);
                    // Starts from an empty object of the change-bill type; every entry row is
                    // created by the mapping step that follows.
                    DynamicObject xBill = new DynamicObject(xBillDt);
                    List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
                    // Must run first: it creates the entry rows, one per source row, and
                    // xbillSetNullFields later walks the billentry rows that only exist after this
                    // step.
                    xbillSetConfigFields(changeModel, entryAndOp, srcBill, xBill, xBillentryEntitys);
                    xBillSetXsAttach(changeModel, srcBill, xBill, xBillentryEntitys);
                    // Runs after the mapped fields, so values such as billstatus, creator or
                    // billtype replace anything a mapping row copied into the same property.
                    xbillSetFixFields(changeModel, srcBill, xBill);
                    xbillSetNullFields(changeModel, xBill);
                    excutePluginMethod(changeModel, "afterSrcBillChange", srcBill);
                    // Two after hooks run: the first receives the source bill and the second
                    // receives the finished change bill, so a plugin can still adjust the result
                    // before it is returned.
                    excutePluginMethod(changeModel, "afterSrcBillChange4X", xBill);
                    return xBill;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Copies the source bill's attachments into the change bill, but only when one of the change
     * bill's nested child entities is named xsattentry and a source attachment panel key can be
     * found. Otherwise it returns without changing anything.
     */
    private static void xBillSetXsAttach(DynamicObject changeModel, DynamicObject srcBill, DynamicObject xBill, List<EntityType> xBillentryEntitys) {
        boolean containXsAttach = false;

        for (EntityType xBillentryEntity : xBillentryEntitys) {
            if ("xsattentry".equals(xBillentryEntity.getName())) {
                containXsAttach = true;
                break;
            }
        }

        if (!containXsAttach) {
            return;
        } else {
            String srcEntityName = srcBill.getDataEntityType().getName();
            String srcattpanelkey = getSrcAttPanelKey(changeModel, srcEntityName);
            if (StringUtils.isEmpty(srcattpanelkey)) {
                return;
            }

            AttachmentsHelper.copyAttachments2XsAttEntry(srcEntityName, srcBill.getPkValue(), srcattpanelkey, xBill);
        }

    }

    /**
     * Parses the model's customparameter_tag JSON as a list of maps and uses the first non-empty
     * srcattpanelkey. Example: [{"srcattpanelkey":""},{"srcattpanelkey":"attpanel"}] gives
     * attpanel. Any failure while parsing or reading the entries, including an element that is not
     * a map, is rethrown as KDBizException carrying a localized configuration message.
     */
    public static String getSrcAttPanelKey(DynamicObject changeModel, String srcEntityName) {
        String srcattpanelkey = null;
        String customParameter = changeModel.getString("customparameter_tag");
        if (StringUtils.isNotBlank(customParameter)) {
            try {
                List<Map<String, String>> customParameters = SerializationUtils.fromJsonString(customParameter, List.class);
                if (customParameters != null && !customParameters.isEmpty()) {
                    Iterator<Map<String, String>> iterator = customParameters.iterator();

                    while(iterator.hasNext()) {
                        Map<String, String> map = iterator.next();
                        srcattpanelkey = map.get("srcattpanelkey");
                        if (StringUtils.isNotEmpty(srcattpanelkey)) {
                            break;
                        }
                    }
                }
            } catch (Exception ee) {
                String errMsg = ResManager.loadKDString("变更方案“自定义参数”配置不正确，请检查。", "XBillBizValidOp_0", "mpscmm-msbd-changemodel");
                throw new KDBizException(errMsg);
            }
        }

        // For the seven source entities listed here, a missing key falls back to attachmentpanel.
        // Any other entity returns the null or empty value that was found, and the caller then
        // skips copying attachments.
        if (StringUtils.isEmpty(srcattpanelkey) && ("conm_purcontract".equals(srcEntityName) || "conm_salcontract".equals(srcEntityName) || "pm_purorderbill".equals(srcEntityName) || "sm_salorder".equals(srcEntityName) || "pm_purapplybill".equals(srcEntityName) || "pm_purplanbill".equals(srcEntityName) || "sctm_scpo".equals(srcEntityName))) {
            srcattpanelkey = "attachmentpanel";
        }

        return srcattpanelkey;
    }

    /**
     * Copies source values into the change bill following each mappingentity row. targetfieldname
     * and sourcefieldname are dot-separated display paths whose first segment is either the
     * bill-header caption or an entry's display name, while targetfield and sourcefield are the
     * property keys that are actually read and written. Each mapping row is handled inside its own
     * try block, so a failing row only logs a warning and the remaining rows still run.
     */
    private static void xbillSetConfigFields(DynamicObject changeModel, Map<String, Map<String, String>> entryAndOp, DynamicObject srcBill, DynamicObject xBill, List<EntityType> xBillentryEntitys) {
        IDataEntityType srcBillET = srcBill.getDataEntityType();
        List<EntityType> srcBillentryEntitys = getChildEntities(srcBillET);
        DynamicObjectCollection mapplingEntitys = changeModel.getDynamicObjectCollection("mappingentity");
        Set<String> notRegistedEntryInfoSet = new HashSet<>();
        // The header caption is a LocaleString, so a path segment matches it in any language
        // through containsValue.
        LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "mpscmm-msbd-changemodel");
        DataEntityPropertyCollection headProps = xBill.getDynamicObjectType().getProperties();

        for (DynamicObject mapplingEntity : mapplingEntitys) {
            try {
                String targetFieldName = mapplingEntity.getString("targetfieldname");
                String sourceFieldName = mapplingEntity.getString("sourcefieldname");
                // A row with only a target field has nothing to copy from, so it is skipped.
                if (CommonUtils.isNull(sourceFieldName)) {
                    continue;
                }

                // The number of parts decides the case. One part that matches the header caption
                // is a header field, two parts are an entry field, and three parts are accepted
                // only for entry date fields. For example a.b.c against x.y produces 3 and 2 parts
                // and is dropped, because the counts must match.
                String[] targetItems = targetFieldName.split("\\.");
                String[] sourceItems = sourceFieldName.split("\\.");
                // header field
                if (headTitle != null && headTitle.containsValue(targetItems[0])) {
                    // Header values are copied as they are; reference objects are shared with the
                    // source bill, except for multi-basedata fields, which are rebuilt below.
                    xBill.set(mapplingEntity.getString("targetfield"), srcBill.get(mapplingEntity.getString("sourcefield")));
                    IDataEntityProperty prop = headProps.get(mapplingEntity.getString("targetfield"));
                    if (prop instanceof LargeTextProp) {
                        // A large-text property keeps its full text in a companion property ending
                        // in _tag, so that companion is copied too or the change bill would hold
                        // only the short value.
                        xBill.set(mapplingEntity.getString("targetfield") + "_tag", srcBill.get(mapplingEntity.getString("sourcefield") + "_tag"));
                    }

                    if (prop instanceof MulBasedataProp) {
                        // Replaces the value that was just set with a fresh collection made by
                        // copyNewMulBaseData, so the change bill does not reuse the source bill's
                        // rows.
                        DynamicObjectCollection rows = (DynamicObjectCollection)srcBill.get(mapplingEntity.getString("sourcefield"));
                        DynamicObjectCollection xRows = copyNewMulBaseData(rows);
                        xBill.set(mapplingEntity.getString("targetfield"), xRows);
                    }
                    continue;
                }

                // entry field
                if ((targetItems.length == 3 && sourceItems.length == 3 || targetItems.length == 2 && sourceItems.length == 2) && (headTitle == null || !headTitle.containsValue(targetItems[0]))) {
                    // Entry types are matched by display name against every nested child entity of
                    // each bill, so the first segment can name a sub entry as well as a top-level
                    // entry.
                    EntityType xBillEntryType = getChildEntitiesByAlias(xBillentryEntitys, targetItems[0]);
                    EntityType srcBillEntryType = getChildEntitiesByAlias(srcBillentryEntitys, sourceItems[0]);
                    if (xBillEntryType != null && srcBillEntryType != null) {
                        // three-part names are only taken for date fields of entries and sub entries
                        if (targetItems.length == 3 && sourceItems.length == 3) {
                            // This is an exact class comparison, so only plain entries and sub
                            // entries pass and subclasses do not. The target property must also be
                            // a date or datetime property.
                            if (xBillEntryType.getClass() != EntryType.class && xBillEntryType.getClass() != SubEntryType.class) {
                                continue;
                            }

                            DataEntityPropertyCollection entryProps = xBillEntryType.getProperties();
                            IDataEntityProperty targetProp = entryProps.get(mapplingEntity.getString("targetfield"));
                            if (!(targetProp instanceof DateProp) && !(targetProp instanceof DateTimeProp)) {
                                continue;
                            }
                        }

                        String entryTypeName = xBillEntryType.getName();
                        // The change-type and source-id property names come from the entry's map
                        // in entryAndOp, so an entry with no map there cannot be marked and is
                        // left out.
                        if (entryAndOp.get(entryTypeName) == null) {
                            notRegistedEntryInfoSet.add(entryTypeName);
                            continue;
                        }

                        // entrychangetype and entrysrcid are property keys on the change-bill row:
                        // one receives the change type and the other the primary key of the source
                        // row it came from.
                        String entrychangetype = entryAndOp.get(xBillEntryType.getName()).get("changetype");
                        String entrysrcid = entryAndOp.get(xBillEntryType.getName()).get("srcid");
                        if (xBillEntryType.getClass() == EntryType.class) {
                            DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(xBillEntryType.getName());
                            DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(srcBillEntryType.getName());
                            if (entryAndOp.get(xBillEntryType.getName()) == null) {
                                continue;
                            }

                            // Rows are created only once per entry, by the first mapping row that
                            // reaches this entry while its collection is still empty. Later
                            // mapping rows for the same entry reuse those rows by position, and
                            // every new row is marked UPDATE and linked to its source row.
                            if (srcBillEntrys.size() > 0 && xBillEntrys.size() == 0) {
                                for(int i = 0; i < srcBillEntrys.size(); ++i) {
                                    DynamicObject xBillEntry = xBillEntrys.addNew();

                                    try {
                                        xBillEntry.set("seq", srcBillEntrys.get(i).get("seq"));
                                        xBillEntry.set(entrysrcid, srcBillEntrys.get(i).getPkValue());
                                        xBillEntry.set(entrychangetype, ChangeTypeEnum.UPDATE.getValue());
                                    } catch (KDException e) {
                                        logger.warn(e);
                                    }
                                }
                            }

                            DataEntityPropertyCollection entryProps = xBillEntryType.getProperties();

                            // Values are copied by position, so source row i feeds change-bill row
                            // i; this relies on the rows having been created above in the same
                            // order.
                            for(int i = 0; i < srcBillEntrys.size(); ++i) {
                                DynamicObject srcBillEntry = srcBillEntrys.get(i);
                                DynamicObject xBillEntry = xBillEntrys.get(i);

                                try {
                                    // A mapping that targets the change-type or source-id property
                                    // is ignored, so the row markers set above cannot be
                                    // overwritten by copied data.
                                    if (!mapplingEntity.getString("targetfield").equals(entrychangetype) && !mapplingEntity.getString("targetfield").equals(entrysrcid)) {
                                        xBillEntry.set(mapplingEntity.getString("targetfield"), srcBillEntry.get(mapplingEntity.getString("sourcefield")));
                                        IDataEntityProperty prop = entryProps.get(mapplingEntity.getString("targetfield"));
                                        if (prop instanceof LargeTextProp) {
                                            xBillEntry.set(mapplingEntity.getString("targetfield") + "_tag", srcBillEntry.get(mapplingEntity.getString("sourcefield") + "_tag"));
                                        }

                                        if (prop instanceof MulBasedataProp) {
                                            DynamicObjectCollection rows = (DynamicObjectCollection)srcBillEntry.get(mapplingEntity.getString("sourcefield"));
                                            DynamicObjectCollection xRows = copyNewMulBaseData(rows);
                                            xBillEntry.set(mapplingEntity.getString("targetfield"), xRows);
                                        }
                                    }
                                } catch (Exception e) {
                                    logger.warn(e);
                                }
                            }
                            continue;
                        }

                        // Tree entries follow the same flow, but rows also get fresh ids so that
                        // their parent links can point at change-bill rows instead of source rows.
                        if (xBillEntryType.getClass() == TreeEntryType.class) {
                            DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(xBillEntryType.getName());
                            DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(srcBillEntryType.getName());
                            if (entryAndOp.get(xBillEntryType.getName()) == null) {
                                continue;
                            }

                            if (srcBillEntrys.size() > 0 && xBillEntrys.size() == 0) {
                                Map<Object, Object> srcIdAndPid = new HashMap<>();
                                Map<Object, Object> srcIdAndXbillId = new HashMap<>();
                                // Allocates one global id per source row and sorts them, then
                                // picks each row's id by its seq, so seq values must run from 1 to
                                // the row count. Example: seqs 2, 1, 3 with sorted ids 10, 11, 12
                                // give the rows ids 11, 10 and 12.
                                long[] entryIds = Arrays.stream(DB.genGlobalLongIds(srcBillEntrys.size())).sorted().toArray();

                                for(int i = 0; i < srcBillEntrys.size(); ++i) {
                                    DynamicObject xBillEntry = xBillEntrys.addNew();

                                    try {
                                        // Records each source row's parent id under its own
                                        // primary key so the tree can be rebuilt once every row
                                        // has its new id.
                                        srcIdAndPid.put(srcBillEntrys.get(i).getPkValue(), srcBillEntrys.get(i).get("pid"));
                                        long entryId = entryIds[srcBillEntrys.get(i).getInt("seq") - 1];
                                        xBillEntry.set("id", entryId);
                                        xBillEntry.set(entrysrcid, srcBillEntrys.get(i).getPkValue());
                                        xBillEntry.set(entrychangetype, ChangeTypeEnum.UPDATE.getValue());
                                        srcIdAndXbillId.put(srcBillEntrys.get(i).getPkValue(), entryId);
                                    } catch (KDException e) {
                                        logger.warn(e);
                                    }
                                }

                                // rebuild the tree links with the new entry ids
                                for (DynamicObject xBillEntry : xBillEntrys) {
                                    try {
                                        // Maps the source parent id to that parent's new
                                        // change-bill id. Example: a row whose source parent is
                                        // row 3, where row 3 received id 11, gets pid 11. A parent
                                        // that is not among the copied rows, including the default
                                        // 0, finds no new id and the pid is set to null.
                                        xBillEntry.set("pid", srcIdAndXbillId.get(srcIdAndPid.getOrDefault(xBillEntry.get(entrysrcid), 0)));
                                        // Takes seq again from the source row whose id, compared
                                        // as a string, equals this row's source id; when no source
                                        // row matches, seq becomes null.
                                        xBillEntry.set("seq", srcBillEntrys.stream().filter((v) -> {
                                            return v.getString("id").equals(xBillEntry.getString(entrysrcid));
                                        }).findFirst().map((v) -> {
                                            return v.get("seq");
                                        }).orElse(null));
                                    } catch (KDException e) {
                                        logger.warn(e);
                                    }
                                }
                            }

                            // Unlike plain entries, tree rows get only a plain value copy here,
                            // with no extra handling for large-text or multi-basedata properties.
                            for(int i = 0; i < srcBillEntrys.size(); ++i) {
                                DynamicObject srcBillEntry = srcBillEntrys.get(i);
                                DynamicObject xBillEntry = xBillEntrys.get(i);

                                try {
                                    if (!mapplingEntity.getString("targetfield").equals(entrychangetype) && !mapplingEntity.getString("targetfield").equals(entrysrcid)) {
                                        xBillEntry.set(mapplingEntity.getString("targetfield"), srcBillEntry.get(mapplingEntity.getString("sourcefield")));
                                    }
                                } catch (Exception e) {
                                    logger.warn(e);
                                }
                            }
                            continue;
                        }

                        if (xBillEntryType.getClass() == SubEntryType.class) {
                            // The parent collection key is taken from the source sub entry's
                            // parent and used for both bills, so both bills need the same parent
                            // entry key. The parent rows of the change bill are created only by a
                            // mapping on the parent entry, so such a mapping must come earlier in
                            // mappingentity; otherwise get(i) fails and the whole row is only
                            // logged.
                            DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(((EntryType)srcBillEntryType.getParent()).getName());
                            DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(((EntryType)srcBillEntryType.getParent()).getName());

                            for(int i = 0; i < srcBillEntrys.size(); ++i) {
                                DynamicObject srcBillEntry = srcBillEntrys.get(i);
                                DynamicObject xBillEntry = xBillEntrys.get(i);
                                DynamicObjectCollection subSrcBillEntrys = srcBillEntry.getDynamicObjectCollection(srcBillEntryType.getName());
                                DynamicObjectCollection subXBillEntrys = xBillEntry.getDynamicObjectCollection(xBillEntryType.getName());
                                // As with plain entries, sub rows under each parent row are
                                // created only once, marked UPDATE and linked to their source sub
                                // rows, and later mapping rows copy into them by position.
                                if (subSrcBillEntrys.size() > 0 && subXBillEntrys.size() == 0) {
                                    for(int j = 0; j < subSrcBillEntrys.size(); ++j) {
                                        DynamicObject subXBillEntry = subXBillEntrys.addNew();

                                        try {
                                            subXBillEntry.set("seq", subSrcBillEntrys.get(j).get("seq"));
                                            subXBillEntry.set(entrysrcid, subSrcBillEntrys.get(j).getPkValue());
                                            subXBillEntry.set(entrychangetype, ChangeTypeEnum.UPDATE.getValue());
                                        } catch (Exception e) {
                                            logger.warn(e);
                                        }
                                    }
                                }

                                DataEntityPropertyCollection subEntryProps = xBillEntryType.getProperties();

                                for(int j = 0; j < subSrcBillEntrys.size(); ++j) {
                                    DynamicObject subSrcBillEntry = subSrcBillEntrys.get(j);
                                    DynamicObject subXBillEntry = subXBillEntrys.get(j);

                                    try {
                                        if (!mapplingEntity.getString("targetfield").equals(entrychangetype) && !mapplingEntity.getString("targetfield").equals(entrysrcid)) {
                                            subXBillEntry.set(mapplingEntity.getString("targetfield"), subSrcBillEntry.get(mapplingEntity.getString("sourcefield")));
                                            IDataEntityProperty prop = subEntryProps.get(mapplingEntity.getString("targetfield"));
                                            if (prop instanceof LargeTextProp) {
                                                subXBillEntry.set(mapplingEntity.getString("targetfield") + "_tag", subSrcBillEntry.get(mapplingEntity.getString("sourcefield") + "_tag"));
                                            }

                                            if (prop instanceof MulBasedataProp) {
                                                DynamicObjectCollection rows = (DynamicObjectCollection)subSrcBillEntry.get(mapplingEntity.getString("sourcefield"));
                                                DynamicObjectCollection xRows = copyNewMulBaseData(rows);
                                                subXBillEntry.set(mapplingEntity.getString("targetfield"), xRows);
                                            }
                                        }
                                    } catch (Exception e) {
                                        logger.warn(e);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ee) {
                logger.warn(ee);
            }
        }
    }

    /**
     * Writes the values a change bill needs no matter what the mapping says: bill type, change
     * bill number, status fields, source references and the current user as creator and modifier.
     */
    private static void xbillSetFixFields(DynamicObject changeModel, DynamicObject srcBill, DynamicObject xBill) {
        if (srcBill.containsProperty("billtype")) {
            DynamicObject srcBillTypeDO = srcBill.getDynamicObject("billtype");
            // A missing source bill type is passed as 0, which makes getXBillTypeIDFromChangeModel
            // return 0, so the default bill type of the change-bill entity is used instead.
            Long xBillTypeID = getXBillTypeIDFromChangeModel(changeModel, srcBillTypeDO != null ? (Long)srcBillTypeDO.getPkValue() : 0L);
            if (xBillTypeID <= 0L) {
                xBill.set("billtype", BillTypeHelper.getBillTypeByEntity(xBill.getDataEntityType().getName()));
            } else {
                xBill.set("billtype", xBillTypeID);
            }
        }

        // When the model does not update the version, the subversion becomes part of the number.
        // Example: billno PO001, version 2 and subversion 1 give PO001_2_1, and without the flag
        // they give PO001_2.
        if (changeModel.getBoolean("isnotupdateversion")) {
            xBill.set("changebillno", srcBill.get("billno") + "_" + srcBill.get("version") + "_" + srcBill.get("subversion"));
        } else {
            xBill.set("changebillno", srcBill.get("billno") + "_" + srcBill.get("version"));
        }

        xBill.set("billstatus", StatusEnum.SAVE.getValue());
        xBill.set("changebizdate", new Date(System.currentTimeMillis()));
        // The source id and entity name are the only link from the change bill back to the bill it
        // was built from.
        xBill.set("sourcebillid", srcBill.getPkValue());
        xBill.set("sourcebillentity", srcBill.getDataEntityType().getName());
        xBill.set("validstatus", BizValidStatusEnum.UNVALID.getValue());
        xBill.set("valider", null);
        xBill.set("validdate", null);
        // Set only when the change-bill type has this property, since calling set on a missing
        // property is avoided for types that lack it.
        if (xBill.getDynamicObjectType().getProperty("changecancelstatus") != null) {
            xBill.set("changecancelstatus", BizCancelStatusEnum.UNCANCEL.getValue());
        }

        xBill.set("changestatus", BizChangeStatusEnum.UNCHANGE.getValue());
        xBill.set("validstatus", BizValidStatusEnum.UNVALID.getValue());
        // One cached user object is reused for creator, modifier and lastupdateuser, and each
        // timestamp is taken from the clock separately.
        DynamicObject currentUserDO = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
        xBill.set("creator", currentUserDO);
        xBill.set("createtime", new Date(System.currentTimeMillis()));
        xBill.set("modifier", currentUserDO);
        xBill.set("modifytime", new Date(System.currentTimeMillis()));
        xBill.set("lastupdateuser", currentUserDO);
        xBill.set("lastupdatetime", new Date(System.currentTimeMillis()));
    }

    /**
     * For the three change-bill entities listed, clears both profit-center fields on every
     * billentry row. It runs after the mapping step, so any copied profit-center values are
     * removed.
     */
    private static void xbillSetNullFields(DynamicObject changeModel, DynamicObject xBill) {
        if (changeModel.getDynamicObject("xbill") != null && changeModel.getDynamicObject("xbill").getPkValue() != null) {
            String xBillEntiyId = (String)changeModel.getDynamicObject("xbill").getPkValue();
            if ("sctm_xscpo".equals(xBillEntiyId) || "sm_xssalorder".equals(xBillEntiyId) || "pm_xspurorderbill".equals(xBillEntiyId)) {
                for (DynamicObject entryDyc : xBill.getDynamicObjectCollection("billentry")) {
                    entryDyc.set("profitcenter", null);
                    entryDyc.set("cprofitcenter", null);
                }
            }
        }
    }

    /**
     * Builds new multi-basedata rows of the same item type that carry only the fbasedataid
     * reference. The result is a plain DynamicObjectCollection; it is empty when the input is
     * null, empty, or not a MulBasedataDynamicObjectCollection.
     */
    public static DynamicObjectCollection copyNewMulBaseData(DynamicObjectCollection oldRows) {
        DynamicObjectCollection xRows = new DynamicObjectCollection();
        if (oldRows != null && !oldRows.isEmpty() && oldRows instanceof MulBasedataDynamicObjectCollection) {
            DynamicObjectType type = oldRows.getDynamicObjectType();

            for (DynamicObject row : oldRows) {
                DynamicObject value = row.getDynamicObject("fbasedataid");
                DynamicObject xRow = new DynamicObject(type);
                xRow.set("fbasedataid", value);
                xRows.add(xRow);
            }

            return xRows;
        } else {
            return xRows;
        }
    }

    /**
     * Builds one change bill per source bill through the single-bill overload, which loads the
     * bill again by its Long primary key. Bills without a result are left out, and when none
     * succeed the method returns null, not an empty array.
     */
    public static DynamicObject[] generateXBilll(DynamicObject[] srcBills) {
        List<DynamicObject> xBills = new ArrayList<>();

        for (DynamicObject srcBill : srcBills) {
            DynamicObject xBill = generateXBilll(srcBill.getDataEntityType().getName(), (Long)srcBill.getPkValue());
            if (!CommonUtils.isNull(xBill)) {
                xBills.add(xBill);
            }
        }

        return xBills.size() == 0 ? null : xBills.toArray(new DynamicObject[xBills.size()]);
    }

    /**
     * Collects the non-entry property names of the entry named entryName, looking at top-level
     * entries and, one level down, at their sub entries. Nested entry properties are left out, and
     * deeper levels are not searched.
     */
    public static String[] getProperty4Entry(IDataEntityType dt, String entryName) {
        DynamicPropertyCollection dynPropColl = (DynamicPropertyCollection)dt.getProperties();
        Iterator<IDataEntityProperty> it = dynPropColl.iterator();
        ArrayList<String> arPropName = new ArrayList<>();

        while(it.hasNext()) {
            IDataEntityProperty dataEntityProp = it.next();
            if (dataEntityProp instanceof EntryProp && dataEntityProp.getName().equals(entryName)) {
                DataEntityPropertyCollection entry = ((EntryProp)dataEntityProp).getDynamicCollectionItemPropertyType().getProperties();
                Iterator<IDataEntityProperty> itEntry = entry.iterator();

                while(itEntry.hasNext()) {
                    IDataEntityProperty dataEntityPropEntry = itEntry.next();
                    if (!(dataEntityPropEntry instanceof EntryProp)) {
                        arPropName.add(dataEntityPropEntry.getName());
                    }
                }
                continue;
            }

            // look for the entry among the sub entries
            if (dataEntityProp instanceof EntryProp) {
                DataEntityPropertyCollection entry = ((EntryProp)dataEntityProp).getDynamicCollectionItemPropertyType().getProperties();
                Iterator<IDataEntityProperty> itEntry = entry.iterator();

                while(itEntry.hasNext()) {
                    IDataEntityProperty dataEntityPropEntry = itEntry.next();
                    if (dataEntityPropEntry instanceof EntryProp && dataEntityPropEntry.getName().equals(entryName)) {
                        DataEntityPropertyCollection subEntry = ((EntryProp)dataEntityPropEntry).getDynamicCollectionItemPropertyType().getProperties();
                        Iterator<IDataEntityProperty> itSubEntry = subEntry.iterator();

                        while(itSubEntry.hasNext()) {
                            IDataEntityProperty dataEntityPropSubEntry = itSubEntry.next();
                            if (!(dataEntityPropSubEntry instanceof EntryProp)) {
                                arPropName.add(dataEntityPropSubEntry.getName());
                            }
                        }
                    }
                }
            }
        }

        return arPropName.toArray(new String[0]);
    }

    /**
     * Lists header target fields flagged canlog for the change bill's model. It returns null when
     * there is no model or no mapping rows, and an empty array when no row qualifies.
     */
    public static String[] getCanLogProperty(IDataEntityType xbillDt) {
        DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xbillDt);
        if (mappingEntitys != null && mappingEntitys.size() >= 1) {
            ArrayList<String> arPropName = new ArrayList<>();
            LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "mpscmm-msbd-changemodel");

            for (DynamicObject mappingEntity : mappingEntitys) {
                String targetField = mappingEntity.getString("targetfield");
                String targetFieldname = mappingEntity.getString("targetfieldname");
                Boolean canLog = mappingEntity.getBoolean("canlog");
                String[] targetItems = targetFieldname.split("\\.");
                if (headTitle != null && headTitle.containsValue(targetItems[0]) && canLog) {
                    arPropName.add(targetField);
                }
            }

            return arPropName.toArray(new String[0]);
        } else {
            return null;
        }
    }

    /**
     * Unlike the other list methods, this one takes the model directly and does not check whether
     * a row belongs to the header or to an entry: every row flagged canlog adds its target field.
     */
    public static String[] getAllCanLogProperty(DynamicObject changeModel) {
        if (changeModel == null) {
            return null;
        } else {
            DynamicObjectCollection mappingEntitys = changeModel.getDynamicObjectCollection("mappingentity");
            if (mappingEntitys != null && mappingEntitys.size() >= 1) {
                ArrayList<String> arPropName = new ArrayList<>();

                for (DynamicObject mappingEntity : mappingEntitys) {
                    String targetField = mappingEntity.getString("targetfield");
                    Boolean canLog = mappingEntity.getBoolean("canlog");
                    if (canLog) {
                        arPropName.add(targetField);
                    }
                }

                return arPropName.toArray(new String[0]);
            } else {
                return null;
            }
        }
    }

    /**
     * Lists header target fields flagged canwriteback, following the same null and empty rules as
     * getCanLogProperty.
     */
    public static String[] getCanWritebackProperty(IDataEntityType xbillDt) {
        DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xbillDt);
        if (mappingEntitys != null && mappingEntitys.size() >= 1) {
            ArrayList<String> arPropName = new ArrayList<>();
            LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "mpscmm-msbd-changemodel");

            for (DynamicObject mappingEntity : mappingEntitys) {
                String targetField = mappingEntity.getString("targetfield");
                String targetFieldname = mappingEntity.getString("targetfieldname");
                Boolean canWriteback = mappingEntity.getBoolean("canwriteback");
                String[] targetItems = targetFieldname.split("\\.");
                if (headTitle != null && headTitle.containsValue(targetItems[0]) && canWriteback) {
                    arPropName.add(targetField);
                }
            }

            return arPropName.toArray(new String[0]);
        } else {
            return null;
        }
    }

    /**
     * Loads the header date ranges of the change bill (entryEntity is null) and delegates to the
     * two-argument overload.
     */
    public static String[] getEnableProperty(IDataEntityType xbillDt) {
        Map<String, List<String>> dateRangeItems = getAllDateRangeItemsMap(xbillDt.getName(), null);
        return getEnableProperty(xbillDt, dateRangeItems);
    }

    /**
     * Lists header target fields flagged canenable and then adds the date-range fields tied to
     * them. It returns null when no model or no mapping rows exist.
     */
    public static String[] getEnableProperty(IDataEntityType xbillDt, Map<String, List<String>> dateRangeItems) {
        DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xbillDt);
        if (mappingEntitys != null && mappingEntitys.size() >= 1) {
            ArrayList<String> arPropName = new ArrayList<>();
            LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "mpscmm-msbd-changemodel");

            for (DynamicObject mappingEntity : mappingEntitys) {
                String targetField = mappingEntity.getString("targetfield");
                String targetFieldname = mappingEntity.getString("targetfieldname");
                Boolean canEnable = mappingEntity.getBoolean("canenable");
                String[] targetItems = targetFieldname.split("\\.");
                if (headTitle != null && headTitle.containsValue(targetItems[0]) && canEnable) {
                    arPropName.add(targetField);
                }
            }

            // a date range follows its start or end field
            if (dateRangeItems != null) {
                // Example: a date range with key period whose list is [startdate, enddate] is
                // added whenever startdate or enddate is already in the list. Only value lists of
                // exactly two items are considered.
                for (Map.Entry<String, List<String>> item : dateRangeItems.entrySet()) {
                    String dateRange = item.getKey();
                    if (item.getValue() != null && item.getValue().size() == 2) {
                        String dateRangeStart = item.getValue().get(0);
                        String dateRangeEnd = item.getValue().get(1);
                        if (arPropName.contains(dateRangeStart) || arPropName.contains(dateRangeEnd)) {
                            arPropName.add(dateRange);
                        }
                    }
                }
            }

            return arPropName.toArray(new String[0]);
        } else {
            return null;
        }
    }

    /**
     * Loads the header date ranges and delegates, just as getEnableProperty does.
     */
    public static String[] getUnEnableProperty(IDataEntityType xbillDt) {
        Map<String, List<String>> dateRangeItems = getAllDateRangeItemsMap(xbillDt.getName(), null);
        return getUnEnableProperty(xbillDt, dateRangeItems);
    }

    /**
     * Mirror image of getEnableProperty: header fields whose canenable is false, plus the date
     * ranges tied to any of them. A date range whose start and end fall on opposite sides ends up
     * in both lists.
     */
    public static String[] getUnEnableProperty(IDataEntityType xbillDt, Map<String, List<String>> dateRangeItems) {
        DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xbillDt);
        if (mappingEntitys != null && mappingEntitys.size() >= 1) {
            ArrayList<String> arPropName = new ArrayList<>();
            LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "mpscmm-msbd-changemodel");

            for (DynamicObject mappingEntity : mappingEntitys) {
                String targetField = mappingEntity.getString("targetfield");
                String targetFieldname = mappingEntity.getString("targetfieldname");
                Boolean canEnable = mappingEntity.getBoolean("canenable");
                String[] targetItems = targetFieldname.split("\\.");
                if (headTitle != null && headTitle.containsValue(targetItems[0]) && !canEnable) {
                    arPropName.add(targetField);
                }
            }

            if (dateRangeItems != null) {
                for (Map.Entry<String, List<String>> item : dateRangeItems.entrySet()) {
                    String dateRange = item.getKey();
                    if (item.getValue() != null && item.getValue().size() == 2) {
                        String dateRangeStart = item.getValue().get(0);
                        String dateRangeEnd = item.getValue().get(1);
                        if (arPropName.contains(dateRangeStart) || arPropName.contains(dateRangeEnd)) {
                            arPropName.add(dateRange);
                        }
                    }
                }
            }

            return arPropName.toArray(new String[0]);
        } else {
            return null;
        }
    }

    /**
     * Entry counterpart of getCanLogProperty: a row counts when its first segment names a child
     * entity whose key equals entryEntity, ignoring case, using the same three-part date-field
     * rule as xbillSetConfigFields. entryEntity must not be null once a row reaches that
     * comparison.
     */
    public static String[] getCanLogProperty(IDataEntityType xBillDt, String entryEntity) {
        DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xBillDt);
        if (mappingEntitys != null && mappingEntitys.size() >= 1) {
            ArrayList<String> arPropName = new ArrayList<>();
            LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "mpscmm-msbd-changemodel");

            for (DynamicObject mappingEntity : mappingEntitys) {
                String targetField = mappingEntity.getString("targetfield");
                String targetFieldname = mappingEntity.getString("targetfieldname");
                Boolean canLog = mappingEntity.getBoolean("canlog");
                String[] targetItems = targetFieldname.split("\\.");
                List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
                EntityType xBillEntryType = getChildEntitiesByAlias(xBillentryEntitys, targetItems[0]);
                if (xBillEntryType != null && (targetItems.length == 2 || targetItems.length == 3) && (headTitle == null || !headTitle.containsValue(targetItems[0])) && entryEntity.equalsIgnoreCase(xBillEntryType.getName())) {
                    if (targetItems.length == 3) {
                        if (xBillEntryType.getClass() != EntryType.class && xBillEntryType.getClass() != SubEntryType.class) {
                            continue;
                        }

                        DataEntityPropertyCollection entryProps = xBillEntryType.getProperties();
                        IDataEntityProperty targetProp = entryProps.get(mappingEntity.getString("targetfield"));
                        if (!(targetProp instanceof DateProp) && !(targetProp instanceof DateTimeProp)) {
                            continue;
                        }
                    }

                    // The entry and three-part checks run before the flag is read, so only rows
                    // for this entry that pass those checks can add a field.
                    if (canLog) {
                        arPropName.add(targetField);
                    }
                }
            }

            return arPropName.toArray(new String[0]);
        } else {
            return null;
        }
    }

    /**
     * Entry counterpart of getCanWritebackProperty, using the same entry matching and date-field
     * rule as the entry version of getCanLogProperty.
     */
    public static String[] getCanWritebackProperty(IDataEntityType xBillDt, String entryEntity) {
        DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xBillDt);
        if (mappingEntitys != null && mappingEntitys.size() >= 1) {
            ArrayList<String> arPropName = new ArrayList<>();
            LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "mpscmm-msbd-changemodel");

            for (DynamicObject mappingEntity : mappingEntitys) {
                String targetField = mappingEntity.getString("targetfield");
                String targetFieldname = mappingEntity.getString("targetfieldname");
                Boolean canWriteback = mappingEntity.getBoolean("canwriteback");
                String[] targetItems = targetFieldname.split("\\.");
                List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
                EntityType xBillEntryType = getChildEntitiesByAlias(xBillentryEntitys, targetItems[0]);
                if (xBillEntryType != null && (targetItems.length == 2 || targetItems.length == 3) && (headTitle == null || !headTitle.containsValue(targetItems[0])) && entryEntity.equalsIgnoreCase(xBillEntryType.getName())) {
                    if (targetItems.length == 3) {
                        if (xBillEntryType.getClass() != EntryType.class && xBillEntryType.getClass() != SubEntryType.class) {
                            continue;
                        }

                        DataEntityPropertyCollection entryProps = xBillEntryType.getProperties();
                        IDataEntityProperty targetProp = entryProps.get(mappingEntity.getString("targetfield"));
                        if (!(targetProp instanceof DateProp) && !(targetProp instanceof DateTimeProp)) {
                            continue;
                        }
                    }

                    if (canWriteback) {
                        arPropName.add(targetField);
                    }
                }
            }

            return arPropName.toArray(new String[0]);
        } else {
            return null;
        }
    }

    /**
     * Loads only the date ranges that sit directly inside entryEntity and delegates.
     */
    public static String[] getEnableProperty(IDataEntityType xBillDt, String entryEntity) {
        Map<String, List<String>> dateRangeItems = getAllDateRangeItemsMap(xBillDt.getName(), entryEntity);
        return getEnableProperty(xBillDt, entryEntity, dateRangeItems);
    }

    /**
     * Entry fields flagged canenable, plus the entry's date ranges tied to any of them, matched to
     * the entry exactly as getCanLogProperty does.
     */
    public static String[] getEnableProperty(IDataEntityType xBillDt, String entryEntity, Map<String, List<String>> dateRangeItems) {
        DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xBillDt);
        if (mappingEntitys != null && mappingEntitys.size() >= 1) {
            ArrayList<String> arPropName = new ArrayList<>();
            LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "mpscmm-msbd-changemodel");

            for (DynamicObject mappingEntity : mappingEntitys) {
                String targetField = mappingEntity.getString("targetfield");
                String targetFieldname = mappingEntity.getString("targetfieldname");
                Boolean canEnable = mappingEntity.getBoolean("canenable");
                String[] targetItems = targetFieldname.split("\\.");
                List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
                EntityType xBillEntryType = getChildEntitiesByAlias(xBillentryEntitys, targetItems[0]);
                if (xBillEntryType != null && (targetItems.length == 2 || targetItems.length == 3) && (headTitle == null || !headTitle.containsValue(targetItems[0])) && entryEntity.equalsIgnoreCase(xBillEntryType.getName())) {
                    if (targetItems.length == 3) {
                        if (xBillEntryType.getClass() != EntryType.class && xBillEntryType.getClass() != SubEntryType.class) {
                            continue;
                        }

                        DataEntityPropertyCollection entryProps = xBillEntryType.getProperties();
                        IDataEntityProperty targetProp = entryProps.get(mappingEntity.getString("targetfield"));
                        if (!(targetProp instanceof DateProp) && !(targetProp instanceof DateTimeProp)) {
                            continue;
                        }
                    }

                    if (canEnable) {
                        arPropName.add(targetField);
                    }
                }
            }

            if (dateRangeItems != null) {
                for (Map.Entry<String, List<String>> item : dateRangeItems.entrySet()) {
                    String dateRange = item.getKey();
                    if (item.getValue() != null && item.getValue().size() == 2) {
                        String dateRangeStart = item.getValue().get(0);
                        String dateRangeEnd = item.getValue().get(1);
                        if (arPropName.contains(dateRangeStart) || arPropName.contains(dateRangeEnd)) {
                            arPropName.add(dateRange);
                        }
                    }
                }
            }

            return arPropName.toArray(new String[0]);
        } else {
            return null;
        }
    }

    /**
     * Loads the entry's date ranges and delegates.
     */
    public static String[] getUnEnableProperty(IDataEntityType xBillDt, String entryEntity) {
        Map<String, List<String>> dateRangeItems = getAllDateRangeItemsMap(xBillDt.getName(), entryEntity);
        return getUnEnableProperty(xBillDt, entryEntity, dateRangeItems);
    }

    /**
     * Entry fields whose canenable is false, plus the date ranges linked to them, matched in the
     * same way as the enable list.
     */
    public static String[] getUnEnableProperty(IDataEntityType xBillDt, String entryEntity, Map<String, List<String>> dateRangeItems) {
        DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xBillDt);
        if (mappingEntitys != null && mappingEntitys.size() >= 1) {
            ArrayList<String> arPropName = new ArrayList<>();
            LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "mpscmm-msbd-changemodel");

            for (DynamicObject mappingEntity : mappingEntitys) {
                String targetField = mappingEntity.getString("targetfield");
                String targetFieldname = mappingEntity.getString("targetfieldname");
                Boolean canEnable = mappingEntity.getBoolean("canenable");
                String[] targetItems = targetFieldname.split("\\.");
                List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
                EntityType xBillEntryType = getChildEntitiesByAlias(xBillentryEntitys, targetItems[0]);
                if (xBillEntryType != null && (targetItems.length == 2 || targetItems.length == 3) && (headTitle == null || !headTitle.containsValue(targetItems[0])) && entryEntity.equalsIgnoreCase(xBillEntryType.getName())) {
                    if (targetItems.length == 3) {
                        if (xBillEntryType.getClass() != EntryType.class && xBillEntryType.getClass() != SubEntryType.class) {
                            continue;
                        }

                        DataEntityPropertyCollection entryProps = xBillEntryType.getProperties();
                        IDataEntityProperty targetProp = entryProps.get(mappingEntity.getString("targetfield"));
                        if (!(targetProp instanceof DateProp) && !(targetProp instanceof DateTimeProp)) {
                            continue;
                        }
                    }

                    if (!canEnable) {
                        arPropName.add(targetField);
                    }
                }
            }

            if (dateRangeItems != null) {
                for (Map.Entry<String, List<String>> item : dateRangeItems.entrySet()) {
                    String dateRange = item.getKey();
                    if (item.getValue() != null && item.getValue().size() == 2) {
                        String dateRangeStart = item.getValue().get(0);
                        String dateRangeEnd = item.getValue().get(1);
                        if (arPropName.contains(dateRangeStart) || arPropName.contains(dateRangeEnd)) {
                            arPropName.add(dateRange);
                        }
                    }
                }
            }

            return arPropName.toArray(new String[0]);
        } else {
            return null;
        }
    }

    /**
     * Walks the collection properties depth first and returns every entity item type, with each
     * parent placed before its own children. Example: entry A with sub entry B, followed by entry
     * C, gives [A, B, C].
     */
    public static List<EntityType> getChildEntities(IDataEntityType entityType) {
        List<EntityType> childEntities = new ArrayList<>();

        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof ICollectionProperty) {
                ICollectionProperty collProp = (ICollectionProperty)property;
                if (collProp.getItemType() instanceof EntityType) {
                    EntityType childEntity = (EntityType)collProp.getItemType();
                    childEntities.add(childEntity);
                    childEntities.addAll(getChildEntities(childEntity));
                }
            }
        }

        return childEntities;
    }

    /**
     * Returns the first child entity whose display name contains alias in any language, or null
     * when alias is null or nothing matches. When names overlap, list order decides.
     */
    public static EntityType getChildEntitiesByAlias(List<EntityType> childEntities, String alias) {
        for (EntityType childEntity : childEntities) {
            LocaleString childEntityDisName = childEntity.getDisplayName();
            if (alias != null && childEntityDisName != null && childEntityDisName.containsValue(alias)) {
                return childEntity;
            }
        }

        return null;
    }

    /**
     * Reads the runtime form metadata to find its entity and then that entity's items. With a null
     * entryEntity it returns header date ranges, meaning those with a blank parent id; otherwise
     * it returns the date ranges directly inside the matching entry. Metadata errors are logged
     * and whatever was gathered is returned, so the result is never null.
     */
    public static List<DateRangeField> getAllDateRangeItems(String formId, String entryEntity) {
        List<DateRangeField> dateRangeItems = new ArrayList<>(16);
        if (StringUtils.isBlank(formId)) {
            return dateRangeItems;
        } else {
            try {
                FormMetadata formMetadata = (FormMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
                String entityId = formMetadata.getEntityId();
                EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
                if (entryEntity == null) {
                    for (EntityItem item : entityMetadata.getItems()) {
                        if (item instanceof DateRangeField && StringUtils.isBlank(item.getParentId())) {
                            dateRangeItems.add((DateRangeField)item);
                        }
                    }
                } else {
                    for (EntityItem item : entityMetadata.getItems()) {
                        if (item instanceof EntryEntity && entryEntity.equals(item.getKey())) {
                            for (EntityItem entryItem : ((EntryEntity)item).getItems()) {
                                if (entryItem instanceof DateRangeField) {
                                    dateRangeItems.add((DateRangeField)entryItem);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }

            return dateRangeItems;
        }
    }

    /**
     * Map form of the same lookup: each date-range key maps to its start and end field keys. A
     * blank form id or a metadata error gives an empty map, never null.
     */
    public static Map<String, List<String>> getAllDateRangeItemsMap(String formId, String entryEntity) {
        Map<String, List<String>> dateRangeItems = new HashMap<>(8);
        if (StringUtils.isBlank(formId)) {
            return dateRangeItems;
        } else {
            try {
                String entityId = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
                EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
                if (entryEntity == null) {
                    for (EntityItem item : entityMetadata.getItems()) {
                        if (item instanceof DateRangeField && StringUtils.isBlank(item.getParentId())) {
                            DateRangeField dateRangeField = (DateRangeField)item;
                            List<String> list = new ArrayList<>();
                            list.add(dateRangeField.getStartDateFieldKey());
                            list.add(dateRangeField.getEndDateFieldKey());
                            dateRangeItems.put(dateRangeField.getKey(), list);
                        }
                    }
                } else {
                    for (EntityItem item : entityMetadata.getItems()) {
                        if (item instanceof EntryEntity && entryEntity.equals(item.getKey())) {
                            for (EntityItem entryItem : ((EntryEntity)item).getItems()) {
                                if (entryItem instanceof DateRangeField) {
                                    DateRangeField dateRangeField = (DateRangeField)entryItem;
                                    List<String> list = new ArrayList<>();
                                    list.add(dateRangeField.getStartDateFieldKey());
                                    list.add(dateRangeField.getEndDateFieldKey());
                                    dateRangeItems.put(dateRangeField.getKey(), list);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }

            return dateRangeItems;
        }
    }

    /**
     * Combines header and entry date ranges into one map. A key that appears more than once keeps
     * the pair that was read last.
     */
    public static Map<String, List<String>> getAllDateRangeItems(String formId) {
        Map<String, List<String>> dateRangeItems = new HashMap<>(8);
        if (StringUtils.isBlank(formId)) {
            return dateRangeItems;
        } else {
            try {
                FormMetadata formMetadata = (FormMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
                String entityId = formMetadata.getEntityId();
                EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);

                for (EntityItem item : entityMetadata.getItems()) {
                    if (item instanceof DateRangeField) {
                        if (StringUtils.isBlank(item.getParentId())) {
                            DateRangeField dateRangeField = (DateRangeField)item;
                            List<String> list = new ArrayList<>();
                            list.add(dateRangeField.getStartDateFieldKey());
                            list.add(dateRangeField.getEndDateFieldKey());
                            dateRangeItems.put(dateRangeField.getKey(), list);
                        }
                        continue;
                    }

                    if (item instanceof EntryEntity) {
                        for (EntityItem entryItem : ((EntryEntity)item).getItems()) {
                            if (entryItem instanceof DateRangeField) {
                                DateRangeField dateRangeField = (DateRangeField)entryItem;
                                List<String> list = new ArrayList<>();
                                list.add(dateRangeField.getStartDateFieldKey());
                                list.add(dateRangeField.getEndDateFieldKey());
                                dateRangeItems.put(dateRangeField.getKey(), list);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }

            return dateRangeItems;
        }
    }

    /**
     * Returns the class names of the model's enabled plugin rows that have a class name. It
     * returns null rather than an empty array when the model is missing or no row qualifies, which
     * callers test as having no plugins.
     */
    public static String[] getChangeService(DynamicObject changeModel) {
        if (CommonUtils.isNull(changeModel)) {
            return null;
        } else {
            DynamicObjectCollection plugins = changeModel.getDynamicObjectCollection("pluginentity");
            if (CommonUtils.isNull(plugins)) {
                return null;
            } else {
                ArrayList<String> res = new ArrayList<>();

                for (DynamicObject plugin : plugins) {
                    Boolean pluginenable = plugin.getBoolean("pluginenable");
                    String classname = plugin.getString("classname");
                    if (pluginenable && !CommonUtils.isNull(classname)) {
                        res.add(classname);
                    }
                }

                if (res.size() == 0) {
                    return null;
                }

                return res.toArray(new String[res.size()]);
            }
        }
    }

    /**
     * Joins the header enable list and the writeback list without removing duplicates, so a field
     * flagged both ways appears twice. It returns null when both lists are empty.
     */
    public static String[] getAllWritebackProperty(IDataEntityType xbillDt) {
        String[] enablePropertys = getEnableProperty(xbillDt);
        String[] canwritebackPropertys = getCanWritebackProperty(xbillDt);
        ArrayList<String> allwritebackPropertys = new ArrayList<>();
        if (enablePropertys != null && enablePropertys.length > 0) {
            Collections.addAll(allwritebackPropertys, enablePropertys);
        }

        if (canwritebackPropertys != null && canwritebackPropertys.length > 0) {
            Collections.addAll(allwritebackPropertys, canwritebackPropertys);
        }

        return allwritebackPropertys != null && allwritebackPropertys.size() > 0 ? allwritebackPropertys.toArray(new String[0]) : null;
    }

    /**
     * Entry version of the joined writeback list, following the same duplicate and null rules.
     */
    public static String[] getAllWritebackProperty(IDataEntityType xBillDt, String entryEntity) {
        String[] enablePropertys = getEnableProperty(xBillDt, entryEntity);
        String[] canwritebackPropertys = getCanWritebackProperty(xBillDt, entryEntity);
        ArrayList<String> allwritebackPropertys = new ArrayList<>();
        if (enablePropertys != null && enablePropertys.length > 0) {
            Collections.addAll(allwritebackPropertys, enablePropertys);
        }

        if (canwritebackPropertys != null && canwritebackPropertys.length > 0) {
            Collections.addAll(allwritebackPropertys, canwritebackPropertys);
        }

        return allwritebackPropertys != null && allwritebackPropertys.size() > 0 ? allwritebackPropertys.toArray(new String[0]) : null;
    }

    /**
     * Resolves, per entry key, the map of entry, toolbar, button, changetype and srcid keys.
     * Configured plugins take precedence, and later plugins override the same entry key; otherwise
     * custom parameters are used, then a default plugin chosen by change-bill id, then hard-coded
     * defaults. A null model gives an empty map.
     */
    public static Map<String, Map<String, String>> getXBillEntryAndOp(DynamicObject changeModel) {
        Map<String, Map<String, String>> result = new HashMap<>(4);
        if (changeModel == null) {
            return result;
        } else {
            String[] plugins = getChangeService(changeModel);
            if (plugins != null && plugins.length != 0) {
                for (String plugin : plugins) {
                    try {
                        // Each plugin needs a public no-argument constructor and a public
                        // no-argument getXBillEntryAndOp. Any reflection failure aborts the whole
                        // lookup with KDBizException.
                        Class<?> pluginClass = Class.forName(plugin);
                        Method pluginMethod = pluginClass.getMethod("getXBillEntryAndOp");
                        Object returnValue = pluginMethod.invoke(pluginClass.newInstance());
                        if (returnValue instanceof Map) {
                            result.putAll((Map)returnValue);
                        }
                    } catch (Exception e) {
                        String errMsg = ResManager.loadKDString("变更方案“插件”配置不正确，请检查。", "ChangeModelHelper_1", "mpscmm-msbd-changemodel");
                        throw new KDBizException(errMsg);
                    }
                }

                return result;
            } else {
                // Custom parameters are used only when no plugin is configured; a null or empty
                // result moves on to the next fallback.
                result = getXBillEntryAndOpFromCustpama(changeModel);
                if (result == null || result.size() == 0) {
                    String xBillEntiyId = "";
                    if (changeModel.getDynamicObject("xbill") != null && changeModel.getDynamicObject("xbill").getPkValue() != null) {
                        xBillEntiyId = (String)changeModel.getDynamicObject("xbill").getPkValue();
                    }

                    // The default-plugin step only logs its errors and returns an empty map, so a
                    // failure there still ends in the hard-coded defaults.
                    result = getXBillEntryAndOpByDefaultPlugin(xBillEntiyId);
                    if (result == null || result.isEmpty()) {
                        result = getXBillEntryAndOpDefault(xBillEntiyId);
                    }
                }

                return result;
            }
        }
    }

    /**
     * Gathers extra field sets from each plugin's getXBillEnablePropertyList(DynamicObject), using
     * the configured plugins or, when none exist, the default class for the change-bill entity.
     * When that class is empty it is skipped, giving an empty map. Any reflection failure raises
     * KDBizException.
     */
    private static Map<String, Set<String>> getXBillEnablePropertyList(DynamicObject xBill) {
        Map<String, Set<String>> result = new HashMap<>(4);
        if (xBill == null) {
            return result;
        } else {
            DynamicObject changeModel = getChangeModel4XBill(xBill.getDataEntityType().getName());
            String[] plugins = getChangeService(changeModel);
            if (plugins == null || plugins.length == 0) {
                String xBillEntiyId = "";
                if (changeModel != null && changeModel.getDynamicObject("xbill") != null && changeModel.getDynamicObject("xbill").getPkValue() != null) {
                    xBillEntiyId = (String)changeModel.getDynamicObject("xbill").getPkValue();
                }

                plugins = getXBillEnableFieldListByDefaultPlugin(xBillEntiyId);
            }

            for (String plugin : plugins) {
                try {
                    if (!StringUtils.isEmpty(plugin)) {
                        Class<?> pluginClass = Class.forName(plugin);
                        Method pluginMethod = pluginClass.getMethod("getXBillEnablePropertyList", DynamicObject.class);
                        Object returnValue = pluginMethod.invoke(pluginClass.newInstance(), xBill);
                        if (returnValue instanceof Map) {
                            result.putAll((Map)returnValue);
                        }
                    }
                } catch (Exception e) {
                    String errMsg = ResManager.loadKDString("变更方案“插件”配置不正确，请检查。", "ChangeModelHelper_1", "mpscmm-msbd-changemodel");
                    throw new KDBizException(errMsg);
                }
            }

            return result;
        }
    }

    /**
     * Combines the metadata enable and unenable lists for one entry with the unenable set the
     * plugins report for this bill. Example: enable [qty, price], unenable [note] and plugin set
     * {price} give enable [qty] and unenable [note, price].
     */
    public static Map<String, String[]> calculateEnableFieldIntersection(IDataEntityType dt, String entryEntity, Map<String, List<String>> allDateRangeItems, DynamicObject dataEntity) {
        String[] unEnablePropertys = getUnEnableProperty(dt, entryEntity, allDateRangeItems);
        String[] enablePropertys = getEnableProperty(dt, entryEntity, allDateRangeItems);
        Map<String, Set<String>> xBillEnableFieldListMap = getXBillEnablePropertyList(dataEntity);
        Set<String> unEnableFieldSet = xBillEnableFieldListMap.get("unenable");
        // When the plugins lock nothing, the arrays are returned as computed, so either value may
        // be null.
        if (CollectionUtils.isEmpty(unEnableFieldSet)) {
            Map<String, String[]> result = new HashMap<>(2);
            result.put("enable", enablePropertys);
            result.put("unenable", unEnablePropertys);
            return result;
        } else {
            List<String> unEnablePropertyList = unEnablePropertys == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(unEnablePropertys));
            List<String> enablePropertyList = enablePropertys == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(enablePropertys));
            enablePropertyList = enablePropertyList.stream().filter((e) -> {
                return !unEnableFieldSet.contains(e);
            }).collect(Collectors.toList());
            // Plugin fields are added without checking for duplicates, so a field already marked
            // unenable can appear twice.
            unEnablePropertyList.addAll(unEnableFieldSet);
            Map<String, String[]> result = new HashMap<>(2);
            result.put("enable", enablePropertyList.toArray(new String[0]));
            result.put("unenable", unEnablePropertyList.toArray(new String[0]));
            return result;
        }
    }

    /**
     * Chooses a built-in change-service class by change-bill entity id and calls its
     * getXBillEntryAndOp. An unknown id gives an empty map, and reflection errors are only logged.
     */
    private static Map<String, Map<String, String>> getXBillEntryAndOpByDefaultPlugin(String xBillEntiyId) {
        Map<String, Map<String, String>> result = new HashMap<>(4);
        String plugin = "";
        switch (xBillEntiyId) {
            case "conm_xpurcontract":
                plugin = "kd.scmc.conm.business.service.XPurContractChangeService";
                break;
            case "pm_xpurplanbill":
                plugin = "kd.scmc.pm.business.service.XPurPlanBillChangeService";
                break;
            case "sctm_xscpo":
                plugin = "kd.scmc.sctm.business.service.XScPoChangeService";
                break;
            case "mscon_xperformplanin":
                plugin = "kd.conc.conp.business.service.XInPerformBillChangeService";
                break;
            case "sm_xssalorder":
                plugin = "kd.scmc.sm.business.service.XSalOrderBillChangeService";
                break;
            case "pm_xspurorderbill":
                plugin = "kd.scmc.pm.business.service.XPurOrderBillChangeService";
                break;
            case "mscon_xperformplanout":
                plugin = "kd.conc.conp.business.service.XOutPerformBillChangeService";
                break;
            case "conm_xsalcontract":
                plugin = "kd.scmc.conm.business.service.XSalContractChangeService";
                break;
            case "pm_xpurapplybill":
                plugin = "kd.scmc.pm.business.service.XPurApplyBillChangeService";
                break;
            default:
                break;
        }

        if (StringUtils.isNotEmpty(plugin)) {
            try {
                Class<?> pluginClass = Class.forName(plugin);
                Method pluginMethod = pluginClass.getMethod("getXBillEntryAndOp");
                Object returnValue = pluginMethod.invoke(pluginClass.newInstance());
                if (returnValue instanceof Map) {
                    result = (Map)returnValue;
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        return result;
    }

    /**
     * Always returns a one-element array; for ids other than the two listed the element is the
     * empty string, which getXBillEnablePropertyList skips.
     */
    private static String[] getXBillEnableFieldListByDefaultPlugin(String xBillEntiyId) {
        String plugin = "";
        switch (xBillEntiyId) {
            case "sm_xssalorder":
                plugin = "kd.scmc.sm.business.service.XSalOrderBillChangeService";
                break;
            case "pm_xspurorderbill":
                plugin = "kd.scmc.pm.business.service.XPurOrderBillChangeService";
                break;
            default:
                break;
        }

        return new String[]{plugin};
    }

    /**
     * Hard-coded fallback that returns one entry map keyed by its entity value. Example:
     * sm_xssalorder gives billentry with entrychangetype and entrysrcid, the two performance-plan
     * bills give objectentry with their own toolbar and button keys, and any other id gives
     * billentry with billentrychangetype and billentrysrcid.
     */
    private static Map<String, Map<String, String>> getXBillEntryAndOpDefault(String xBillEntiyId) {
        Map<String, Map<String, String>> result = new HashMap<>(4);
        Map<String, String> value = new HashMap<>(4);
        if (!"pm_xpurplanbill".equals(xBillEntiyId) && !"sctm_xscpo".equals(xBillEntiyId) && !"sm_xssalorder".equals(xBillEntiyId) && !"pm_xspurorderbill".equals(xBillEntiyId) && !"pm_xpurapplybill".equals(xBillEntiyId)) {
            if (!"mscon_xperformplanin".equals(xBillEntiyId) && !"mscon_xperformplanout".equals(xBillEntiyId)) {
                value.put("entity", "billentry");
                value.put("entry_toolbar", "tbmainentry");
                value.put("btn_add", "addrow");
                value.put("btn_delete", "deleterow");
                value.put("btn_modify", "modifyrow");
                value.put("changetype", "billentrychangetype");
                value.put("srcid", "billentrysrcid");
            } else {
                value.put("entity", "objectentry");
                value.put("entry_toolbar", "advcontoolbarap3");
                value.put("btn_add", "advconbaritemap4");
                value.put("btn_delete", "advconbaritemap5");
                value.put("btn_modify", "modifyrow");
                value.put("changetype", "objectentrychangetype");
                value.put("srcid", "objectentrysrcid");
            }
        } else {
            value.put("entity", "billentry");
            value.put("entry_toolbar", "tbmainentry");
            value.put("btn_add", "addrow");
            value.put("btn_delete", "deleterow");
            value.put("btn_modify", "modifyrow");
            value.put("changetype", "entrychangetype");
            value.put("srcid", "entrysrcid");
        }

        result.put(value.get("entity"), value);
        return result;
    }

    /**
     * Fills in, in place, keys missing or null in the maps from getXBillEntryAndOp with values
     * from the custom parameters. Plugin values are never replaced, and entries that appear only
     * in the custom parameters are not added.
     */
    public static Map<String, Map<String, String>> getAllXBillInfoMapping(DynamicObject changeModel) {
        if (changeModel == null) {
            return null;
        } else {
            Map<String, Map<String, String>> entryAndOp = getXBillEntryAndOp(changeModel);
            Map<String, Map<String, String>> entryAndOpCusparam = getXBillEntryAndOpFromCustpama(changeModel);
            Iterator<Map.Entry<String, Map<String, String>>> entryAndOpIt = entryAndOp.entrySet().iterator();
            if (entryAndOpCusparam == null) {
                return entryAndOp;
            } else {
                // custom parameters only fill values the plugins left empty
                while(entryAndOpIt.hasNext()) {
                    Map.Entry<String, Map<String, String>> pluginMapRow = entryAndOpIt.next();
                    if (pluginMapRow != null) {
                        Map<String, String> pluginMap = pluginMapRow.getValue();
                        Map<String, String> cusParamMap = entryAndOpCusparam.get(pluginMapRow.getKey());
                        if (cusParamMap != null) {
                            Iterator<Map.Entry<String, String>> cusParamMapIt = cusParamMap.entrySet().iterator();

                            while(cusParamMapIt.hasNext()) {
                                Map.Entry<String, String> cusParamRow = cusParamMapIt.next();
                                if (cusParamRow != null && pluginMap.get(cusParamRow.getKey()) == null && cusParamRow.getValue() != null) {
                                    pluginMap.put(cusParamRow.getKey(), cusParamRow.getValue());
                                }
                            }
                        }
                    }
                }

                return entryAndOp;
            }
        }
    }

    /**
     * Parses customparameter_tag as a list of maps, each with a name naming a change-bill child
     * entity (compared ignoring case) and a val holding a JSON object of keys. It returns null
     * when the tag is empty, and any parse or type failure becomes KDBizException.
     */
    public static Map<String, Map<String, String>> getXBillEntryAndOpFromCustpama(DynamicObject changeModel) {
        String customparameter = changeModel.getString("customparameter_tag");
        if (customparameter != null && !customparameter.isEmpty()) {
            String xbilldtstr = "";
            if (changeModel.getDynamicObject("xbill") != null && changeModel.getDynamicObject("xbill").getPkValue() != null) {
                xbilldtstr = (String)changeModel.getDynamicObject("xbill").getPkValue();
            }

            EntityType xBillDt = MetadataServiceHelper.getDataEntityType(xbilldtstr);
            List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
            List<Map<String, String>> customparameters = new ArrayList<>(16);

            try {
                // The inner KDBizException is caught again by the outer handler and replaced with
                // the same localized message, so callers see a single error type.
                customparameters = SerializationUtils.fromJsonString(customparameter, customparameters.getClass());
                Map<String, Map<String, String>> result = new HashMap<>();

                for (Map<String, String> map : customparameters) {
                    for (EntityType xBillentryEntity : xBillentryEntitys) {
                        if (xBillentryEntity.getName().equalsIgnoreCase(map.get("name"))) {
                            try {
                                Map<String, String> propertymapping = SerializationUtils.fromJsonString(map.get("val"), Map.class);
                                // Blank values are removed first, so a key sent as an empty string
                                // counts as absent and cannot blank a plugin value in
                                // getAllXBillInfoMapping.
                                propertymapping.entrySet().removeIf((entry) -> {
                                    return StringUtils.isEmpty(entry.getValue());
                                });
                                // A map is kept when it has two or more keys, or a single key
                                // other than entity. Example: {"entity":"billentry"} alone is
                                // dropped, while {"srcid":"entrysrcid"} is kept.
                                if (propertymapping.size() <= 1 && (propertymapping.size() != 1 || propertymapping.containsKey("entity"))) {
                                    continue;
                                }

                                result.put(map.get("name"), propertymapping);
                            } catch (Exception ee) {
                                String errMsg = ResManager.loadKDString("变更方案“自定义参数”配置不正确，请检查。", "ChangeModelHelper_2", "mpscmm-msbd-changemodel");
                                throw new KDBizException(errMsg);
                            }
                        }
                    }
                }

                return result;
            } catch (Exception ee) {
                String errMsg = ResManager.loadKDString("变更方案“自定义参数”配置不正确，请检查。", "ChangeModelHelper_2", "mpscmm-msbd-changemodel");
                throw new KDBizException(errMsg);
            }
        } else {
            return null;
        }
    }

    /**
     * Calls methodName(DynamicObject) on a new instance of each enabled plugin in order.
     * Exceptions, including a plugin that lacks the method, are printed and the loop moves on, so
     * a missing hook does no harm. When there are no plugins nothing happens.
     */
    public static void excutePluginMethod(DynamicObject changeModel, String methodName, DynamicObject arg) {
        String[] plugins = getChangeService(changeModel);
        if (plugins != null && plugins.length != 0) {
            for (String plugin : plugins) {
                try {
                    Class<?> pluginClass = Class.forName(plugin);
                    Method pluginMethod = pluginClass.getMethod(methodName, DynamicObject.class);
                    pluginMethod.invoke(pluginClass.newInstance(), arg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Returns the xbilltype primary key of the first billtypeentity row whose srcbilltype equals
     * srcBillTypeID. A matching row with no xbilltype is passed over, and 0 comes back when the
     * model is null, the id is null or not positive, or no row matches.
     */
    public static Long getXBillTypeIDFromChangeModel(DynamicObject changeModelDO, Long srcBillTypeID) {
        Long targetXBillTypeID = 0L;
        if (changeModelDO != null && srcBillTypeID != null && srcBillTypeID > 0L) {
            DynamicObjectCollection billTypeEntryCol = changeModelDO.getDynamicObjectCollection("billtypeentity");
            if (billTypeEntryCol != null && billTypeEntryCol.size() > 0) {
                for (DynamicObject billTypeEntryDO : billTypeEntryCol) {
                    if (billTypeEntryDO.getDynamicObject("srcbilltype") != null) {
                        Long entrySrcBillTypeID = (Long)billTypeEntryDO.getDynamicObject("srcbilltype").getPkValue();
                        if (srcBillTypeID.longValue() == entrySrcBillTypeID.longValue() && billTypeEntryDO.getDynamicObject("xbilltype") != null) {
                            targetXBillTypeID = (Long)billTypeEntryDO.getDynamicObject("xbilltype").getPkValue();
                            break;
                        }
                    }
                }

                return targetXBillTypeID;
            } else {
                return targetXBillTypeID;
            }
        } else {
            return targetXBillTypeID;
        }
    }

    /**
     * Parses the JSON into a FilterCondition, binds it to the srcType entity, and returns the
     * built FilterBuilder. An empty string gives null.
     */
    public static FilterBuilder convertStringToQFilter(String runcondition, String srcType) {
        if (kd.bos.util.StringUtils.isNotEmpty(runcondition)) {
            FilterCondition condition = SerializationUtils.fromJsonString(runcondition, FilterCondition.class);
            condition.createMetaData();
            FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(srcType), condition);
            fb.buildFilter();
            return fb;
        } else {
            return null;
        }
    }

    /**
     * Returns a one-entry map from the model id to [filter builder, area description in the
     * current language], or to null when the model has no area condition. It returns null when the
     * model cannot be loaded.
     */
    public static Map<Long, List<Object>> getAreaConditionArray(Long changeModel, String srcType) {
        DynamicObject changemodel = BusinessDataServiceHelper.loadSingleFromCache(changeModel, "plat_changemodel");
        String runcondition = "";
        String runconditionDesc = "";
        Map<Long, List<Object>> areaFilterMap = new HashMap<>();
        if (changemodel != null) {
            runcondition = changemodel.getString("areaconditionjson");
            // The description is read through the current language, so a language with no text
            // gives whatever getItem returns for it.
            runconditionDesc = changemodel.getLocaleString("mul_areaconditiondesc").getItem(Lang.get().toString());
            FilterBuilder fb = convertStringToQFilter(runcondition, srcType);
            List<Object> filterlist = new ArrayList<>(2);
            if (fb != null) {
                filterlist.add(fb);
                filterlist.add(runconditionDesc);
                areaFilterMap.put(changeModel, filterlist);
            } else {
                areaFilterMap.put(changeModel, null);
            }

            return areaFilterMap;
        } else {
            return null;
        }
    }

    /**
     * Deserializes a ConditionValidation through a binder that knows only that type. When
     * Description or Message did not come through as a LocaleString but the JSON holds plain
     * non-blank text, that text is wrapped into one.
     */
    public static ConditionValidation convertStringToValidate(String validconditionjson) {
        if (kd.bos.util.StringUtils.isNotEmpty(validconditionjson)) {
            List<IDataEntityType> dTypes = new ArrayList<>();
            dTypes.add(DataEntityType.getDataEntityType(ConditionValidation.class));
            ListDcxmlBinder binder = new ListDcxmlBinder(false, dTypes);
            Map<String, Object> parameter = SerializationUtils.fromJsonString(validconditionjson, Map.class);
            DcJsonSerializer ds = new DcJsonSerializer(binder);
            ds.setIsLocaleValueFull(true);
            ConditionValidation validation = (ConditionValidation)ds.deserializeFromMap(parameter, null);
            if (validation.getDescription() == null && StringUtils.isNotBlank(parameter.get("Description")) && parameter.get("Description") instanceof String) {
                validation.setDescription(new LocaleString((String)parameter.get("Description")));
            }

            if (validation.getMessage() == null && StringUtils.isNotBlank(parameter.get("Message")) && parameter.get("Message") instanceof String) {
                validation.setMessage(new LocaleString((String)parameter.get("Message")));
            }

            return validation;
        } else {
            return null;
        }
    }

    /**
     * Turns every validentity row of the change bill's model into a validation and keeps only
     * those that parsed and are enabled. It returns null when no model exists and an empty list
     * when none qualify.
     */
    public static List<ConditionValidation> getValidConditionList(String xBillEntiyId) {
        DynamicObject changmodel = getChangeModel4XBill(xBillEntiyId);
        if (changmodel != null) {
            DynamicObjectCollection validcol = changmodel.getDynamicObjectCollection("validentity");
            List<ConditionValidation> vallist = new ArrayList<>();

            for (DynamicObject valid : validcol) {
                ConditionValidation validation = convertStringToValidate(valid.getString("validconditionjson_tag"));
                if (validation != null && validation.getEnabled()) {
                    vallist.add(validation);
                }
            }

            return vallist;
        } else {
            return null;
        }
    }

    public static List<ConditionValidation> getValidConditionList(String xBillEntiyId, String opkey) {
        DynamicObject changmodel = getChangeModel4XBill(xBillEntiyId);
        if (changmodel != null) {
            String validoptype = changmodel.getString("validoptype");
            // The operation match is a substring test on validoptype, so an opkey that is part of
            // a longer stored key also matches. When nothing matches, the method returns null, not
            // an empty list.
            if (StringUtils.isNotEmpty(validoptype) && validoptype.contains(opkey)) {
                DynamicObjectCollection validcol = changmodel.getDynamicObjectCollection("validentity");
                List<ConditionValidation> vallist = new ArrayList<>();

                for (DynamicObject valid : validcol) {
                    ConditionValidation validation = convertStringToValidate(valid.getString("validconditionjson_tag"));
                    if (validation != null && validation.getEnabled()) {
                        vallist.add(validation);
                    }
                }

                return vallist;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Finds the model through the change-bill entity name and returns its mappingentity rows. It
     * returns null for a null type or a missing model, which every list method above turns into a
     * null result.
     */
    private static DynamicObjectCollection getMappingColFromXBillDT(IDataEntityType xBillDt) {
        if (xBillDt == null) {
            return null;
        } else {
            DynamicObject changeModel = getChangeModel4XBill(xBillDt.getName());
            if (changeModel == null) {
                return null;
            } else {
                return changeModel.getDynamicObjectCollection("mappingentity");
            }
        }
    }

}
