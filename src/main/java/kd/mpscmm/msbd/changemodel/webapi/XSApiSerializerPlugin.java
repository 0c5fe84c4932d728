/*
 * Intercepts the serialization of OpenAPI save responses so that bills whose save failed are
 * rolled back before the JSON is written. serialize reads the ApiSaveResult from the OpenApiResult
 * and passes it to doError. doError gathers the failed bill ids and their row errors into
 * billErrors, then calls rollBackFailBills, which unaudits or unsubmits the bills and deletes
 * them. Errors from those operations are collected by convertOperationResultToMap and appended to
 * the matching row error lists. Any exception along this path replaces the response with a failed
 * result carrying the request trace id.
 */
package kd.mpscmm.msbd.changemodel.webapi;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.api.plugin.SerializerResult;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.changemodel.business.helper.XApiHelper;

/**
 * @description: 序列化返回结果拦截做业务审核不通过时单据的数据回滚
 */
public class XSApiSerializerPlugin implements ApiSerializerPlugin {
    protected static final Log logger = LogFactory.getLog(XSApiSerializerPlugin.class);
    /**
     * Form id resolved from the request URL when the plugin is built; when it is null, serialize
     * writes the response without any rollback.
     */
    private String entityKey;
    /**
     * Failed bill id mapped to the error list taken from that item's getErrors; doError later
     * appends rollback messages to these same list objects.
     */
    private Map<Long, List<ApiSaveRowErrorData>> billErrors;

    public XSApiSerializerPlugin() {
        this.entityKey = XApiHelper.getFormIdByUrl();
        this.billErrors = new HashMap<>(16);
    }

    @Override
    public SerializerResult serialize(Object response, String accept, String contentType) {
        try {
            if (response instanceof OpenApiResult) {
                ApiSaveResult apiSaveResult = (ApiSaveResult) ((OpenApiResult)response).getData();
                // With no form id or no save result there is nothing to roll back, so the response
                // is logged and serialized unchanged.
                if (entityKey == null || apiSaveResult == null){
                    logger.error("请求执行错误，entityKey:{},apiSaveResult:{}", entityKey, apiSaveResult);
                    String resStr = SerializationUtils.toJsonString(response);
                    return new SerializerResult(contentType, resStr);
                }
                // Runs before toJsonString, so any changes it makes to the result objects are part
                // of the serialized output.
                doError(apiSaveResult);
            }else {
                logger.info("返回结果数据不是 ApiSaveResult 类型，无法处理。");
            }
            String resStr = SerializationUtils.toJsonString(response);
            return new SerializerResult(contentType, resStr);
        } catch (Exception e) {
            logger.error("系统调用接口异常：", e);
            String errorMsg = ResManager.loadKDString("系统调用接口异常，请联系管理员，traceId为“{0}”。", "MSBD-E-564087", "mpscmm-msbd-changemodel", RequestContext.get().getTraceId());
            OpenApiResult errorResult = new OpenApiResult(false, "500", errorMsg, null);
            return new SerializerResult(contentType, SerializationUtils.toJsonString(errorResult));
        }
    }

    /**
     * 处理错误
     *
     * @param apiSaveResult api保存结果
     */
    private void doError(final ApiSaveResult apiSaveResult) {
        // Rollback is attempted only when the save reports at least one failure.
        if (apiSaveResult.getFailCount() > 0L){
            // 失败id列表
            Set<Long> failBillIds = new HashSet<>(16);
            // 获取所有操作结果
            List<ApiSaveItemData> dataResult = apiSaveResult.getResult();
            if (dataResult == null || dataResult.isEmpty()){
                return;
            }
            for (ApiSaveItemData itemData : dataResult) {
                // 是否成功
                if (!itemData.isBillStatus()) {
                    // 失败的单据id
                    String id = itemData.getId();
                    // Items without an id cannot be located, so they are skipped; a non-numeric id
                    // makes Long.valueOf throw, which ends in the catch of serialize.
                    if (StringUtils.isEmpty(id)){
                        continue;
                    }
                    Long billId = Long.valueOf(id);
                    failBillIds.add(billId);
                    List<ApiSaveRowErrorData> errors = itemData.getErrors();
                    // Only bills with a non-empty error list are recorded, so rollback messages
                    // for other failed bills are dropped at the lookup below.
                    if (errors != null && !errors.isEmpty()) {
                        billErrors.put(billId, errors);
                    }
                }
            }
            if (!failBillIds.isEmpty()){
                // 保存所有回滚单据的错误信息，key-单据id, value-错误信息
                Map<Long,String> allRollBackBillErrorMap = rollBackFailBills(entityKey,failBillIds);
                if (!allRollBackBillErrorMap.isEmpty()) {
                    for (Map.Entry<Long, String> entry : allRollBackBillErrorMap.entrySet()) {
                        // For example, if bill 1001 failed with two row errors and its delete then
                        // fails with message M, a third entry holding the form id and the single
                        // message M is appended to that bill's list.
                        List<ApiSaveRowErrorData> errors = billErrors.get(entry.getKey());
                        if (errors == null){
                            continue;
                        }
                        errors.add(new ApiSaveRowErrorData(entityKey, null, new HashSet<>(Collections.singletonList(entry.getValue())), null, null));
                    }
                }
            }
        }
    }

