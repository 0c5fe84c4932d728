/*
 * Performs one-time upgrades of change models (plat_changemodel) whose change type is CHANGE: one
 * path appends missing field-mapping rows to t_plat_changemodelfe, and the other appends missing
 * source-to-target bill-type rows to t_plat_changemodelbe. Each public entry point reads a boolean
 * parameter under the given key. Only when it is true does it open a new transaction, set that
 * parameter to "false" and run the private routine, so the flag reset and the inserts commit or
 * roll back together. Each routine first reads the highest existing row seq per model, then the
 * rows already present. It then builds one parameter array per missing row, numbering seqs on from
 * that maximum, and sends the batch as raw SQL on the "scm" route.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.MsbdDbParamServiceHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BillChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.ChangeModelMappingFieldUpgradeEnum;
import kd.mpscmm.msbd.common.consts.MsbdDbParamConst;

public class ChangeModelFieldMappingUpgradeHelper {
    private static final Log logger = LogFactory.getLog(ChangeModelFieldMappingUpgradeHelper.class);
    /**
     * Value written into fclearsourcefield of every mapping row inserted by upgrade.
     */
    private static final String CLEAR = "clear";

    /**
     * 变更模型取值对象字段映射升级
     *
     * @param srcBills     源单标识
     * @param sourceFields 升级字段值
     */
    @Deprecated
    public static void upgradeChangeModelFieldMappingParam(List<String> srcBills, List<String> sourceFields) {
        // Delegates with MsbdDbParamConst.MODEL_FIELD_NEED_UPGRADE as the parameter key.
        upgradeChangeModelFieldMappingParam(srcBills, sourceFields, MsbdDbParamConst.MODEL_FIELD_NEED_UPGRADE);
    }

    /**
     * 变更模型取值对象字段映射指定key升级
     *
     * @param srcBills     源单标识
     * @param sourceFields 升级字段值
     * @param upgradeKey   升级参数标识
     */
    public static void upgradeChangeModelFieldMappingParam(List<String> srcBills, List<String> sourceFields,
                                                           String upgradeKey) {
        // Never throws: the outer catch logs failures from reading the flag or opening contexts,
        // and the inner catch logs failures of the upgrade itself after marking rollback.
        logger.info("ChangeModelFieldMappingUpgrade start.");
        try {
            boolean needUpgrade = MsbdDbParamServiceHelper.getBoolean(upgradeKey);
            // A false flag means the upgrade already ran (or was never requested), so repeated
            // calls after a successful run only log and return.
            if (needUpgrade) {
                // The DataSets opened inside upgrade are not closed one by one (hence its
                // @SuppressWarnings("resource")); this context is closed on exit.
                try (AlgoContext algoContext = Algo.newContext()) {
                    try (TXHandle txHandle = TX.requiresNew()) {
                        try {
                            //利用SQL的事务特性，保证数据一致性
                            MsbdDbParamServiceHelper.updateParam(upgradeKey, Boolean.FALSE.toString(), null);
                            upgrade(srcBills, sourceFields);
                            logger.info("ChangeModelFieldMappingUpgrade update success.");
                        } catch (Exception e) {
                            // Rolling back also reverts the flag reset done above, so the
                            // parameter stays true and the next call retries the whole upgrade.
                            txHandle.markRollback();
                            logger.error("ChangeModelFieldMappingUpgrade upgrade occur exception." + e.getMessage(), e);
                        }
                    }
                }
            } else {
                logger.info("ChangeModelFieldMappingUpgrade updated.");
            }
        } catch (Exception e) {
            logger.error("ChangeModelFieldMappingUpgrade upgrade occur exception." + e.getMessage(), e);
        }
        logger.info("ChangeModelFieldMappingUpgrade update end.");
    }

    /**
     * 变更模型交易类型与目标单据类型映射升级
     *
     * @param entity         交易标识
     * @param billTypeMap    交易类型和目标单据类型的映射
     * @param upgradeKey     升级参数标识
     */
    public static void upgradeChangeModelBillType(String entity, Map<Long,Long> billTypeMap,String upgradeKey){
        // Same guard, transaction and rollback pattern as the field-mapping overload, but runs
        // upgradeBillType for a single source bill key.
        logger.info("ChangeModelFieldMappingUpgrade start.");
        try {
            boolean needUpgrade = MsbdDbParamServiceHelper.getBoolean(upgradeKey);
            if (needUpgrade) {
                try (AlgoContext algoContext = Algo.newContext()) {
                    try (TXHandle txHandle = TX.requiresNew()) {
                        try {
                            //利用SQL的事务特性，保证数据一致性
                            MsbdDbParamServiceHelper.updateParam(upgradeKey, Boolean.FALSE.toString(), null);
                            upgradeBillType(entity, billTypeMap);
                            logger.info("upgradeChangeModelBillType update success.");
                        } catch (Exception e) {
                            // Rollback restores the flag, so a failed bill-type upgrade is retried
                            // on the next call.
                            txHandle.markRollback();
                            logger.error("upgradeChangeModelBillType upgrade occur exception." + e.getMessage(), e);
                        }
                    }
                }
            } else {
                logger.info("upgradeChangeModelBillType updated.");
            }
        } catch (Exception e) {
            logger.error("upgradeChangeModelBillType upgrade occur exception." + e.getMessage(), e);
        }
        logger.info("upgradeChangeModelBillType update end.");
    }



    /**
     * 查询单据类型匹配是否存在，补充不存在的映射
     * @param entity  交易标识
     * @param billTypeMap   交易类型和目标单据类型的映射
     */
    @SuppressWarnings("resource")
    private static void upgradeBillType(String entity, Map<Long,Long> billTypeMap){
        // 过滤条件 源单标识 = entity
        QFilter srcBillFilter = new QFilter("srcbill","=", entity);
        // 过滤条件 变更类型 = 变更
        QFilter changeTypeFilter = new QFilter("changetype","=", BillChangeTypeEnum.CHANGE.getValue());
        // Both queries below share these two filters, so they see the same set of models.
        List<QFilter> allFilters = new ArrayList<>();
        allFilters.add(srcBillFilter);
        allFilters.add(changeTypeFilter);

        //查询单据类型分录最大行号
        Map<Long,Integer> idAndMaxSeqMap = new HashMap<>(12);
        DataSet seqSet = QueryServiceHelper.queryDataSet("ChangeModelFieldMappingUpgradeHelper",
                "plat_changemodel", "id,billtypeentity.seq as seq",allFilters.toArray(new QFilter[0]),"id desc");
        // Grouping by id keeps one row per model with its largest bill-type entry seq; every model
        // in idAndMaxSeqMap is a candidate for new rows.
        DataSet maxSeqSet = seqSet.groupBy(new String[]{"id"}).max("seq").finish();
        maxSeqSet = maxSeqSet.select(new String[]{"id","seq"});
        for(Row row : maxSeqSet){
            idAndMaxSeqMap.put(row.getLong("id"),row.getInteger("seq"));
        }

        //查询单据类型分录已经存在的数据
        DataSet existSet =
                QueryServiceHelper.queryDataSet("ChangeModelFieldMappingUpgradeHelper.upgradeBillType", "plat_changemodel",
                        "id,billtypeentity.srcbilltype as srcbilltype,billtypeentity.xbilltype as xbilltype",
                        allFilters.toArray(new QFilter[0]),"id desc");
        // 已经存在的映射关系
        Map<Long,Set<Long>> existBillTypeMap = new HashMap<>(8);
        // Builds model id -> source bill type ids already mapped; a HashSet collapses duplicate
        // entry rows.
        for (Row row : existSet) {
            Long modelId = row.getLong("id");
            Long srcBillTypeId = row.getLong("srcbilltype");
            // Rows with a null or zero source bill type (such as models with no bill-type entry
            // rows) are not counted as existing mappings.
            if (null == srcBillTypeId || srcBillTypeId == 0L) {
                continue;
            }
            Set<Long> existSrcBillTypeIds = existBillTypeMap.get(modelId);
            if (null == existSrcBillTypeIds || existSrcBillTypeIds.isEmpty()) {
                Set<Long> newSet = new HashSet<>(3);
                newSet.add(srcBillTypeId);
                existBillTypeMap.put(modelId,newSet);
            } else {
                existSrcBillTypeIds.add(srcBillTypeId);
            }
        }

        //构造插入参数
        List<Object[]> insertParams = new ArrayList<>(12);
        try {
            // Reserves the worst case of models × map entries, e.g. 3 models and 2 mappings
            // reserve 6 ids; idCursor moves only when a row is added, so it never runs past the
            // array, and unused ids are left over.
            long[] entryIds = DB.genLongIds(
                    "t_plat_changemodelbe",idAndMaxSeqMap.size() * billTypeMap.size());
            int idCursor = 0;
            for (Map.Entry<Long,Integer> entry : idAndMaxSeqMap.entrySet()) {
                Long modelId = entry.getKey();
                // 没有分录行的模型最大行号为空，从0开始
                int maxSeq = null == entry.getValue() ? 0 : entry.getValue();
                Set<Long> existSrcBillTypeIds = existBillTypeMap.get(modelId);
                for (Map.Entry<Long,Long> btEntry : billTypeMap.entrySet()) {
                    Long srcBillTypeId = btEntry.getKey();
                    Long xBillTypeId = btEntry.getValue();
                    // 都不为空 且不存在的情况增加
                    if (null != srcBillTypeId && null != xBillTypeId
                            && (null == existSrcBillTypeIds || !existSrcBillTypeIds.contains(srcBillTypeId))) {
                        // 分录ID、模型ID、行号、源单据类型、下推类型、目标单据类型
                        Object[] params = new Object[]{
                                entryIds[idCursor++],
                                modelId,
                                ++maxSeq,
                                srcBillTypeId,
                                "A",
                                xBillTypeId
                        };
                        insertParams.add(params);
                    }
                }
            }
            // All rows are inserted in one batch after the loop; an empty list executes nothing.
            DBAppendBillTypeEntrySql(insertParams);
        } catch (Exception e) {
            // Rethrown so the caller's catch marks the transaction for rollback.
            logger.error("ChangeModelFieldMappingUpgradeHelper.upgradeBillType insert exception." + e.getMessage());
            throw e;
        }
    }

    /**
     * Column order must match the array built in upgradeBillType: entry id, model id, seq, source
     * bill type, push type, target bill type.
     */
    private static void DBAppendBillTypeEntrySql(List<Object[]> paramList) {
        if (null != paramList && !paramList.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_plat_changemodelbe");
            insertSql.append(" (fentryid, fid, fseq, fsrcbilltypeid, fpushtype, fxbilltypeid) ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?, ?);");
            DB.executeBatch(DBRoute.of("scm"), insertSql.toString(), paramList);
        }
    }





    /**
     * 补充变更模型字段映射分录
     *
     * @param srcBills     源单标识
     * @param sourceFields 升级字段值
     */
    @SuppressWarnings("resource")
    private static void upgrade(List<String> srcBills, List<String> sourceFields) {
        // 过滤条件 源单标识 in srcBills
        QFilter srcBillFilter = new QFilter("srcbill", "in", srcBills);
        // 过滤条件 变更类型 = 变更
        QFilter changeTypeFilter = new QFilter("changetype", "=", BillChangeTypeEnum.CHANGE.getValue());
        // 过滤条件 源字段 in sourceFields
        QFilter sourceFieldsFilter = new QFilter("mappingentity.sourcefield", "in", sourceFields);

        // The max-seq query uses only the source bill and change type filters, so every matching
        // model gets an entry in idAndMaxSeqMap whether or not it maps any of sourceFields.
        List<QFilter> allFilters = new ArrayList<>();
        allFilters.add(srcBillFilter);
        allFilters.add(changeTypeFilter);

        //查询对应单据有效的最大序号
        Map<Long, Integer> idAndMaxSeqMap = new HashMap<>(12);
        DataSet seqSet = QueryServiceHelper.queryDataSet("ChangeModelFieldMappingUpgradeHelper",
                "plat_changemodel", "id,mappingentity.seq as seq", allFilters.toArray(new QFilter[0]), "id desc");
        DataSet maxSeqSet = seqSet.groupBy(new String[]{"id"}).max("seq").finish();
        maxSeqSet = maxSeqSet.select(new String[]{"id", "seq"});
        for (Row row : maxSeqSet) {
            idAndMaxSeqMap.put(row.getLong("id"), row.getInteger("seq"));
        }

        // The existence query also filters on sourceFields, so only the fields under upgrade are
        // collected per model.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(srcBillFilter);
        qFilters.add(changeTypeFilter);
        qFilters.add(sourceFieldsFilter);

        //查询对应字段的映射是否已经存在
        Map<Long, Set<String>> existFieldMap = new HashMap<>(8);
        DataSet existSet =
                QueryServiceHelper.queryDataSet("ChangeModelFieldMappingUpgradeHelper", "plat_changemodel",
                        "id,mappingentity.sourcefield as sourcefield", qFilters.toArray(new QFilter[0]),
                        "id desc");
        // Builds model id -> source field keys already mapped for this upgrade.
        for (Row row : existSet) {
            Set<String> existFieldSet = existFieldMap.get(row.getLong("id"));
            if (null == existFieldSet || existFieldSet.isEmpty()) {
                Set<String> newFieldSet =
                        new HashSet<>(3);
                newFieldSet.add(row.getString("sourcefield"));
                existFieldMap.put(row.getLong("id"), newFieldSet);
            } else {
                existFieldSet.add(row.getString("sourcefield"));
                existFieldMap.put(row.getLong("id"), existFieldSet);
            }
        }
        List<Object[]> insertParams = new ArrayList<>(12);
        try {
            // Reserves models × fields ids; rows skipped below leave their ids unused, and
            // idCursor never exceeds the array length.
            long[] entryIds = DB.genLongIds("t_plat_changemodelfe", idAndMaxSeqMap.size() * sourceFields.size());
            int idCursor = 0;
            for (Map.Entry<Long, Integer> entry : idAndMaxSeqMap.entrySet()) {
                Long id = entry.getKey();
                // maxSeq is per model and grows only when a row is added, e.g. a model with
                // highest seq 7 that lacks fields a and b gets seqs 8 and 9 with no gaps.
                int maxSeq = null == entry.getValue() ? 0 : entry.getValue();
                for (String sourceField : sourceFields) {
                    // 过滤已经存在的映射关系
                    Set<String> existFieldSet = existFieldMap.get(id);
                    // Fields already mapped on this model are not duplicated.
                    if (null != existFieldSet && existFieldSet.contains(sourceField)) {
                        continue;
                    }
                    ChangeModelMappingFieldUpgradeEnum upgradeEnum =
                            ChangeModelMappingFieldUpgradeEnum.getEnumByValueDefaultNull(sourceField);
                    // Fields listed in sourceFields but unknown to
                    // ChangeModelMappingFieldUpgradeEnum produce no row.
                    if (upgradeEnum == null) {
                        // 没有对应升级枚举的字段不处理
                        continue;
                    }

                    // 分录ID、模型ID、行号、源字段/目标字段值及名称
                    Object[] params = new Object[12];
                    params[0] = entryIds[idCursor++];
                    params[1] = id;
                    params[2] = ++maxSeq;
                    params[3] = sourceField;
                    params[4] = sourceField;
                    params[5] = upgradeEnum.getName();
                    params[6] = upgradeEnum.getName();
                    // 可显示、可启用、记录日志、可反写标记位
                    params[7] = upgradeEnum.isCanDisplay();
                    params[8] = upgradeEnum.isCanEnable();
                    params[9] = upgradeEnum.isCanLog();
                    params[10] = upgradeEnum.isCanWriteBack();
                    // 清空源字段
                    params[11] = CLEAR;
                    insertParams.add(params);
                }
            }
            // One batch insert for all models; nothing is executed when no row was built.
            DBAppendEntrySql(insertParams);
        } catch (Exception e) {
            // Rethrown so the caller rolls back the flag reset together with any partial work.
            logger.error("ChangeModelFieldMappingUpgradeHelper insert  exception." + e.getMessage());
            throw e;
        }
    }

    /**
     * The twelve placeholders map positionally to the array filled in upgrade, ending with the
     * clear-source-field marker.
     */
    private static void DBAppendEntrySql(List<Object[]> paramList) {
        if (null != paramList && !paramList.isEmpty()) {
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT INTO t_plat_changemodelfe");
            insertSql.append(" (fentryid, fid, fseq, fsourcefield, ftargetfield,"
                    + "fsourcefieldname, ftargetfieldname, fcandisplay, fcanenable, fcanlog, fcanwriteback, fclearsourcefield) ");
            insertSql.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
            DB.executeBatch(DBRoute.of("scm"), insertSql.toString(), paramList);
        }
    }


}
