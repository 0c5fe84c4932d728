/*
 * Applies a change bill to its source bill when the "bizvalid" operation ends its transaction,
 * then brings attachments, the change record and the change log up to date. onPreparePropertys and
 * onAddValidators get the operation ready by adding the fields to load and the condition
 * validators set in the change model. endOperationTransaction reloads each change bill and loads
 * its source bill. It raises the version or sub-version, copies the write-back head fields and
 * applies UPDATE, CANCEL and ADDNEW entry rows, including one level of sub-entry rows. All changed
 * source bills are saved in one batch, and a second loop over the same change bills then syncs
 * attachment rows, sets the change record to valid, writes the change log and copies attachment
 * panels. Both loops share maps keyed by change bill id, and a per-form cache of attachment panel
 * keys.
 */
package kd.mpscmm.msbd.changemodel.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.validate.ConditionValidator;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.AttachmentsHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.UpBillEnableWBSaveHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.XlogDirector;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.AbstractXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.ChangeXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.AbstractBillComparator;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.ChangeBillComparator;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizValidStatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description : BOS变更方案业务生效处理器
 */
@SdkDeprecated
public class XBillBizValidOp extends AbstractOperationServicePlugIn {

    /**
     * Used for the timing lines (begin, head copy done, entry copy done, total cost), for per-bill
     * trace lines and for swallowed version-parse and attachment errors.
     */
    private static final Log LOGGER = LogFactory.getLog(XBillBizValidOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The platform loads only the fields named here on the operation's entities. These are the
        // source entity and id, the change bill number, the valid status, the row-cancel flag and
        // the creator, which becomes the source bill's changer.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("sourcebillentity");
        e.getFieldKeys().add("sourcebillid");
        e.getFieldKeys().add("changebillno");
        e.getFieldKeys().add("xvalidstatus");
        e.getFieldKeys().add("rowcancel");
        e.getFieldKeys().add("creator");
    }

