/*
 * After the "bizvalid" operation's transaction work on a change bill, copies the change bill's
 * trading-tax tracing records onto its source bill. onPreparePropertys resolves the change scheme
 * and the entry-to-field mapping into the shared fields changeModel and xBillEntryAndField, and
 * adds the organization, source id, entry id, change-type and source-entry-id fields to the load
 * list; endOperationTransaction reads those fields. For each organization with tracing enabled,
 * the record of each non-cancelled tax entry is cloned and re-pointed to the source bill and
 * source entry, with new ids, a running sequence and the current date. The source bills' old
 * records are then removed and the clones inserted, inside a new transaction when the tracing
 * entity uses another database route. Protected hooks for ids, cloning, transactions and the
 * tracing entity name let subclasses change these steps.
 */
package kd.mpscmm.msbd.changemodel.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MetadataUtils;

public class XBillBizValidTradingTaxOp extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(XBillBizValidTradingTaxOp.class);
    /**
     * Set in onPreparePropertys; null when the entity has no change scheme, which makes
     * endOperationTransaction return before copying anything.
     */
    DynamicObject changeModel = null;
    /**
     * Keyed by entry key; each inner map holds the field names under "entity", "changetype" and
     * "srcid".
     */
    Map<String, Map<String, String>> xBillEntryAndField = null;

    /**
     * Used only for the ids of cloned record headers; the ids of their tax entries are drawn from
     * DB.genGlobalLongId directly, so overriding this does not affect them.
     */
    protected long genId() {
        return DB.genGlobalLongId();
    }

    /**
     * Deep clone including the tax entries, so edits to the copy leave the loaded record
     * untouched.
     */
    protected DynamicObject cloneRecord(DynamicObject record) {
        return (DynamicObject) OrmUtils.clone(record, true, true);
    }

    /**
     * Named after this class; opened only when the tracing entity and the bill sit on different
     * database routes.
     */
    protected TXHandle requiresNew() {
        return TX.requiresNew(XBillBizValidTradingTaxOp.class.getName());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        changeModel = ChangeModelHelper.getChangeModel4XBill(billEntityType.getName());
        if(null != changeModel){
            xBillEntryAndField = getXBillEntryAndField(changeModel);
        }
        //业务单据组织字段
        String orgSign = TradingTaxServiceHelper.getTaxOrgKey(billEntityType.getName());
        //业务单据分录字段
        String taxEntryKey = TradingTaxServiceHelper.getTaxEntryKey(billEntityType.getName(), null);
        if (StringUtils.isNotEmpty(orgSign)) {
            e.getFieldKeys().add(orgSign);
        }
        if (billEntityType.getAllFields().containsKey("sourcebillid")) {
            e.getFieldKeys().add("sourcebillid");
        }
        // The mapped fields are added only when the tax entry key exists and its mapping names
        // both a srcid and a changetype field, the same condition endOperationTransaction checks
        // before copying.
        if (StringUtils.isNotEmpty(taxEntryKey)
                && null != xBillEntryAndField
                && null != xBillEntryAndField.get(taxEntryKey)
                && StringUtils.isNotEmpty(xBillEntryAndField.get(taxEntryKey).get("srcid"))
                && StringUtils.isNotEmpty(xBillEntryAndField.get(taxEntryKey).get("changetype"))) {
            // Entry ids are needed because tracing records are matched to entries by
            // bizbillentryid.
            e.getFieldKeys().add(taxEntryKey + ".id");
            e.getFieldKeys().add(xBillEntryAndField.get(taxEntryKey).get("changetype"));
            e.getFieldKeys().add(xBillEntryAndField.get(taxEntryKey).get("srcid"));
        }
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Only "bizvalid" is handled; a null or empty entity array does nothing.
        if (!"bizvalid".equals(e.getOperationKey()) || CommonUtils.isNull(e.getDataEntities())) {
            return;
        }
        Long beginTime = System.currentTimeMillis();
        LOGGER.info("syn tracingTaxInfo start  ", beginTime);
        //业务单据组织字段
        String orgSign = TradingTaxServiceHelper.getTaxOrgKey(billEntityType.getName());
        if (kd.bos.util.StringUtils.isNotEmpty(orgSign)) {
            Map<Long, List<DynamicObject>> groupedByOrgSign = Arrays.stream(e.getDataEntities())
                    .collect(Collectors.groupingBy(t -> t.getDynamicObject(orgSign).getLong("id")));
            List<DynamicObject> srcBills = new ArrayList<>();
            String taxEntryKey = TradingTaxServiceHelper.getTaxEntryKey(billEntityType.getName(), null);

            //1.若该实体尚未配置税务明细，或所属单据不存在变更方案时，系统不进行税务溯源行的生成
            if (changeModel == null || !billEntityType.getAllFields().containsKey("sourcebillid") || StringUtils.isEmpty(orgSign)) {
                LOGGER.info("changeModel is null or sourcebillid field is null or orgSign is null");
                return;
            }
            // The source entity number serves both as the entity name for new source bill objects
            // and as the id of the bos_entityobject reference.
            String sourcebillentity = changeModel.getString("srcbill.id");
            if(null == changeModel
                    || StringUtils.isEmpty(sourcebillentity)
                    || null == xBillEntryAndField
                    || null == xBillEntryAndField.get(taxEntryKey)
                    || StringUtils.isEmpty(xBillEntryAndField.get(taxEntryKey).get("srcid"))
                    || StringUtils.isEmpty(xBillEntryAndField.get(taxEntryKey).get("changetype"))){
                LOGGER.info("changeModel's config is not full");
                return;
            }

            // Decides whether a cancelled entry still uses up a sequence number. It defaults to
            // false and is held in an AtomicBoolean because the lambda below reads it and a
            // reassigned local could not be captured.
            AtomicBoolean rowcancel = new AtomicBoolean(false);
            // checkProperty guards scheme types that lack the rowcancel property; a null value
            // keeps the default.
            if(MetadataUtils.checkProperty(changeModel,"rowcancel") && changeModel.get("rowcancel") != null){
                rowcancel.set(changeModel.getBoolean("rowcancel"));
            }

            String srcTaxEntryKey = TradingTaxServiceHelper.getTaxEntryKey(sourcebillentity, null);
            if (StringUtils.isEmpty(srcTaxEntryKey)) {
                LOGGER.info("sourcebillentity's taxEntryKey is null");
                return;
            }
            // A single reference object carrying only an id, shared by every clone as its
            // bizbillentity.
            DynamicObject srcBizbillentity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            srcBizbillentity.set("id", sourcebillentity);
            String billEntrySrcIDField = xBillEntryAndField.get(taxEntryKey).get("srcid");
            String entryChangeTypeField = xBillEntryAndField.get(taxEntryKey).get("changetype");
            List<DynamicObject> tradingTotalRecords = new ArrayList<>();
            // srcBills and tradingTotalRecords collect across all organizations, and the writes
            // happen once after this loop.
            groupedByOrgSign.forEach((org, bills) -> {
                //2.委托方未启用溯源时，系统不进行税务溯源行的生成
                if (TradingTaxServiceHelper.isEnableTracingTax(org, billEntityType.getName(), getTracingTaxEntity())) {
                    Set<Object> billIds = bills.stream().map(bill -> bill.get("id"))
                            .collect(Collectors.toSet());
                    // Records are keyed by bizbillentryid, keeping the first when two share an
                    // entry id. An empty id set returns an empty map without querying.
                    Map<Long, DynamicObject> tradingRecordMap = batchLoadFromTaxRecordDB(billIds);
                    //3.税务计算日期为当前系统日期
                    Date now = TimeServiceHelper.now();
                    for (DynamicObject bill : bills) {
                        if (bill.get("sourcebillid") == null) {
                            //4.源单单据行为空时，不进行税务溯源行的拷贝
                            continue;
                        }
                        Long sourceBillId = null;
                        // The source id may be stored as text or as a number; text is parsed, so a
                        // non-numeric value throws NumberFormatException.
                        if (bill.get("sourcebillid") instanceof String) {
                            sourceBillId = Long.parseLong(bill.getString("sourcebillid"));
                        } else {
                            sourceBillId = bill.getLong("sourcebillid");
                        }
                        DynamicObject srcBill = BusinessDataServiceHelper.newDynamicObject(sourcebillentity);
                        srcBill.set("id", sourceBillId);
                        // Every bill with a source id adds its source bill, so once any record is
                        // copied, old records are removed for all of these source bills, including
                        // those that received no clone.
                        srcBills.add(srcBill);
                        DynamicObjectCollection billEntryColl = bill.getDynamicObjectCollection(taxEntryKey);
                        // seq is a 1-based entry position per bill. For entries [normal,
                        // cancelled, normal], the clones get seq 1 and 3 with rowcancel true, and
                        // 1 and 2 with rowcancel false.
                        int seq = 0;
                        if(billEntryColl != null){
                            for (DynamicObject billEntryInfo : billEntryColl) {
                                // 预提单据的分录
                                Long entryId = billEntryInfo.getLong("id");
                                // 5.B单据行被整行取消时，根据rowcancel属性控制税务溯源行的处理
                                if("C".equals(billEntryInfo.getString(entryChangeTypeField))){
                                    if(rowcancel.get()){
                                        // 取消业务单据分录并保持分录距离
                                        seq++;
                                    }
                                    continue;
                                }
                                DynamicObject tradingRecord  = tradingRecordMap.get(entryId);
                                // Incremented before the null check, so an entry without a tracing
                                // record still takes its position.
                                seq++;
                                //6.若B单据分录id为空或不在税务溯源表中存在，不进行税务溯源行的拷贝
                                if(tradingRecord == null){
                                    continue;
                                }
                                DynamicObject cloneTradingRecord = cloneRecord(tradingRecord);
                                tradingTotalRecords.add(cloneTradingRecord);
                                // 源单单据分录
                                Long billentrysrcid = billEntryInfo.getLong(billEntrySrcIDField);
                                cloneTradingRecord.set("id", genId());
                                // The clone is re-pointed from the change bill entry to the source
                                // bill entry named by the mapped srcid field.
                                cloneTradingRecord.set("bizbillentry", srcTaxEntryKey);
                                cloneTradingRecord.set("bizbillentryid", billentrysrcid);
                                cloneTradingRecord.set("bizbillid", sourceBillId);
                                cloneTradingRecord.set("taxcalcdate", now);
                                cloneTradingRecord.set("bizbillentryseq", seq);
                                cloneTradingRecord.set("bizbillentity", srcBizbillentity);
                                DynamicObjectCollection taxEntrys = cloneTradingRecord.getDynamicObjectCollection("tradingtaxrentry");
                                for (DynamicObject taxEntry : taxEntrys) {
                                    // Tax entries also need fresh ids, or the clones would clash
                                    // with the entries of the record they were copied from.
                                    taxEntry.set("id", DB.genGlobalLongId());
                                }
                            }
                        }
                    }
                }
            });
            // Nothing is removed or inserted when no record was cloned.
            if (tradingTotalRecords.size() > 0) {
                MainEntityType tracingTaxEntityType = EntityMetadataCache.getDataEntityType(getTracingTaxEntity());
                // On the same route, the writes join the operation's current transaction.
                if (tracingTaxEntityType.getDBRouteKey()
                        .equals(billEntityType.getDBRouteKey())) {
                    // Removal comes before insert, so each source bill ends with only the copied
                    // records.
                    TradingTaxServiceHelper.removeAllTaxRecords("msbd_tradingtaxrecord",
                            srcBills.toArray(new DynamicObject[srcBills.size()]));
                    TradingTaxServiceHelper.insertTaxcRecordsAndPointer(tracingTaxEntityType.getName(), tradingTotalRecords);
                } else {
                    // 挂载事务
                    try (TXHandle tx = requiresNew()) {
                        try {
                            TradingTaxServiceHelper.removeAllTaxRecords("msbd_tradingtaxrecord",
                                    srcBills.toArray(new DynamicObject[srcBills.size()]));
                            TradingTaxServiceHelper.insertTaxcRecordsAndPointer(tracingTaxEntityType.getName(), tradingTotalRecords);
                        } catch (Exception ex) {
                            // The rollback is marked before rethrowing, so the new transaction's
                            // writes are discarded and the operation fails.
                            tx.markRollback();
                            LOGGER.error(ex);
                            throw ex;
                        }
                        // Reached only when both writes succeed.
                        tx.commit();
                    }
                }
            }
        }
        Long endTime = System.currentTimeMillis();
        LOGGER.info("syn tracingTaxInfo cost time ", endTime, endTime.longValue() - beginTime.longValue());
        LOGGER.info("syn tracingTaxInfo cost time ", endTime, endTime.longValue() - beginTime.longValue());
    }

    private Map<Long, DynamicObject> batchLoadFromTaxRecordDB(Set<Object> billIDs) {
        if (billIDs.isEmpty()) {
            return Collections.emptyMap();
        }
        DynamicObject[] records = TradingTaxServiceHelper.getTradingTaxRecords(billEntityType.getName(), billIDs,
                null, getTracingTaxEntity());
        return Arrays.stream(records)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(p -> p.getLong("bizbillentryid"), Function.identity(), (v1, v2) -> v1));
    }

    protected String getTracingTaxEntity() {
        return "msbd_tradingtaxrecord";
    }

    /**
     * When the helper returns an empty map, a default mapping of billentry, billentrychangetype
     * and billentrysrcid is put into that same map and returned.
     */
    protected Map<String, Map<String, String>> getXBillEntryAndField(DynamicObject changeModel){
        Map<String, Map<String, String>> result = ChangeModelHelper.getXBillEntryAndOp(changeModel);
        if(result.size() != 0){
            return result;
        }
        Map<String, String> value = new HashMap<>();
        value.put("entity", "billentry");
        value.put("changetype","billentrychangetype");
        value.put("srcid","billentrysrcid");
        result.put(value.get("entity"), value);
        return result;
    }

}