    /**
     * 回滚失败的单据
     *
     * @param entityKey 单据标识
     * @param failBillIds 失败单据id列表
     */
    private Map<Long,String> rollBackFailBills(String entityKey, Set<Long> failBillIds) {
        // 保存所有回滚单据的错误信息，key-单据id, value-错误信息
        Map<Long, String> allRollBackBillErrorMap = new HashMap<>(16);
        // 保存状态为保存态的单据id列表
        Set<Long> saveStatusBillIds = new HashSet<>(16);
        // 保存状态为提交态的单据id列表
        Set<Long> submitStatusBillIds = new HashSet<>(16);
        // 保存状态为审核态的单据id列表
        Set<Long> auditStatusBillIds = new HashSet<>(16);
        // Reads the current status of the failed bills, because each status needs a different
        // rollback operation.
        DynamicObjectCollection billDataCollection = QueryServiceHelper.query(entityKey,
                "id,billstatus,validstatus", new QFilter("id", "in", failBillIds).toArray());
        if (billDataCollection != null && !billDataCollection.isEmpty()){
            for (DynamicObject billData : billDataCollection) {
                String billStatus = billData.getString("billstatus");
                String validStatus = billData.getString("validstatus");
                Long billId = billData.getLong("id");
                // Status A goes straight to deletion and B must be unsubmitted first. C is
                // unaudited only when validstatus is also A; bills in any other state are left
                // untouched.
                if ("A".equals(billStatus)){
                    saveStatusBillIds.add(billId);
                } else if ("B".equals(billStatus)){
                    submitStatusBillIds.add(billId);
                } else if ("C".equals(billStatus)){
                    if ("A".equals(validStatus)){
                        auditStatusBillIds.add(billId);
                    }
                }
            }
        }
        // Unaudit and unsubmit run before delete because delete acts only on the save-status set,
        // which their successful ids join here.
        if (!auditStatusBillIds.isEmpty()){
            // 反审核
            OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", entityKey, auditStatusBillIds.toArray(), XApiHelper.getOperateOption());
            // 反审核成功id列表
            List<Object> successPkIds = unAuditResult.getSuccessPkIds();
            // 将反审核后的id添加到saveStatusBillIds中
            for (Object billId : successPkIds) {
                // Casts each success key to Long, which assumes the form's primary key is a Long.
                saveStatusBillIds.add((Long) billId);
            }
            // 如果反审核失败，获取反审核错误信息
            if (!unAuditResult.isSuccess()) {
                // Per-bill messages are gathered only when the operation as a whole reports
                // failure.
                convertOperationResultToMap(unAuditResult, allRollBackBillErrorMap);
            }
        }
        if (!submitStatusBillIds.isEmpty()){
            // 反提交
            OperationResult unSubmitResult = OperationServiceHelper.executeOperate("unsubmit", entityKey, submitStatusBillIds.toArray(), XApiHelper.getOperateOption());
            // 反提交成功id列表
            List<Object> successPkIds = unSubmitResult.getSuccessPkIds();
            // 将反提交后的id添加到saveStatusBillIds中
            for (Object billId : successPkIds) {
                saveStatusBillIds.add((Long) billId);
            }
            // 如果反提交失败，获取反提交错误信息
            if (!unSubmitResult.isSuccess()) {
                convertOperationResultToMap(unSubmitResult, allRollBackBillErrorMap);
            }
        }
        if (!saveStatusBillIds.isEmpty()){
            // 过滤线程缓存中记录的已存在单据，不予删除
            Object billIDObj = ThreadCache.get("changemodel_exist_bill");
            if (billIDObj != null){
                Set<Object> idSet = (Set<Object>)billIDObj;
                // removeAll relies on equals, so cached ids that are not Long values match nothing
                // here.
                saveStatusBillIds.removeAll(idSet);
            }
            // 删除保存后的单据
            if (!saveStatusBillIds.isEmpty()){
                OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", entityKey, saveStatusBillIds.toArray(), XApiHelper.getOperateOption());
                if (!deleteResult.isSuccess()) {
                    convertOperationResultToMap(deleteResult, allRollBackBillErrorMap);
                }
            }
        }
        // Empty when every rollback operation succeeded or nothing needed rolling back.
        return allRollBackBillErrorMap;
    }

    /**
     * 将业务错误信息转换为Map
     *
     * @param operationResult 业务错误信息
     * @param allRollBackBillErrorMap 错误信息Map
     */
    private void convertOperationResultToMap(OperationResult operationResult, Map<Long, String> allRollBackBillErrorMap) {
        // The operation-level message becomes a prefix only for the first error recorded for each
        // bill.
        StringBuilder errorMsgBuilder = new StringBuilder();
        // 将错误信息添加到errorMsgBuilder中
        if (!StringUtils.isEmpty(operationResult.getMessage())) {
            errorMsgBuilder.append(operationResult.getMessage()).append("\n");
        }
        // 获取所有的错误信息
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // 遍历所有的错误信息
        for (IOperateInfo errorInfo : allErrorOrValidateInfo) {
            // 获取错误信息
            String errorMessage = errorInfo.getMessage();
            // 获取单据ID
            Long pkValue = (Long) errorInfo.getPkValue();
            // 如果allRollBackBillErrorMap中已经存在该单据ID，则将错误信息添加到该单据ID对应的错误信息中
            if (allRollBackBillErrorMap.containsKey(pkValue)) {
                // For example, with operation message "failed" and a bill 7 entry "locked", the
                // first record is "failed\nlocked\n". A later entry for bill 7, even from another
                // operation, appends "busy\n" without the prefix.
                allRollBackBillErrorMap.put(pkValue, allRollBackBillErrorMap.get(pkValue) + errorMessage + "\n");
            } else {
                // 如果allRollBackBillErrorMap中不存在该单据ID，则以整体错误信息加上本条错误信息作为该单据的错误信息
                allRollBackBillErrorMap.put(pkValue, errorMsgBuilder + errorMessage + "\n");
            }
        }
    }
}