    /**
     * 服务端自定义增加校验
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // For each condition validation the change model defines for this bill entity and the
        // current operation key, wraps it in its own ConditionValidator. Nothing is added when
        // billEntityType is null or the helper returns null or an empty list.
        super.onAddValidators(e);
        if (billEntityType != null) {
            // The operation key is read from the operation metadata map, so the validators are
            // looked up per operation, not per entity only.
            String opkey = (String) operateMeta.get("key");
            List<ConditionValidation> vallist = ChangeModelHelper.getValidConditionList(billEntityType.getName(), opkey);
            if (vallist != null && vallist.size() > 0) {
                for (int i = 0; i < vallist.size(); i++) {
                    ConditionValidator conditionValidator = new ConditionValidator();
                    conditionValidator.setValidation(vallist.get(i).createValidate());
                    e.addValidator(conditionValidator);
                }
            }
        }
    }

    /**
     * 事务中进行原单更新
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs only for the "bizvalid" operation with at least one data entity. Every source bill
        // update is built in memory in the first loop and saved in one batch. Per-bill attachment
        // and log work runs only after that save.
        if ("bizvalid".equals(e.getOperationKey())
                && !CommonUtils.isNull(e.getDataEntities())) {
            // The start time serves both the head-copy timing inside the loop and the total cost
            // reported to metrics.
            Long beginTime = System.currentTimeMillis();
            LOGGER.info("BizValidPerformance--BeginTime: " + new Date(beginTime));
            DynamicObject[] bills = e.getDataEntities();
            // Caches attachment panel keys per form id across calls to handleChangeResumeAndXLog,
            // so each form's runtime metadata is read at most once per operation.
            Map<String, Set<String>> panelsMap = new HashMap<>(16);

            //获取变更方案
            DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(billEntityType.getName());
            //源单实体标识
            String sourcebillentity = changeModel.getString("srcbill.id");
            // Only change bills that pass every check in the loop get an entry here. Its values
            // are the exact set saved by the batch save, and a missing entry makes the second loop
            // skip that bill.
            Map<Long, DynamicObject> srcBillMap = new HashMap<>(4);
            // 反写前的源单, 变更日志按它与变更单比较差异
            Map<Long, DynamicObject> oldSrcBillMap = new HashMap<>(4);
            List<DynamicObject> xbills = new ArrayList<>(4);
            //遍历变更单
            for (DynamicObject bill : bills) {
                // 重新加载变更单数据包
                bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
                // Every reloaded bill is kept; one skipped below is skipped again in the attachment
                // and log steps.
                xbills.add(bill);
                if (CommonUtils.isNull(changeModel)) {
                    continue;
                }
                //源单ID
                long sourceBillId;
                // The source id field may hold a String or a number. A String is parsed, and a
                // non-numeric value throws NumberFormatException out of this method.
                if (bill.get("sourcebillid") instanceof String) {
                    sourceBillId = Long.parseLong(bill.getString("sourcebillid"));
                } else {
                    sourceBillId = bill.getLong("sourcebillid");
                }
                LOGGER.info("billId:" + bill.getPkValue() + "--sourceBillId:" + sourceBillId + "--sourcebillentity:" + sourcebillentity);

                //如果源单ID为空，忽略
                if (sourceBillId == 0L || sourcebillentity == null) {
                    continue;
                }
                //源单
                DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(sourceBillId, sourcebillentity);
                //如果源单为空，忽略
                if (CommonUtils.isNull(srcBill)) {
                    continue;
                }
                // A second, independent load is used instead of srcBill because srcBill is changed
                // in place below. Keeping this copy untouched lets the log comparison see the
                // values as they were before write-back.
                oldSrcBillMap.put(bill.getLong("id"), BusinessDataServiceHelper.loadSingle(sourceBillId, sourcebillentity));

                // With version updating on, the major version rises and the sub-version resets to
                // "1". Example: "3" becomes "4". Blank, "0" or values starting with "0." or "1."
                // count as "1", so "1.5" becomes "2". A value such as "2.3" fails to parse, is
                // logged, and newVersion stays 1.
                if (!changeModel.getBoolean("isnotupdateversion")) {
                    //处理单据版本
                    String version = srcBill.getString("version");
                    if (version == null || version.length() == 0 || version.equals("0")
                            || version.startsWith("0.") || version.startsWith("1.")) {
                        version = "1";
                    }
                    int newVersion = 1;
                    try {
                        newVersion = Integer.parseInt(version) + 1;
                    } catch (NumberFormatException ee) {
                        LOGGER.warn(ee);
                    }
                    srcBill.set("version", String.valueOf(newVersion));
                    srcBill.set("subversion", "1");
                } else {
                    //处理单据子版本
                    String subversion = srcBill.getString("subversion");
                    if (subversion == null || subversion.length() == 0 || subversion.equals("0")
                            || subversion.startsWith("0.") || subversion.startsWith("1.")) {
                        subversion = "1";
                    }
                    int newSubVersion = 1;
                    try {
                        newSubVersion = Integer.parseInt(subversion) + 1;
                    } catch (NumberFormatException ee) {
                        LOGGER.warn(ee);
                    }
                    srcBill.set("subversion", String.valueOf(newSubVersion));
                }
                // Marks the source bill as changed. The changer is the change bill's creator, and
                // the change date is the current server time.
                srcBill.set("changestatus", BizChangeStatusEnum.CHANGED.getValue());
                srcBill.set("changer", bill.getDynamicObject("creator"));
                srcBill.set("changedate", new Date(System.currentTimeMillis()));
                LOGGER.info("changestatus='C'--sourceBillId:" + sourceBillId + "--sourcebillentity:" + sourcebillentity
                        + "--billId:" + bill.getPkValue());
                //可反写的单据头字段
                String[] enablePropertys = ChangeModelHelper.getCanWritebackProperty(bill.getDynamicObjectType());

                DataEntityPropertyCollection headProps = srcBill.getDynamicObjectType().getProperties();

                // Large text fields are compared through their "_tag" companions, and the "_tag"
                // value is copied together with the main value. A field is written only when
                // CommonUtils.isRealChanged reports a difference, so unchanged fields are not
                // touched.
                for (String enableProperty : enablePropertys) {
                    try {
                        Object oldObject = srcBill.get(enableProperty);
                        Object newObject = bill.get(enableProperty);
                        IDataEntityProperty prop = headProps.get(enableProperty);
                        if (prop instanceof LargeTextProp) {
                            oldObject = srcBill.get(enableProperty + "_tag");
                            newObject = bill.get(enableProperty + "_tag");
                        }
                        if (CommonUtils.isRealChanged(oldObject, newObject)) {
                            //变更源单
                            srcBill.set(enableProperty, bill.get(enableProperty));
                            if (prop instanceof LargeTextProp) {
                                srcBill.set(enableProperty + "_tag", bill.get(enableProperty + "_tag"));
                            }
                            // 多基础资料字段, 深拷贝一份后赋值
                            if(prop instanceof MulBasedataProp) {
                                DynamicObjectCollection xRows = (DynamicObjectCollection) bill.get(enableProperty);
                                DynamicObjectCollection rows = ChangeModelHelper.copyNewMulBaseData(xRows);
                                srcBill.set(enableProperty, rows);
                            }
                        }
                    } catch (Exception e1) {
                        //忽略无法赋值的字段
                    }
                }
                Long finishBillHeadValueTime = System.currentTimeMillis();
                LOGGER.info("BizValidPerformance--finishBillHeadValueTime: " + new Date(finishBillHeadValueTime));
                LOGGER.info("BizValidPerformance--finishBillHeadValueUse: " + (finishBillHeadValueTime - beginTime) + "ms");
                //变更单所有子实体
                List<EntityType> xBillentryEntitys = ChangeModelHelper.getChildEntities(bill.getDataEntityType());
                //各分录可反写字段的缓存, 供递归引用
                Map<String, String[]> enableWBEntryPropertysMap = new HashMap<>(1024);
                for (EntityType xBillentryEntity : xBillentryEntitys) {
                    String xBillEntryEntityKey = xBillentryEntity.getName();
                    // Holds the change bill's field names for this entry under "changetype",
                    // "srcid" and, if set, "rowcancel". A null map means the entry is not
                    // configured, and the entry is skipped at the check below.
                    Map<String, String> fieldmap = getXBillEntryAndField(changeModel).get(xBillEntryEntityKey);
                    String[] enableEntryPropertys = null;
                    String[] xBillEntryEntityInfo = enableWBEntryPropertysMap.get(xBillEntryEntityKey);
                    if (xBillEntryEntityInfo != null) {
                        enableEntryPropertys = xBillEntryEntityInfo;
                    } else {
                        enableEntryPropertys = ChangeModelHelper.getCanWritebackProperty(
                                bill.getDynamicObjectType(), xBillEntryEntityKey);
                        if (enableEntryPropertys != null) {
                            enableWBEntryPropertysMap.put(xBillEntryEntityKey, enableEntryPropertys);
                        }
                    }
                    // The write-back field lookup above runs before this filter, so the cache also
                    // fills for entities that are skipped here.
                    if (xBillentryEntity.getClass() != EntryType.class && xBillentryEntity.getClass() != TreeEntryType.class) {
                        // 忽略根单据实体及子单据体
                        continue;
                    }
                    DynamicObjectCollection xBillEntrys = bill.getDynamicObjectCollection(xBillEntryEntityKey);
                    if (CommonUtils.isNull(xBillEntrys) || CommonUtils.isNull(enableEntryPropertys)
                            || CommonUtils.isNull(fieldmap)) {
                        continue;
                    }
                    // The source entry is looked up under the change entry's name, so both bills
                    // must use the same entry keys.
                    DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(xBillentryEntity.getName());
                    DataEntityPropertyCollection entryProps = srcBillEntrys.getDynamicObjectType().getProperties();
                    for (DynamicObject xBillEntry : xBillEntrys) {
                        // UPDATE rows find the source row whose id equals the change row's srcid
                        // field. Unlike the head, every write-back field is copied without a
                        // change check, with the same "_tag" and deep-copy handling.
                        if (BizChangeTypeEnum.UPDATE.getValue().equals(xBillEntry.get(fieldmap.get("changetype")))) {
                            for (DynamicObject srcBillEntry : srcBillEntrys) {
                                if (srcBillEntry.getLong("id") == xBillEntry.getLong(fieldmap.get("srcid"))) {
                                    for (String entryProperty : enableEntryPropertys) {
                                        srcBillEntry.set(entryProperty, xBillEntry.get(entryProperty));
                                        IDataEntityProperty prop = entryProps.get(entryProperty);
                                        if (prop instanceof LargeTextProp) {
                                            srcBillEntry.set(entryProperty + "_tag", xBillEntry.get(entryProperty + "_tag"));
                                        }
                                        // 多基础资料字段, 深拷贝一份后赋值
                                        if(prop instanceof MulBasedataProp) {
                                            DynamicObjectCollection xRows = (DynamicObjectCollection) xBillEntry.get(entryProperty);
                                            DynamicObjectCollection rows = ChangeModelHelper.copyNewMulBaseData(xRows);
                                            srcBillEntry.set(entryProperty, rows);
                                        }
                                    }
                                    //递归处理分录下的分录
                                    for (IDataEntityProperty entityProperty : xBillEntry.getDataEntityType().getProperties()) {
                                        String entityProName = entityProperty.getName();
                                        if (xBillEntry.get(entityProName) instanceof DynamicObjectCollection
                                                && !(xBillEntry.get(entityProName) instanceof MulBasedataDynamicObjectCollection)) {
                                            String[] subEnableEntryPropertys = null;
                                            String[] tempInfo = enableWBEntryPropertysMap.get(entityProName);
                                            if (tempInfo != null) {
                                                subEnableEntryPropertys = tempInfo;
                                            } else {
                                                subEnableEntryPropertys = ChangeModelHelper.
                                                        getCanWritebackProperty(bill.getDynamicObjectType(), entityProName);
                                                if (subEnableEntryPropertys != null) {
                                                    enableWBEntryPropertysMap.put(entityProName, subEnableEntryPropertys);
                                                }
                                            }
                                            Map<String, String> subfieldmap = getXBillEntryAndField(changeModel).get(entityProName);
                                            // A sub-entry with no write-back fields or no
                                            // configured field map is left unchanged on the source
                                            // row.
                                            if (subEnableEntryPropertys == null || subEnableEntryPropertys.length == 0
                                                    || subfieldmap == null || subfieldmap.size() == 0) {
                                                continue;
                                            }
                                            DynamicObjectCollection subXBillEntrys = (DynamicObjectCollection) xBillEntry.get(entityProName);
                                            DynamicObjectCollection subSrcBillEntrys = srcBillEntry.getDynamicObjectCollection(entityProName);
                                            DataEntityPropertyCollection subProps = subSrcBillEntrys.getDynamicObjectType().getProperties();
                                            for (DynamicObject subXBillEntry : subXBillEntrys) {
                                                // A cancelled sub-row removes the source sub-row
                                                // whose id equals its srcid. The loop breaks right
                                                // after the removal, so the iteration does not go on
                                                // over the collection it just changed.
                                                if (BizChangeTypeEnum.CANCEL.getValue().equals(subXBillEntry.get(subfieldmap.get("changetype")))) {
                                                    for (DynamicObject subSrcBillEntry : subSrcBillEntrys) {
                                                        if (subSrcBillEntry.getLong("id") == subXBillEntry.getLong(subfieldmap.get("srcid"))) {

                                                            subSrcBillEntrys.remove(subSrcBillEntry);
                                                            break;
                                                        }
                                                    }
                                                } else if (BizChangeTypeEnum.ADDNEW.getValue().equals(subXBillEntry.get(subfieldmap.get("changetype")))) {
                                                    DynamicObject subSrcBillEntry = subSrcBillEntrys.addNew();
                                                    subXBillEntry.set(subfieldmap.get("srcid"), subXBillEntry.getPkValue());
                                                    for (IDataEntityProperty subEntityProperty : subSrcBillEntry.getDataEntityType().getProperties()) {
                                                        String subEntityProName = subEntityProperty.getName();
                                                        if ((subXBillEntry.get(subEntityProName) instanceof DynamicObjectCollection
                                                                || subXBillEntry.get(subEntityProName) instanceof LinkEntryProp)
                                                                && !(subXBillEntry.get(subEntityProName) instanceof MulBasedataDynamicObjectCollection)) {
                                                            continue;
                                                        }
                                                        try {
                                                            // The source row's change-type field is written as
                                                            // UPDATE rather than copied as ADDNEW, so it will be
                                                            // matched as an existing row from now on.
                                                            if (subEntityProName.equals(subfieldmap.get("changetype"))) {
                                                                subSrcBillEntry.set(subEntityProName, BizChangeTypeEnum.UPDATE.getValue());
                                                            } else {
                                                                subSrcBillEntry.set(subEntityProName, subXBillEntry.get(subEntityProName));
                                                                if (subEntityProperty instanceof LargeTextProp) {
                                                                    subSrcBillEntry.set(subEntityProName + "_tag", subXBillEntry.get(subEntityProName + "_tag"));
                                                                }
                                                            }
                                                        } catch (Exception e1) {
                                                        }

                                                    }
                                                } else if (BizChangeTypeEnum.UPDATE.getValue().equals(subXBillEntry.get(subfieldmap.get("changetype")))) {
                                                    for (DynamicObject subSrcBillEntry : subSrcBillEntrys) {
                                                        if (subSrcBillEntry.getLong("id") == subXBillEntry.getLong(subfieldmap.get("srcid"))) {
                                                            for (String subEnableEntryProperty : subEnableEntryPropertys) {
                                                                subSrcBillEntry.set(subEnableEntryProperty, subXBillEntry.get(subEnableEntryProperty));
                                                                IDataEntityProperty subEntityProperty = subProps.get(subEnableEntryProperty);
                                                                if (subEntityProperty instanceof LargeTextProp) {
                                                                    subSrcBillEntry.set(subEnableEntryProperty + "_tag", subXBillEntry.get(subEnableEntryProperty + "_tag"));
                                                                }
                                                                // 多基础资料字段, 深拷贝一份后赋值
                                                                if(subEntityProperty instanceof MulBasedataProp) {
                                                                    DynamicObjectCollection xRows = (DynamicObjectCollection) subXBillEntry.get(subEnableEntryProperty);
                                                                    DynamicObjectCollection rows = ChangeModelHelper.copyNewMulBaseData(xRows);
                                                                    subSrcBillEntry.set(subEnableEntryProperty, rows);
                                                                }
                                                            }

                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Stops after the first matching source row, so one UPDATE row
                                    // never changes two source rows.
                                    break;
                                }
                            }
                        } else if (BizChangeTypeEnum.CANCEL.getValue().equals(xBillEntry.get(fieldmap.get("changetype")))) {
                            // When the entry's field map has a "rowcancel" value other than "true"
                            // (for example "false"), cancelled rows are ignored and the source row
                            // stays. With no value (null), the matching source row is removed.
                            String rowCancel = fieldmap.get("rowcancel");
                            if (rowCancel != null && !Boolean.parseBoolean(rowCancel)) {
                                continue;
                            }
                            for (DynamicObject srcBillEntry : srcBillEntrys) {
                                if (srcBillEntry.getLong("id") == xBillEntry.getLong(fieldmap.get("srcid"))) {
                                    try {
                                        srcBillEntrys.remove(srcBillEntry);
                                        break;
                                    } catch (Exception e1) {
                                        //忽略删除失败的行
                                    }
                                }
                            }
                        } else if (BizChangeTypeEnum.ADDNEW.getValue().equals(xBillEntry.get(fieldmap.get("changetype")))) {
                            // A new top-level row is appended to the source, and the change row's
                            // srcid is set to its own pk before the property copy. Every property
                            // of the source entry type is then copied, except sub-entry
                            // collections, which are handled in the block below.
                            DynamicObject srcBillEntry = srcBillEntrys.addNew();
                            xBillEntry.set(fieldmap.get("srcid"), xBillEntry.getPkValue());
                            for (IDataEntityProperty entityProperty : srcBillEntry.getDataEntityType().getProperties()) {
                                try {
                                    //单据体LinkEntryProp不处理
                                    String newEntityProName = entityProperty.getName();

                                    if ((xBillEntry.get(newEntityProName) instanceof DynamicObjectCollection
                                            || xBillEntry.get(newEntityProName) instanceof LinkEntryProp)
                                            && !(xBillEntry.get(newEntityProName) instanceof MulBasedataDynamicObjectCollection)) {
                                        //key忽略不赋值
                                    } else if (newEntityProName.equals(fieldmap.get("changetype"))) {
                                        // As with sub-rows, the new source row is stored with
                                        // change type UPDATE, not ADDNEW.
                                        srcBillEntry.set(newEntityProName, BizChangeTypeEnum.UPDATE.getValue());
                                    } else {
                                        srcBillEntry.set(newEntityProName, xBillEntry.get(newEntityProName));
                                        IDataEntityProperty prop = entryProps.get(newEntityProName);
                                        if (prop instanceof LargeTextProp) {
                                            srcBillEntry.set(newEntityProName + "_tag", xBillEntry.get(newEntityProName + "_tag"));
                                        }
                                        // 多基础资料字段, 深拷贝一份后赋值
                                        if(prop instanceof MulBasedataProp) {
                                            DynamicObjectCollection xRows = (DynamicObjectCollection) xBillEntry.get(newEntityProName);
                                            DynamicObjectCollection rows = ChangeModelHelper.copyNewMulBaseData(xRows);
                                            srcBillEntry.set(newEntityProName, rows);
                                        }
                                    }
                                    //递归处理分录下的分录
                                    if (xBillEntry.get(newEntityProName) instanceof DynamicObjectCollection
                                            && !(xBillEntry.get(newEntityProName) instanceof MulBasedataDynamicObjectCollection)) {
                                        Map<String, String> newSubFieldmap = getXBillEntryAndField(changeModel).get(newEntityProName);
                                        String subEntityChangeTypePro = newSubFieldmap.get("changetype");
                                        DynamicObjectCollection subXBillEntrys = (DynamicObjectCollection) xBillEntry.get(newEntityProName);
                                        DynamicObjectCollection subSrcBillEntrys = srcBillEntry.getDynamicObjectCollection(newEntityProName);
                                        for (DynamicObject subXBillEntry : subXBillEntrys) {
                                            // 新增行的子分录全部新增到源单
                                            DynamicObject subSrcBillEntry = subSrcBillEntrys.addNew();
                                            subXBillEntry.set(newSubFieldmap.get("srcid"), subXBillEntry.getPkValue());
                                            for (IDataEntityProperty subEntityProperty : subSrcBillEntry.getDataEntityType().getProperties()) {
                                                String newSubEntityProName = subEntityProperty.getName();
                                                if ((subXBillEntry.get(newSubEntityProName) instanceof DynamicObjectCollection
                                                        || subXBillEntry.get(newSubEntityProName) instanceof LinkEntryProp)
                                                        && !(subXBillEntry.get(newSubEntityProName) instanceof MulBasedataDynamicObjectCollection)) {
                                                    continue;
                                                }
                                                if (StringUtils.isNotEmpty(subEntityChangeTypePro)
                                                        && subEntityChangeTypePro.equals(newSubEntityProName)) {
                                                    subSrcBillEntry.set(newSubEntityProName, BizChangeTypeEnum.UPDATE.getValue());
                                                } else {
                                                    subSrcBillEntry.set(newSubEntityProName, subXBillEntry.get(newSubEntityProName));
                                                    if (subEntityProperty instanceof LargeTextProp) {
                                                        subSrcBillEntry.set(newSubEntityProName + "_tag", subXBillEntry.get(newSubEntityProName + "_tag"));
                                                    }
                                                    // 多基础资料字段, 深拷贝一份后赋值
                                                    if(subEntityProperty instanceof MulBasedataProp) {
                                                        DynamicObjectCollection xRows = (DynamicObjectCollection) subXBillEntry.get(newSubEntityProName);
                                                        DynamicObjectCollection rows = ChangeModelHelper.copyNewMulBaseData(xRows);
                                                        subSrcBillEntry.set(newSubEntityProName, rows);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e1) {
                                    //忽略无法赋值的字段
                                }
                            }
                        }
                    }
                }
                LOGGER.info("sourceBillId: " + srcBill.getPkValue() + "--changestatus:" + srcBill.getString("changestatus"));
                // Keyed by the change bill's id, not the source id, so the attachment and log loop
                // below can find each source bill again.
                srcBillMap.put(bill.getLong("id"), srcBill);
            }
            long finishBillEntryValueTime = System.currentTimeMillis();
            LOGGER.info("BizValidPerformance--finishBillEntryValueTime: " + new Date(finishBillEntryValueTime));
            //批量保存源单
            UpBillEnableWBSaveHelper.saveSrcBills(changeModel, sourcebillentity, srcBillMap.values().toArray(new DynamicObject[0]));
            // 上报处理的单据数量和耗时信息
            long finishTime = System.currentTimeMillis();
            long cost = finishTime - beginTime;
            LOGGER.info("BizValidPerformance--finishUse: " + cost + "ms");
            // Metric reporting is wrapped so a failure is only logged and does not undo the
            // write-back. dataCount is the number of operation entities, including bills that were
            // skipped.
            try {
                Map<String, String> labels = new HashMap<>(4);
                labels.put("entityNumber", bills[0].getDataEntityType().getName());
                labels.put("dataCount", String.valueOf(bills.length));
                labels.put("cost", String.valueOf(cost));
                BizMetricsServiceHelper.bizMetrics("msbd_changemodel_bizvalid", TimeServiceHelper.now(), labels, cost);
            } catch (Exception exception) {
                LOGGER.error("变更生效业务可观测指标上报异常", exception);
            }

            // Runs after the batch save. Each change bill with a written-back source gets
            // attachment sync first and then the change-record and log handling, which receives
            // the copy loaded before write-back.
            for (DynamicObject bill : xbills) {
                DynamicObject srcBill = srcBillMap.get(bill.getLong("id"));
                //如果源单为空，忽略
                if (CommonUtils.isNull(srcBill)) {
                    continue;
                }
                // 变更方案,处理[附件分录\变更附件]字段
                handleXsAttEntry(changeModel, bill, srcBill);

                // 变更记录更新为生效, 处理变更日志, 按自定义参数同步附件
                handleChangeResumeAndXLog(panelsMap, changeModel, bill, sourcebillentity, oldSrcBillMap.get(bill.getLong("id")));

            }
        }


    }

    private void handleXsAttEntry(DynamicObject changeModel, DynamicObject bill, DynamicObject srcBill) {
        // Does nothing unless the change model names an attachment panel for the source entity and
        // the change bill's entity defines an "xsattentry" entry.
        String srcEntityName = srcBill.getDataEntityType().getName();
        String srcAttPanelKey = ChangeModelHelper.getSrcAttPanelKey(changeModel, srcEntityName);
        if (StringUtils.isEmpty(srcAttPanelKey)) {
            return;
        }

        String xBillEntityName = bill.getDataEntityType().getName();
        Map<String, EntityType> allEntities = MetadataServiceHelper.getDataEntityType(xBillEntityName).getAllEntities();
        if (!allEntities.containsKey("xsattentry")) {
            return;
        }
        // 新开事务处理附件
        try (TXHandle tx = TX.requiresNew()) {
            // Runs in its own new transaction. Any failure is logged, marks that transaction for
            // rollback and is rethrown, so the exception reaches the operation.
            try {
                DynamicObjectCollection xsAttEntrys = bill.getDynamicObjectCollection("xsattentry");
                List<Map<String, Object>> attachmentMaps = new ArrayList<>(4);
                Object pkValue = srcBill.getPkValue();

                // 预先生成id, 用于拼接附件uid
                long[] idLists = DB.genLongIds("bos_attachment", xsAttEntrys.size());
                int i = 0;
                List<Object[]> updateParams = new ArrayList<>(4);
                for (DynamicObject xsAttEntryRow : xsAttEntrys) {
                    String changetype = xsAttEntryRow.getString("xsattchangetype");
                    // A cancelled row removes the source bill's attachment with the row's stored
                    // uid. A row without a uid is skipped, and rows of any other change type are
                    // ignored.
                    if (ChangeTypeEnum.CANCEL.getValue().equals(changetype)) {
                        String fileUid = xsAttEntryRow.getString("xsattachmentuid");
                        if (StringUtils.isNotEmpty(fileUid)) {
                            AttachmentServiceHelper.remove(srcEntityName, pkValue, fileUid);
                        }
                        continue;
                    }
                    if (ChangeTypeEnum.ADDNEW.getValue().equals(changetype)) {
                        Date updatetime = xsAttEntryRow.getDate("xsuploadtime");
                        DynamicObject uploader = xsAttEntryRow.getDynamicObject("xsuploader");
                        String fileName = xsAttEntryRow.getString("xsattachname");
                        String attachComment = xsAttEntryRow.getString("xsattachcomment");
                        DynamicObjectCollection attachments = xsAttEntryRow.getDynamicObjectCollection("xsattachment");
                        if (attachments == null || attachments.size() == 0) {
                            continue;
                        }
                        // The uploader defaults to the current user and is replaced by the row's
                        // uploader when one is set. It becomes the creator written in the update
                        // that follows the upload.
                        Long uploaderId = RequestContext.get().getCurrUserId();
                        if (uploader != null) {
                            uploaderId = uploader.getLong("id");
                        }
                        // Only the first file of the row's attachment field is uploaded; its url
                        // and size describe the uploaded entry.
                        DynamicObject attachment = attachments.get(0).getDynamicObject("fbasedataid");
                        Map uploadFileMap = new HashMap<>(4);
                        uploadFileMap.put("entityNum", srcEntityName);
                        uploadFileMap.put("billPkId", pkValue.toString());
                        uploadFileMap.put("lastModified", updatetime);
                        // The uid built here is also the key the later update matches on fnumber,
                        // which ties the uploaded record to its time and creator.
                        String uid = "rc-upload-" + idLists[i++];
                        uploadFileMap.put("uid", uid);
                        uploadFileMap.put("name", fileName);
                        uploadFileMap.put("url", attachment.getString("url"));
                        uploadFileMap.put("size", attachment.getLong("size"));
                        uploadFileMap.put("description", attachComment);
                        uploadFileMap.put("status", "success");
                        attachmentMaps.add(uploadFileMap);
                        updateParams.add(new Object[]{updatetime, uploaderId, uid});
                    }
                }
                if (!attachmentMaps.isEmpty()) {
                    AttachmentServiceHelper.upload(srcEntityName, pkValue, srcAttPanelKey, attachmentMaps);
                }
                // 修改时间和创建人
                if (!updateParams.isEmpty()) {
                    // After the upload, sets the create time and creator of each new attachment
                    // record to the row's upload time and uploader.
                    DB.executeBatch(new DBRoute("sys"),
                            "update T_BAS_ATTACHMENT set FCREATETIME = ?,FCREATEMEN = ? where fnumber = ?",
                            updateParams);
                }
            } catch (Exception e) {
                LOGGER.error(e);
                // 标记事务回滚
                tx.markRollback();
                throw e;
            }

        }
    }

    /**
     * 处理辅助属性记录信息，变更记录更新为生效和处理变更日志
     *
     * @param changeModel
     * @param bill
     * @param srcBill
     */
    private void handleChangeResumeAndXLog(Map<String, Set<String>> panelsMap, DynamicObject changeModel, DynamicObject bill, String sourcebillentity, DynamicObject srcBill) {
        // Sets the change bill's change record to valid, then builds and saves the change log from
        // the pre-write-back source copy. It then copies change-bill attachment panels into source
        // panels as paired by the change model's custom parameters.
        QFilter qFilter = new QFilter("xbillid", "in", bill.getPkValue());
        //查询辅助属性记录信息
        DynamicObject changeReCordObj = BusinessDataServiceHelper.loadSingle(
                "msbd_changeresume", "xvalidstatus", new QFilter[]{qFilter});

        // Only a record in the UNVALID state is switched to VALID and saved; a record in any other
        // state, or no record at all, is left as is.
        if (!CommonUtils.isNull(changeReCordObj)) {
            String xValidStatus = (String) changeReCordObj.get("xvalidstatus");
            //如果辅助属性记录信息状态为未生效
            if (xValidStatus.equals(BizValidStatusEnum.UNVALID.getValue())) {
                //生效状态改为已生效
                changeReCordObj.set("xvalidstatus", BizValidStatusEnum.VALID.getValue());
                SaveServiceHelper.update(new DynamicObject[]{changeReCordObj});
            }
        }
        //获取日志标记实体
        String xBillLogEntityKey = "plat_xbilllog";
        // The log entity defaults to "plat_xbilllog" and is replaced by the pk of the change
        // model's configured log entity when one is set.
        if (changeModel.getDynamicObject("xbilllog") != null) {
            xBillLogEntityKey = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
        }
        //获取变更标记
        String status = BizChangeStatusEnum.CHANGED.getValue();

        // The builder gets the source bill as it was before write-back and the change bill, so the
        // log records the differences brought in by this change.
        AbstractXlogBuilder builder = new ChangeXlogBuilder(srcBill, bill, xBillLogEntityKey, status);
        //获取可记录日志的字段
        String[] billfields = ChangeModelHelper.getAllCanLogProperty(changeModel);
        Map<String, Map<String, String>> entryAndOp = ChangeModelHelper.getXBillEntryAndOp(changeModel);
        // The log is written only when the change model has loggable fields. The LinkedHashSet
        // keeps their order and drops duplicates before comparison.
        if (billfields != null) {
            AbstractBillComparator comparator = new ChangeBillComparator(srcBill, bill, new LinkedHashSet<>(Arrays.asList(billfields)), entryAndOp);
            XlogDirector director = new XlogDirector(builder, comparator);
            director.constructXlog();
            director.saveXlog();
        }

        String customParameter = changeModel.getString("customparameter_tag");
        // 源单附件参数名 - 源单附件面板标识
        Map<String, String> srcAttachKeyMap = new HashMap<>(16);
        // 变更单附件参数名 - 变更单附件面板标识
        Map<String, String> changeAttachKeyMap = new HashMap<>(16);
        // The custom parameters are a JSON list of maps with "name" and "val". Names starting
        // "srcattachkey" name source panels, and names starting "changeattachkey" name change bill
        // panels. Unreadable JSON becomes a KDBizException.
        if (StringUtils.isNotBlank(customParameter)) {
            try {
                // 变更方案自定义参数
                List<Map<String, String>> customParameters = (List<Map<String, String>>) SerializationUtils.fromJsonString(customParameter, List.class);
                if (customParameters != null && !customParameters.isEmpty()) {
                    for (Map<String, String> map : customParameters) {
                        if (map.get("name") != null && map.get("name").startsWith("srcattachkey")) {
                            srcAttachKeyMap.put(map.get("name"), map.get("val"));
                        }
                        if (map.get("name") != null && map.get("name").startsWith("changeattachkey")) {
                            changeAttachKeyMap.put(map.get("name"), map.get("val"));
                        }
                    }
                }
            } catch (Exception ee) {
                String errMsg = ResManager.loadKDString("变更方案“自定义参数”配置不正确，请检查。", "XBillBizValidOp_0", "mpscmm-msbd-changemodel", new Object[0]);
                throw new KDBizException(errMsg);
            }
        }

        // Attachment copying needs at least one parameter of each kind; otherwise the method ends
        // here.
        if (srcAttachKeyMap.isEmpty() || changeAttachKeyMap.isEmpty()) {
            return;
        }

        // Panel keys for both forms come from panelsMap when present, and are otherwise read once
        // from form metadata and cached.
        Set<String> changeAttachPanels = panelsMap.get(bill.getDataEntityType().getName());
        if (changeAttachPanels == null) {
            changeAttachPanels = getAttachmentPanels(bill.getDataEntityType().getName());
            panelsMap.put(bill.getDataEntityType().getName(), changeAttachPanels);
        }
        Set<String> srcAttachPanels = panelsMap.get(sourcebillentity);
        if (srcAttachPanels == null) {
            srcAttachPanels = getAttachmentPanels(sourcebillentity);
            panelsMap.put(sourcebillentity, srcAttachPanels);
        }
        String billNo = bill.getString("changebillno");
        // This remark, which includes the change bill number, is attached to every copied
        // attachment.
        String appendRemark = String.format(ResManager.loadKDString("由变更单%1$s反写生成。", "XBillBizValidOp_2", "mpscmm-msbd-changemodel", new Object[0]), billNo);
        for (Map.Entry<String, String> entry : srcAttachKeyMap.entrySet()) {
            String srcAttachParam = entry.getKey();
            String srcAttachKey = entry.getValue();
            // Pairs parameters by suffix: "srcattachkey2" drops its 12-character prefix, leaving
            // "2", and looks up "changeattachkey2". A source parameter without a partner, or with
            // a blank value on either side, is skipped.
            String changeAttachParam = "changeattachkey" + srcAttachParam.substring("srcattachkey".length());
            String changeAttachKey = changeAttachKeyMap.get(changeAttachParam);
            if (changeAttachKey == null || StringUtils.isBlank(changeAttachKey) || StringUtils.isBlank(srcAttachKey)) {
                // 如果参数没有对应的, 或配置空
                continue;
            }

            // Each pair is copied in its own new transaction. If either panel key is not among the
            // form's attachment panels, a KDBizException is thrown and the remaining pairs are not
            // processed.
            if (changeAttachPanels.contains(changeAttachKey) && srcAttachPanels.contains(srcAttachKey)) {
                try (TXHandle tx = TX.requiresNew()) {
                    AttachmentsHelper.copyAttachments(bill.getDataEntityType().getName(), bill.getPkValue(), changeAttachKey,
                            sourcebillentity, srcBill.getPkValue(), srcAttachKey, appendRemark);
                }
            } else {
                // 附件面板拿不到, 抛异常
                String errMsg = ResManager.loadKDString("变更方案“自定义参数”配置的附件面板在单据中不存在，请检查。", "XBillBizValidOp_1", "mpscmm-msbd-changemodel", new Object[0]);
                throw new KDBizException(errMsg);
            }

        }
    }

    /**
     * Collects the keys of all attachment panel controls in the form's runtime metadata. When
     * reading fails, the catch returns whatever was collected so far, often an empty set, and the
     * configured panel check then throws.
     */
    private Set<String> getAttachmentPanels(String formId) {
        Set<String> attachmentPanels = new HashSet<>(16);
        try {
            FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
            List<ControlAp<?>> allAps = formMetadata.getItems();
            if (allAps == null || allAps.isEmpty()) {
                return attachmentPanels;
            }
            for (ControlAp<?> item : allAps) {
                if (item instanceof AttachmentPanelAp) {
                    attachmentPanels.add(item.getKey());
                }
            }
        } catch (Exception e) {
            // 忽略元数据读取异常
        }

        return attachmentPanels;
    }

    protected Map<String, Map<String, String>> getXBillEntryAndField(DynamicObject changeModel) {

        // Entry configuration from the change model, keyed by entry key, each value mapping roles
        // such as "changetype" and "srcid" to field names.
        Map<String, Map<String, String>> result = ChangeModelHelper.getXBillEntryAndOp(changeModel);//entityKey:Map<key:value>
        if (result.size() != 0) {
            return result;
        }
        // With no configuration, falls back to a single entry "billentry" using
        // "billentrychangetype" and "billentrysrcid". This default has no "rowcancel", so
        // cancelled rows of that entry remove their source rows.
        Map<String, String> value = new HashMap<>();
        value.put("entity", "billentry");
        value.put("changetype", "billentrychangetype");
        value.put("srcid", "billentrysrcid");
        result.put(value.get("entity"), value);
        return result;
    }

    /**
     * 获取子单据实体集合
     *
     * @param entityType
     * @return
     */
    public static List<EntityType> getChildEntities(IDataEntityType entityType) {
        // Walks collection properties depth first, adding each child entity type followed by all
        // of its descendants. Example: a bill with entry A holding sub-entry B gives [A, B].
        List<EntityType> childEntities = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof ICollectionProperty) {
                ICollectionProperty collProp = (ICollectionProperty) property;
                if (collProp.getItemType() instanceof EntityType) {
                    EntityType childEntity = (EntityType) collProp.getItemType();
                    childEntities.add(childEntity);
                    childEntities.addAll(getChildEntities(childEntity));
                }
            }
        }
        return childEntities;
    }
}
